package com.evrelin.main.listener;

/**
 * Result of a login to the PTT server (LoginHelper).
 */
public interface LoginServerListener {
    void onLoginSuccess();

    void onLoginFailed(int result, String message);
}
