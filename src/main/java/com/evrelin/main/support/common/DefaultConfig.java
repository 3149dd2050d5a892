/*
 * Holds one shared default, the UDP port 39015.
 */
package com.evrelin.main.support.common;

public interface DefaultConfig {

    int udpPort = 39015;

}
