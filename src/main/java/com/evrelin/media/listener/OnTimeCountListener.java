/*
 * Single-method callback that is handed an int count of seconds.
 */
package com.evrelin.media.listener;

public interface OnTimeCountListener
{
    public void OnTimeCount(int second);
}
