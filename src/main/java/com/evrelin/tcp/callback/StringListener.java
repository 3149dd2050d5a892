/*
 * Callback contract that receives a message delivered as a String.
 */
package com.evrelin.tcp.callback;

public interface StringListener {
    void onMessage(String msg);
}
