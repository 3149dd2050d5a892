package com.evrelin.main.support.media.rtc.yuv;

import com.evrelin.main.support.media.rtc.video.config.Config;

// Rotation helpers for YUV 4:2:0 frames with an interleaved chroma plane.
public class YuvRotation {

    // Rotates the frame by 90 degrees; the chroma pairs are written from the end of the buffer backwards.
    public static byte[] rotate90(byte[] data, int width, int height) {
        final int frameSize = width * height;
        // Shift binds looser than +, so this is (2 * frameSize + frameSize) >> 1, i.e. 1.5 *
        // frameSize; a 4x2 frame gives 12.
        byte[] yuv = new byte[(frameSize << 1) + frameSize >> 1];
        int i = 0;
        // Each output row is one input column, left to right, read from the bottom row up.
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                yuv[i] = data[y * width + x];
                i++;
            }
        }
        // Chroma is filled from the last byte backwards, so the first pair column read lands at
        // the end.
        i = yuv.length - 1;
        // x steps over pairs from the right; x > 0 still reaches x = 1, whose pair includes column
        // 0.
        for (int x = width - 1; x > 0; x -= 2) {
            for (int y = 0; y < height >> 1; y++) {
                // Byte x goes to the higher index and x - 1 just below it, so each pair keeps its
                // byte order.
                yuv[i] = data[(frameSize + (y * width)) + x];
                i--;
                yuv[i] = data[(frameSize + (y * width)) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    // Copies the Y plane and swaps the two bytes of each chroma pair.
    public static byte[] remapChroma(byte[] input, int width, int height) {
        byte[] output = new byte[input.length];
        int frameSize = width * height;
        int i;
        // Y stays the same.
        System.arraycopy(input, 0, output, 0, frameSize);
        for (i = 0; i < frameSize; i++) {
            output[i] = input[i];
        }
        // Swap neighbouring chroma bytes.
        for (i = 0; i < frameSize / 2; i += 2) {
            // Both swap loops read only from input, so their order does not matter.
            output[frameSize + i] = input[frameSize + i + 1];
        }
        for (i = 0; i < frameSize / 2; i += 2) {
            output[frameSize + i + 1] = input[frameSize + i];
        }
        return output;
    }

    /**
     * Rotates a frame with interleaved chroma by 270 degrees.
     *
     * @param data        frame data
     * @param imageWidth  Image width
     * @param imageHeight Image height
     * @return New image data rotated 270 degrees
     */
    public static byte[] rotate270(byte[] data, int imageWidth, int imageHeight) {
        int frameSize = imageWidth * imageHeight;
        // 1.5 * frameSize; when either dimension is zero the buffer is empty and no loop runs.
        byte[] yuv = new byte[frameSize * 3 / 2];  // Final buffer for the rotated image
        int chromaRows;
        if (imageWidth == 0 && imageHeight == 0) {
            frameSize = 0;
            chromaRows = 0;
        } else {
            chromaRows = imageHeight >> 1;
        }

        // Rotate the Y luma: each output row is an input column, starting from the right-most one, read top down
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            int rowEnd = imageWidth - 1;
            for (int y = 0; y < imageHeight; y++) {
                // For width 4 and height 2, x = 0 reads indices 3 and 7, then x = 1 reads 2 and 6.
                yuv[i++] = data[rowEnd - x];
                rowEnd += imageWidth;
            }
        }

        // Rotate the interleaved chroma pairs the same way, one pair column at a time
        for (int x = 0; x < imageWidth; x += 2) {
            // Last byte of the first chroma row. For 4x2, frameSize is 8, so x = 0 copies the pair
            // (10,11) and x = 2 copies (8,9).
            int rowEnd = frameSize + imageWidth - 1;
            for (int y = 0; y < chromaRows; y++) {
                int pairEnd = rowEnd - x;
                yuv[i] = data[pairEnd - 1];
                yuv[i + 1] = data[pairEnd];
                i += 2;
                rowEnd += imageWidth;
            }
        }

        return yuv;
    }

    /**
     * Rotates a planar frame as selected by the rotation code, then interleaves its chroma.
     *
     * @param yuv_data     planar frame data
     * @param frame_width  frame width
     * @param frame_height frame height
     * @param rotation     rotation code
     * @param is_mirror_x  selects the mapping used for mirrored sources
     * @return the rotated frame with interleaved chroma
     */
    public static byte[] rotateFrame(byte[] yuv_data, int frame_width, int frame_height, int rotation,
                                     boolean is_mirror_x) {
        byte[] out_frame = null;

        // The mirror flag swaps the handling of 1936 and 1928. 1927 and unknown codes only
        // interleave, and every branch returns a new array.
        if (is_mirror_x) {
            switch (rotation) {
                case Config.ORIENTATION_LANDSCAPE_LEFT:
                    out_frame = YuvPlanes.interleaveChroma(yuv_data, frame_width, frame_height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.reorderPlanesDefault(yuv_data, frame_width,
                            frame_height), frame_width, frame_height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.rotatePlanes90(yuv_data, frame_width,
                            frame_height), frame_width,
                            frame_height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.rotatePlanes270(yuv_data, frame_width,
                            frame_height), frame_width,
                            frame_height);
                    break;
                default:
                    out_frame = YuvPlanes.interleaveChroma(yuv_data, frame_width, frame_height);
                    break;
            }
        } else {
            switch (rotation) {
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.rotatePlanes90(yuv_data, frame_width,
                            frame_height), frame_width,
                            frame_height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.reorderPlanesDefault(yuv_data, frame_width,
                            frame_height), frame_width, frame_height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    out_frame = YuvPlanes.interleaveChroma(YuvPlanes.rotatePlanes270(yuv_data, frame_width,
                            frame_height), frame_width,
                            frame_height);
                    break;
                default:
                    out_frame = YuvPlanes.interleaveChroma(yuv_data, frame_width, frame_height);
                    break;
            }
        }
        return out_frame;
    }

    // Rotates a frame with interleaved chroma as selected by the rotation code; other codes leave it unchanged.
    public static byte[] rotateFrameVariant(byte[] yuvData, int width, int height,
                                            int rotationConstant, boolean isMirrorX) {
        // When no rotation applies, the caller's own array is returned, not a copy. Unmirrored,
        // 1929 is such a case.
        if (isMirrorX) {
            switch (rotationConstant) {
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    yuvData = rotate270(yuvData, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    yuvData = rotate90(yuvData, width, height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    yuvData = YuvRotate180.rotate180(yuvData, width, height);
                    break;
                default:
                    break;
            }
        } else {
            switch (rotationConstant) {
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    yuvData = rotate90(yuvData, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    yuvData = rotate270(yuvData, width, height);
                    break;
            }
        }
        return yuvData;
    }

    // Rotates a frame with interleaved chroma as selected by the rotation code, then remaps its chroma bytes.
    public static byte[] rotateFrameInverse(byte[] data, int width, int height, int rotationConstant,
                                            boolean isMirrorX) {
        byte[] reorderedPlanes;
        // Mirrored, 1936 uses rotate270 and 1928 uses rotate90; unmirrored the two swap. Every
        // branch ends in remapChroma, so the result is always a new array.
        if (isMirrorX) {
            switch (rotationConstant) {
                case Config.ORIENTATION_LANDSCAPE_LEFT:
                    reorderedPlanes = remapChroma(data, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    reorderedPlanes = remapChroma(
                            rotate270(data, width, height),
                            width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    reorderedPlanes = remapChroma(
                            rotate90(data, width, height),
                            width, height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    reorderedPlanes = remapChroma(
                            YuvRotate180.rotate180(data, width, height),
                            width, height);
                    break;
                default:
                    reorderedPlanes = remapChroma(data, width, height);
                    break;
            }
        } else {
            switch (rotationConstant) {
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    reorderedPlanes = remapChroma(
                            rotate90(data, width, height),
                            width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    reorderedPlanes = remapChroma(
                            rotate270(data, width, height),
                            width, height);
                    break;
                default:
                    reorderedPlanes = remapChroma(data, width, height);
                    break;
            }
        }
        return reorderedPlanes;
    }
}
