package com.evrelin.main.support.media.rtc.callback;

/**
 * Outcome of a video request sent through VideoManager, with a message for the user.
 */
public interface ResultCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
