package com.evrelin.main.support.media.rtc.yuv;

import com.evrelin.main.support.media.rtc.display.FrameSize;

// Plane reordering, rotation and interleaving for planar YUV 4:2:0 frames.
public class YuvPlanes {

    /**
     * Shared across calls. A later call with the same size overwrites the array returned earlier,
     * so callers must finish with it first.
     */
    static byte[] scratch;

    /**
     * Copies the Y plane, then the last quarter-frame of the input, then the quarter-frame
     * that follows the Y plane. The result is written to a shared buffer that is reused
     * while the size stays the same.
     *
     * @return the shared buffer
     */
    public static byte[] packPlanesWithMargin(byte[] data, int out_width, int out_height) {
        final int yuv_size = FrameSize.getFrameArea(out_width, out_height);
        // 1.5 times the area; an area of 16 gives 24, with 4 bytes per chroma plane.
        final int total_size = (yuv_size >> 1) + yuv_size;
        if (scratch == null || total_size != scratch.length) {
            scratch = new byte[total_size];
        }
        final int uv_stride_actual = yuv_size >> 2;

        // Copy y plane as is
        System.arraycopy(data, 0, scratch, 0, yuv_size);
        int out_left_margin = 0;
        // Copy the u_plane
        System.arraycopy(data, data.length - uv_stride_actual, scratch, yuv_size + out_left_margin, uv_stride_actual);
        // Copy the v_plane
        System.arraycopy(data, yuv_size, scratch, yuv_size + out_left_margin + uv_stride_actual, uv_stride_actual);

        return scratch;
    }

    // Rotates the Y plane and the separate U and V planes; each column is read from the bottom up.
    public static byte[] rotatePlanes90(final byte[] yuv, int frame_width, int frame_height) {
        final int yuv_size = FrameSize.getFrameArea(frame_width, frame_height);
        // Shift binds looser than +, so this is 1.5 * yuv_size.
        final byte[] rotated_yuv = new byte[(yuv_size << 1) + yuv_size >> 1];
        final int uv_width = frame_width >> 1;
        final int uv_height = frame_height >> 1;
        final int uv_stride_actual = yuv_size >> 2;
        int output = 0;

        // Rotate the Y luma
        for (int x = 0; x < frame_width; x++) {
            // Starts at the last row, so each column is read bottom up.
            int row_start = yuv_size - frame_width;
            int y = frame_height - 1;
            while (y >= 0) {
                rotated_yuv[output] = yuv[row_start + x];
                row_start -= frame_width;
                y--;
                output++;
            }
        }

        // Rotate the u & v color components
        final int v_plane = yuv_size + uv_stride_actual;
        for (int x = 0; x < uv_width; x++) {
            // Offset of the last row inside one chroma plane.
            int row_start = uv_stride_actual - uv_width;
            for (int y = uv_height - 1; y >= 0; y--) {
                rotated_yuv[output] = yuv[yuv_size + row_start + x];
                // V goes one plane size after the U byte, so both output planes fill in a single
                // pass.
                rotated_yuv[output + uv_stride_actual] = yuv[v_plane + row_start + x];
                row_start -= uv_width;
                output++;
            }
        }

        return rotated_yuv;
    }

    // Reverses the rows and the bytes within each row of the Y plane and of the separate U and V planes.
    public static byte[] rotatePlanes270(final byte[] yuv, int frame_width, int frame_height) {
        final int yuv_size = FrameSize.getFrameArea(frame_width, frame_height);
        final byte[] rotated_yuv = new byte[(yuv_size << 1) + yuv_size >> 1];
        final int uv_width = frame_width >> 1;
        final int uv_height = frame_height >> 1;
        final int uv_stride_actual = yuv_size >> 2;

        // Rotate the Y luma
        int i = 0;
        // Starts just past the Y plane and steps back one row before each read.
        int input = yuv_size;
        for (int x = frame_height - 1; x >= 0; x--) {
            input -= frame_width;
            int y = frame_width - 1;
            while (y >= 0) {
                rotated_yuv[i] = yuv[input + y];
                y--;
                i++;
            }
        }

        // Rotate the u & v color components; output starts right after the frame area
        i = yuv_size;
        // Starts at the end of the first chroma plane; the second plane is read at the same offset
        // plus one plane size.
        input = yuv_size + uv_stride_actual;
        for (int x = uv_height - 1; x >= 0; x--) {
            input -= uv_width;
            int y = uv_width - 1;
            while (y >= 0) {
                rotated_yuv[i] = yuv[input + y];
                rotated_yuv[i + uv_stride_actual] = yuv[input + y + uv_stride_actual];
                y--;
                i++;
            }
        }

        return rotated_yuv;
    }

    /**
     * Same as {@link #reorderPlanes(byte[], int, int, boolean)} with isMirrorX set to false.
     *
     * @param byteData    planar frame data
     * @param frameWidth  frame width
     * @param frameHeight frame height
     * @return the reordered frame
     */
    public static byte[] reorderPlanesDefault(final byte[] byteData, int frameWidth, int frameHeight) {
        return reorderPlanes(byteData, frameWidth, frameHeight, false);
    }

    /**
     * Rotates the Y, U and V planes of a planar frame, each in its own place.
     *
     * @param byteData    planar frame data
     * @param frameWidth  frame width
     * @param frameHeight frame height
     * @param isMirrorX   reads columns bottom up when set, else reads columns from the right
     * @return returns in the order of, (widthStride = frameWidth)
     * Y, U, then V in the input's plane order
     */
    public static byte[] reorderPlanes(final byte[] byteData, int frameWidth, int frameHeight, boolean isMirrorX) {
        // Same length as the input; any bytes past the three planes stay zero.
        final byte[] newByteData = new byte[byteData.length];

        int frameSize = frameWidth * frameHeight;
        // Odd sizes round down, so the last chroma column or row is not copied.
        int halfWidth = frameWidth / 2;
        int halfHeight = frameHeight / 2;

        // Y plane
        int newY = 0;
        if (isMirrorX) {
            copyColumnsReversed(byteData, 0, frameWidth, frameHeight, newByteData, newY);
        } else {
            copyRowsReversed(byteData, 0, frameWidth, frameHeight, newByteData, newY);
        }

        // U and V planes keep their positions
        int newU = frameSize;
        // Second chroma plane starts at 5/4 of the area: for 4x4, U is at 16 and V at 20.
        int newV = frameSize * 5 / 4;
        if (isMirrorX) {
            copyColumnsReversed(byteData, newU, halfWidth, halfHeight, newByteData, newU);
            copyColumnsReversed(byteData, newV, halfWidth, halfHeight, newByteData, newV);
        } else {
            copyRowsReversed(byteData, newU, halfWidth, halfHeight, newByteData, newU);
            copyRowsReversed(byteData, newV, halfWidth, halfHeight, newByteData, newV);
        }

        return newByteData;
    }

    // Writes each column, left to right, read from the bottom up.
    private static void copyColumnsReversed(final byte[] byteData, int offset, int frameWidth, int frameHeight, final byte[] newByteData, int dst) {
        for (int x = 0; x < frameWidth; x++) {
            int y = frameHeight - 1;
            while (y >= 0) {
                // frameWidth here is the plane's own width, halfWidth for the chroma planes.
                newByteData[dst] = byteData[y * frameWidth + offset + x];
                dst++;
                y--;
            }
        }
    }

    // Writes each column, right to left, read from the top down.
    private static void copyRowsReversed(final byte[] byteData, int offset, int frameWidth, int frameHeight, final byte[] newByteData, int dst) {
        for (int x = frameWidth - 1; x >= 0; x--) {
            int y = 0;
            while (y < frameHeight) {
                newByteData[dst] = byteData[y * frameWidth + offset + x];
                dst++;
                y++;
            }

        }
    }

    /**
     * Keeps the Y plane and interleaves the two chroma planes that follow it:
     * each output pair holds the byte of the second plane first and the byte of the first plane second.
     *
     * @param yuv_stream planar frame data
     * @param out_width  frame width
     * @param out_height frame height
     * @return the frame with interleaved chroma
     */
    public static byte[] interleaveChroma(final byte[] yuv_stream, int out_width, int out_height) {
        final byte[] new_yuv = new byte[yuv_stream.length];
        int out_frame_size = out_width * out_height;
        // For 4x4 this is 4, giving 4 pairs read from planes at 16 and 20.
        final int chroma_size = out_frame_size / 4;
        int input = 0;

        // Y stays the same
        System.arraycopy(yuv_stream, 0, new_yuv, 0, out_frame_size);

        for (int uv = 0; uv < chroma_size; uv++) {
            // First plane byte goes second in each pair, second plane byte first.
            new_yuv[out_frame_size + (uv * 2) + 1] = yuv_stream[out_frame_size + input];
            new_yuv[out_frame_size + (uv * 2)] = yuv_stream[out_frame_size + chroma_size + input];
            input++;
        }

        return new_yuv;
    }

}
