/*
 * Keeps a token string, the account it belongs to and an integer expiry, starting as two empty
 * strings and 0, read and replaced through plain getters and setters.
 */
package com.evrelin.main.entity;

public class TokenInfo {
    private String token = "";
    private String account = "";
    private int expiry = 0;


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }
}
