/*
 * Callback receiving the new unread count as a single int.
 */
package com.evrelin.im.listener;

public interface OnIMUnReadCountChangedListener {
    void OnIMUnReadCountChanged(int newCount );
}
