/*
 * Turns a one-byte resolution preset into frame dimensions by writing the shared static
 * RecordConfig.videoWidth and videoHeight. RtcStreamer copies those two values in its constructor,
 * so a preset applied afterwards does not reach a streamer that is already built.
 */
package com.evrelin.main.support.media.rtc.stream;

import com.evrelin.main.support.media.rtc.config.RecordConfig;

public class ResolutionPresets
{
    public static void applyPreset(final byte preset) {
        // Presets 1 to 8 are landscape. Presets 9, 10 and 11 are the portrait swaps of 3, 6 and 7;
        // for example, 9 gives 480x640 where 3 gives 640x480.
        switch (preset) {
            case 1: {
                RecordConfig.videoWidth = 320;
                RecordConfig.videoHeight = 240;
                break;
            }
            case 4: {
                RecordConfig.videoWidth = 720;
                RecordConfig.videoHeight = 480;
                break;
            }
            case 5: {
                RecordConfig.videoWidth = 800;
                RecordConfig.videoHeight = 480;
                break;
            }
            case 2: {
                RecordConfig.videoWidth = 480;
                RecordConfig.videoHeight = 320;
                break;
            }
            case 3: {
                RecordConfig.videoWidth = 640;
                RecordConfig.videoHeight = 480;
                break;
            }
            case 6: {
                RecordConfig.videoWidth = 800;
                RecordConfig.videoHeight = 600;
                break;
            }
            case 7: {
                RecordConfig.videoWidth = 1280;
                RecordConfig.videoHeight = 720;
                break;
            }
            case 8: {
                RecordConfig.videoWidth = 1920;
                RecordConfig.videoHeight = 1080;
                break;
            }
            case 9: {
                RecordConfig.videoWidth = 480;
                RecordConfig.videoHeight = 640;
                break;
            }
            case 10: {
                RecordConfig.videoWidth = 600;
                RecordConfig.videoHeight = 800;
                break;
            }
            case 11: {
                RecordConfig.videoWidth = 720;
                RecordConfig.videoHeight = 1280;
                break;
            }
            // Any other value, including 0 and negative bytes, falls back to 640x480, the same
            // size as preset 3.
            default: {
                RecordConfig.videoWidth = 640;
                RecordConfig.videoHeight = 480;
                break;
            }
        }
    }
}
