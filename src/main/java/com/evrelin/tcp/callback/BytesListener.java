/*
 * Callback contract that receives a message as a raw byte array.
 */
package com.evrelin.tcp.callback;

public interface BytesListener {
    void onBytes(byte[] msg);
}
