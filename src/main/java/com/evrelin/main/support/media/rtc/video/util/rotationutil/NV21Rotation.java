/*
 * Rotates NV21 frames, which hold a w*h Y plane followed by a single plane of interleaved chroma
 * byte pairs at half resolution, and returns a new 3/2 * w*h array. Each method rewrites Y first
 * and then moves chroma a whole pair at a time, keeping the byte order inside each pair.
 */
package com.evrelin.main.support.media.rtc.video.util.rotationutil;

/**
 * NV21视频帧数据的旋转工具
 */
public class NV21Rotation {

    /**
     * A clockwise quarter turn: output row i is source column i read bottom to top, so the output
     * is imageHeight wide.
     */
    public static byte[] rotateNV21Degree90(byte[] data, int imageWidth, int imageHeight) {
        int wh = imageWidth * imageHeight;
        int size = ((wh << 1) + wh) >> 1;
        byte[] yuv = new byte[size];

        //旋转Y
        int k = 0;
        for (int i = 0; i < imageWidth; i++) {
            for (int j = imageHeight - 1; j >= 0; j--) {
                yuv[k] = data[j * imageWidth + i];
                k++;
            }
        }
        //旋转U和V，从末尾倒序写入
        k = size - 1;
        // With an even width, i takes the values w-1, w-3, ..., 1, one for each pair column; for w
        // = 4 those are 3 and 1.
        for (int i = imageWidth - 1; i > 0; i -= 2) {
            int uvHeight = imageHeight >> 1;
            for (int j = 0; j < uvHeight; j++) {
                int nPos = j * imageWidth + wh;
                yuv[k] = data[nPos + i];
                k--;
                yuv[k] = data[nPos + (i - 1)];
                k--;
            }
        }
        return yuv;
    }


    /**
     * A counterclockwise quarter turn: output row i is source column w-1-i read top to bottom.
     */
    public static byte[] rotateNV21Negative90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int wh = 0;
        int uvHeight = 0;
        if (imageWidth != 0 || imageHeight != 0) {
            wh = imageWidth * imageHeight;
            uvHeight = imageHeight >> 1;//uvHeight = height / 2
        }

        //旋转Y
        int k = 0;
        for (int i = 0; i < imageWidth; i++) {
            int nPos = imageWidth - 1;
            for (int j = 0; j < imageHeight; j++) {
                yuv[k] = data[nPos - i];
                k++;
                nPos += imageWidth;
            }
        }

        //旋转U和V
        for (int i = 0; i < imageWidth; i += 2) {
            // nPos points at the last byte of a chroma row, so nPos-i-1 and nPos-i form the pair
            // that is i/2 pairs from the right.
            int nPos = wh + imageWidth - 1;
            for (int j = 0; j < uvHeight; j++) {
                yuv[k] = data[nPos - i - 1];
                yuv[k + 1] = data[nPos - i];
                k += 2;
                nPos += imageWidth;
            }
        }

        return yuv;
    }

    /**
     * The same clockwise layout as rotateNV21Degree90, but written front to back.
     */
    public static byte[] rotateNV21Positive90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int wh = 0;
        int uvHeight = 0;
        if (imageWidth != 0 || imageHeight != 0) {
            wh = imageWidth * imageHeight;
            uvHeight = imageHeight >> 1;//uvHeight = height / 2
        }
        //旋转Y
        int k = 0;
        for (int i = 0; i < imageWidth; i++) {
            int nPos = (imageHeight - 1) * imageWidth;
            for (int j = 0; j < imageHeight; j++) {
                // Output row i is source column i read from bottom to top.
                yuv[k] = data[nPos + i];
                k++;
                nPos -= imageWidth;
            }
        }
        //旋转U和V
        for (int i = 0; i < imageWidth; i += 2) {
            // Chroma starts at the bottom pair row and moves up one row for each pair written.
            int nPos = wh + (uvHeight - 1) * imageWidth;
            for (int j = 0; j < uvHeight; j++) {
                yuv[k] = data[nPos + i];
                yuv[k + 1] = data[nPos + i + 1];
                k += 2;
                nPos -= imageWidth;
            }
        }
        return yuv;
    }


    /**
     * Reverses the Y plane byte by byte and reverses the chroma plane pair by pair. dst takes the
     * source length.
     */
    public static byte[] rotateNV21Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[data.length];
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        // Each step copies the pair (i-1, i) in its original order, so V0 U0 V1 U1 becomes V1 U1
        // V0 U0.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
                * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

}
