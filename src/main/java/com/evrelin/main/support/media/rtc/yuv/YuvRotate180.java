package com.evrelin.main.support.media.rtc.yuv;

// 180 degree rotation for frames with an interleaved chroma plane.
public class YuvRotate180 {

    // Reverses the Y plane and the order of the interleaved chroma pairs (each pair keeps its byte order).
    public static byte[] rotate180(final byte[] input, int width, int height) {
        byte[] output = new byte[input.length];
        final int frameSize = width * height;
        int i = 0;
        for (int y = frameSize - 1; y >= 0; y--) {
            output[i++] = input[y];
        }
        // Last index of a 4:2:0 frame. For 4x2, frameSize is 8 and this is 11, so the pairs
        // (10,11) and then (8,9) are copied.
        final int chromaStart = frameSize * 3 / 2 - 1;
        for (int y = chromaStart; y >= frameSize; y -= 2) {
            output[i++] = input[y - 1];
            output[i++] = input[y];
        }
        return output;
    }
}
