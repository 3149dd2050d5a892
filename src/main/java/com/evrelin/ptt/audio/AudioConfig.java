/*
 * Shared audio settings: a mutable sampling rate read by recorder, player and codec, plus mono
 * 16-bit constants.
 */
package com.evrelin.ptt.audio;

public class AudioConfig {
    public static int samplingRate = 8000;
    public static final int PLAYER_CHANNEL_CONFIG = android.media.AudioFormat.CHANNEL_OUT_MONO;
    public static final int AUDIO_FORMAT = android.media.AudioFormat.ENCODING_PCM_16BIT;

    public AudioConfig() {

    }
}
