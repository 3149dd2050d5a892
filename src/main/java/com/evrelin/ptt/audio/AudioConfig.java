package com.evrelin.ptt.audio;

public class AudioConfig {
    /**
     * Read when the codec, recorder and player are set up, so change it before they are created.
     */
    public static int samplingRate = 8000;

    public AudioConfig() {

    }
}
