/*
 * Rotates or rearranges planar I420 frames, which hold a w*h Y plane followed by U and V planes of
 * w*h/4 bytes each, and returns a new array. Each method first copies the Y plane in its new
 * order. It then walks the chroma at half width and half height, writing U and V in the same pass
 * with V placed one quarter-frame after U. The quarter-turn methods output a frame that is h wide
 * and w tall.
 */
package com.evrelin.main.support.media.rtc.video.util.rotationutil;

/**
 * 视频帧数据的旋转工具
 */
public class I420Rotation {

    /**
     * Output row j is source column w-1-j read top to bottom, a counterclockwise quarter turn. dst
     * takes the source length, so any bytes past w*h*3/2 stay zero.
     */
    public static byte[] I420Rotate270(byte[] i420src, int w, int h) {
        byte[] dst = new byte[i420src.length];
        // Rotating Y
        int k = 0;
        for (int j = 0; j < w; j++) {
            int nPos = 0;
            for (int i = 0; i < h; i++) {
                // nPos moves to the start of row i+1, so nPos-j-1 is row i, column w-1-j.
                nPos += w;
                dst[k++] = i420src[nPos - j - 1];
            }
        }
        // Rotating U and V
        int uoff = w * h;
        // For a 4x2 frame, uoff = 8, qsize = 2 and voff = 10, so V starts right after U.
        int qsize = uoff / 4;
        int voff = uoff + uoff / 4;
        int wd2 = w / 2;
        int hd2 = h / 2;
        for (int j = 0; j < wd2; j++) {
            int nPos = uoff;
            int lPos = voff;
            for (int i = 0; i < hd2; i++) {
                nPos += wd2;
                lPos += wd2;
                dst[k] = i420src[nPos - j - 1];
                // V is written qsize bytes after the matching U byte, so both planes fill in a
                // single loop.
                dst[k + qsize] = i420src[lPos - j - 1];
                k++;
            }
        }
        return dst;
    }

    /**
     * 旋转180
     */
    public static byte[] I420Rotate180(byte[] data, int w, int h) {
        int frame_size = w * h;
        // This is 3/2 * w*h; a 4x2 frame gives 12 bytes.
        byte[] yuv = new byte[((frame_size << 1) + frame_size) >> 1];
        int k = frame_size;
        int count = 0;
        for (int i = 0; i < h; i++) {
            k -= w;
            for (int j = w - 1; j >= 0; j--) {
                // Rows are taken from the bottom and each is read right to left, so the Y plane
                // comes out fully reversed.
                yuv[count++] = data[k + j];
            }
        }
        int bias = frame_size >> 2;
        int wd2 = w >> 1;
        int hd2 = h >> 1;
        // j starts at the end of the U plane and steps back one chroma row at a time.
        int j = frame_size + bias;
        int point = 0;
        for (int i = 0; i < hd2; i++) {
            j -= wd2;
            for (point = wd2 - 1; point >= 0; point--) {
                // From here frame_size is the chroma write index, no longer w*h; V goes bias bytes
                // further on.
                yuv[frame_size] = data[j + point];
                yuv[frame_size + bias] = data[j + point + bias];
                frame_size++; //合并写结果，减少循环次数
            }
        }
        return yuv;
    }

    /**
     * 旋转90
     */
    public static byte[] I420Rotate90_2(byte[] data, int imageWidth, int imageHeight) {
        // A clockwise quarter turn: output row i is source column i read from bottom to top.
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int halfWidth = imageWidth / 2;
        int halfHeight = imageHeight / 2;
        int halfFrameSize = (imageWidth * imageHeight) / 4;
        int count = 0;
        for (int i = 0; i < imageWidth; i++) {
            for (int j = imageHeight - 1; j >= 0; j--) {
                yuv[count++] = data[imageWidth * j + i];
            }
        }
        int uvOffset = imageWidth * imageHeight;
        for (int i = 0; i < halfWidth; i++) {
            for (int j = halfHeight - 1; j >= 0; j--) {
                yuv[count] = data[uvOffset + halfWidth * j + i];
                // The V plane sits halfFrameSize bytes after U in both the source and the output.
                yuv[count + halfFrameSize] = data[uvOffset + halfFrameSize + halfWidth * j + i];
                count++;
            }
        }
        return yuv;
    }

    /**
     * Output row i is source column i read top to bottom, so pixel (row j, column i) moves to (row
     * i, column j), a transpose. The result is h wide and w tall.
     */
    public static byte[] I420Rotate90(byte[] i420src, int w, int h) {
        int wh = w * h;
        byte[] dst = new byte[((wh << 1) + wh) >> 1];
        int hd2 = (w == 0 && h == 0) ? 0 : h >> 1;
        if (w == 0 && h == 0) {
            wh = 0;
        }
        int k = 0, j = 0, n = 0;
        for (int i = 0; i < w; i++) {
            n = 0;
            for (j = 0; j < h; j++) {
                dst[k++] = i420src[n + i];
                // Adding w moves n down one row in the same column.
                n += w;
            }
        }
        // Chroma is read as two planes of h/2 rows of w/2 bytes, each transposed like the luma.
        int wd2 = w >> 1, qsize = wh >> 2;
        for (int i = 0; i < wd2; i++) {
            n = wh;
            for (j = 0; j < hd2; j++) {
                dst[k] = i420src[n + i];
                dst[k + qsize] = i420src[n + qsize + i];
                k++;
                n += wd2;
            }
        }
        return dst;
    }

    /**
     * Output row i is source column w-1-i read top to bottom, a counterclockwise quarter turn with
     * the same layout as I420Rotate270.
     */
    public static byte[] I420RotateNegative90(byte[] i420src, int w, int h) {
        int wh = w * h;
        byte[] dst = new byte[((wh << 1) + wh) >> 1];
        int hd2 = (w == 0 && h == 0) ? 0 : h >> 1;
        if (w == 0 && h == 0) {
            wh = 0;
        }
        int k = 0, j = 0, n = 0;
        for (int i = 0; i < w; i++) {
            n = w - 1;
            for (j = 0; j < h; j++) {
                dst[k++] = i420src[n - i];
                n += w;
            }
        }
        int wd2 = w >> 1, qsize = wh >> 2;
        for (int i = 0; i < wd2; i++) {
            // n starts at the last byte of the first U row.
            n = wh + wd2 - 1;
            for (j = 0; j < hd2; j++) {
                // Each chroma plane is read from its right edge leftward, one column per output
                // row.
                dst[k] = i420src[n - i];
                dst[k + qsize] = i420src[n + qsize - i];
                k++;
                n += wd2;
            }
        }
        return dst;
    }


}
