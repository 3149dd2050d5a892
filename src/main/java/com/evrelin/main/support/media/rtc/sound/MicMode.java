/*
 * Microphone mode constants; sMicMode is fixed at MIC_MODE_MIC_SHARE, and checkMicMode has an
 * empty body.
 */
package com.evrelin.main.support.media.rtc.sound;

public class MicMode {
	private static final String TAG = "mode";

	public static final int MIC_MODE_INVALID = 0;
	public static final int MIC_MODE_RECORDER = 1;
	public static final int MIC_MODE_QTT_AUDIO = 2;
	public static final int MIC_MODE_MIC_SHARE = 3;
	public static final int sMicMode = MIC_MODE_MIC_SHARE;

	public static void checkMicMode() {
	}
}
