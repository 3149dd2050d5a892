/*
 * Callback pair implemented by MainBtn to update its count badge and flag image.
 */
package com.evrelin.core.listener;

public interface OnMainBtnStatusChangeListener {

    void OnCountChange(int count);

    void OnImageShowChange(boolean show);
}
