/*
 * Collects connection settings (mode, host, port, user, password, path, timeout) and profile text
 * (nickname, region, signature); the connection fields can only be set from outside, while the
 * three profile fields have both getters and setters.
 */
package com.evrelin.main.entity;

public class SettingsInfo {

    /**
     * mode and port have no initializer, so they start at Java's default 0; every string field
     * starts empty rather than null.
     */
    private int mode;
    private String host = "";
    private int port;
    private String user = "";
    private String password = "";
    private String path = "";
    private int timeout = 0;
    private String nickname = "";//昵称
    private String region = "";//所在地
    private String signature = "";//个性签名

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns null only if setNickname was given null; otherwise it returns the empty default or
     * the stored text, and the region and signature getters behave the same way.
     */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
