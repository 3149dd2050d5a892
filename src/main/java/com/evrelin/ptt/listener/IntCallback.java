/*
 * Callback reporting one selected integer id through onIdSelected.
 */
package com.evrelin.ptt.listener;

public interface IntCallback {
    void onIdSelected(int id);
}
