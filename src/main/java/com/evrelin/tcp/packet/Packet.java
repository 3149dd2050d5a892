/*
 * Abstract base shared by the packet classes, adding nothing to JSONConvert.
 */
package com.evrelin.tcp.packet;

import com.evrelin.util.JSONConvert;

public abstract class Packet extends JSONConvert {
}
