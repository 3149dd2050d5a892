/*
 * Rotates planar YV12 frames (a Y plane then two quarter-size chroma planes) by 90, 180 or 270
 * degrees into new arrays, either keeping the chroma plane order or swapping it to give I420. It
 * also interleaves the two chroma planes into NV12. Most rotations take the Y size from YUVSize
 * and walk source columns or rows in turned order, while rotateYv12Degree90 runs one of two
 * rectangle helpers over the three planes in turn. YV12ConvertToI420 returns a shared static
 * buffer, whereas the other methods allocate a new array on each call.
 */
package com.evrelin.main.support.media.rtc.video.util.rotationutil;

import com.evrelin.main.support.media.rtc.video.util.YUVSize;

public class YV12Rotation {
    /**
     * Reused by YV12ConvertToI420 and reallocated only when the frame size changes, so each call
     * overwrites the array returned by the previous one.
     */
    static byte[] I420;

    /**
     * YV12到I420的转换
     * YV12与I420的区别只是UV的顺序相反
     *
     * @param data
     * @param width
     * @param height
     * @return
     */
    public static byte[] YV12ConvertToI420(byte[] data, int width, int height) {
        final int ysize = YUVSize.getYUVpixelYSize(width, height);
        int size = (ysize >> 1) + ysize;
        if (I420 == null || size != I420.length) {
            I420 = new byte[size];
        }
        int usize = ysize >> 2;
        int vsize = usize;
        System.arraycopy(data, 0, I420, 0, ysize);
        // The last usize bytes of the input (the second chroma plane) become the first output
        // chroma plane, and the plane starting at ysize follows it.
        System.arraycopy(data, data.length - usize, I420, ysize, usize);
        System.arraycopy(data, ysize, I420, ysize + usize, vsize);
        return I420;
    }

    /**
     * YV12格式顺时针旋转180度（因为YV12和I420只是UV的顺序不同，所以可以共用一套旋转方法）
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate180toI420(byte[] data, int imageWidth, int imageHeight) {
        int ysize = YUVSize.getYUVpixelYSize(imageWidth, imageHeight);
        byte[] yuv = new byte[ysize * 3 / 2];
        int count = 0;
        int rowStart = ysize;
        // Reading rows from the bottom, and each row from right to left, reverses the Y plane,
        // which is a 180-degree turn.
        for (int row = 0; row < imageHeight; row++) {
            rowStart -= imageWidth;
            for (int col = imageWidth - 1; col >= 0; col--) {
                yuv[count] = data[rowStart + col];
                count++;
            }
        }

        // 输入的两个色度平面对调后输出，得到I420的U、V顺序
        int quarter = ysize >> 2;
        int uvWidth = imageWidth >> 1;
        int uvHeight = imageHeight >> 1;
        int uvRowStart = ysize + quarter;
        int out = ysize;
        // Each chroma plane is reversed as Y is, and the planes trade places: the second input
        // plane (pos + quarter) fills the first output plane.
        for (int row = 0; row < uvHeight; row++) {
            uvRowStart -= uvWidth;
            for (int col = uvWidth - 1; col >= 0; col--) {
                int pos = uvRowStart + col;
                yuv[out] = data[pos + quarter];
                yuv[out + quarter] = data[pos];
                out++;
            }
        }
        return yuv;
    }

    /**
     * YV12的顺时针旋转90度（因为YV12和I420只是UV的顺序不同，所以可以共用一套旋转方法）
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate90toI420(byte[] data, int imageWidth, int imageHeight) {
        int uPos = YUVSize.getYUVpixelYSize(imageWidth, imageHeight);
        byte[] yuv = new byte[uPos * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // startPos is the first byte of the bottom Y row, so output row x is source column x read
        // upward; vPos is where the second chroma plane starts.
        int startPos = uPos - imageWidth;
        int vPos = uPos + (uPos / 4);
        for (int x = 0; x < imageWidth; x++) {
            int pos1 = startPos;
            for (int y = 0; y < imageHeight; y++) {
                yuv[i] = data[pos1 + x];
                i++;
                pos1 -= imageWidth;
            }
        }
        for (int i1 = 0; i1 < imageWidth / 2; i1++) {
            // startPos is the offset of the last row inside a chroma plane; the second input plane
            // feeds the first output plane and the first feeds the second, turning the YV12 order
            // into I420.
            startPos = uPos / 4 - imageWidth / 2;
            for (int i2 = 0; i2 < imageHeight / 2; i2++) {
                yuv[i] = data[vPos + startPos + i1];
                yuv[i + uPos / 4] = data[startPos + uPos + i1];
                i++;
                startPos -= imageWidth / 2;
            }
        }
        return yuv;
    }

    /**
     * YV12的顺时针旋转90度(不切换YV12到I420)
     * U、V顺序不变
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate90Only(byte[] data, int imageWidth, int imageHeight) {
        int uPos = YUVSize.getYUVpixelYSize(imageWidth, imageHeight);
        byte[] yuv = new byte[uPos * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        int startPos = uPos - imageWidth;
        int vPos = uPos + (uPos / 4);
        for (int x = 0; x < imageWidth; x++) {
            int pos1 = startPos;
            for (int y = 0; y < imageHeight; y++) {
                yuv[i] = data[pos1 + x];
                i++;
                pos1 -= imageWidth;
            }
        }
        // This is the same walk as YV12Rotate90toI420, but the plane at uPos stays first, so the
        // chroma order is unchanged.
        for (int i1 = 0; i1 < imageWidth / 2; i1++) {
            startPos = uPos / 4 - imageWidth / 2;
            for (int i2 = 0; i2 < imageHeight / 2; i2++) {
                yuv[i] = data[uPos + startPos + i1];
                yuv[i + uPos / 4] = data[startPos + vPos + i1];
                i++;
                startPos -= imageWidth / 2;
            }
        }
        return yuv;
    }

    /**
     * YV12的顺时针旋转180度(不切换YV12到I420)
     * U、V顺序不变
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate180Only(byte[] data, int imageWidth, int imageHeight) {
        int ysize = YUVSize.getYUVpixelYSize(imageWidth, imageHeight);
        byte[] yuv = new byte[ysize * 3 / 2];
        int count = 0;
        int rowStart = ysize;
        for (int row = 0; row < imageHeight; row++) {
            rowStart -= imageWidth;
            for (int col = imageWidth - 1; col >= 0; col--) {
                yuv[count] = data[rowStart + col];
                count++;
            }
        }

        int quarter = ysize >> 2;
        int uvWidth = imageWidth >> 1;
        int uvHeight = imageHeight >> 1;
        int uvRowStart = ysize + quarter;
        int out = ysize;
        // This is YV12Rotate180toI420 without the swap: each chroma plane is reversed into its own
        // position.
        for (int row = 0; row < uvHeight; row++) {
            uvRowStart -= uvWidth;
            for (int col = uvWidth - 1; col >= 0; col--) {
                int pos = uvRowStart + col;
                yuv[out] = data[pos];
                yuv[out + quarter] = data[pos + quarter];
                out++;
            }
        }
        return yuv;
    }

    /**
     * YV12的顺时针旋转270度(不切换YV12到I420)
     *  U、V顺序不变
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate270Only(byte[] data, int imageWidth, int imageHeight) {
        // An anticlockwise quarter turn equals 270 degrees clockwise.
        return rotateYv12Degree90(data, imageWidth, imageHeight, false);
    }

    public static byte[] rotateYv12Degree90(byte[] data, int imageWidth, int imageHeight, boolean clockwise) {
        byte[] yv12_new = new byte[data.length];
        // The output matches the input length; the chroma planes start at wh and wh*5/4, bytes 8
        // and 10 for a 4x2 frame, and each is width/2 by height/2.
        int wh = imageWidth * imageHeight;
        if (clockwise) {
            //y
            rotateRectClockwiseDegree90(data, 0, imageWidth, imageHeight, yv12_new, 0);
            // v, u
            rotateRectClockwiseDegree90(data, wh, imageWidth / 2, imageHeight / 2, yv12_new, wh);
            rotateRectClockwiseDegree90(data, wh * 5 / 4, imageWidth/2, imageHeight/2, yv12_new, wh * 5 / 4);
        } else {
            //y
            rotateRectAnticlockwiseDegree90(data, 0, imageWidth, imageHeight, yv12_new, 0);
            // v, u
            rotateRectAnticlockwiseDegree90(data, wh, imageWidth / 2, imageHeight / 2, yv12_new, wh);
            rotateRectAnticlockwiseDegree90(data, wh * 5 / 4, imageWidth / 2, imageHeight / 2, yv12_new, wh * 5 / 4);
        }
        return yv12_new;
    }

    /**
     * Copies the packed imageWidth x imageHeight plane at offset into dst from startPos, with
     * output row x being source column x read from bottom to top.
     */
    private static void rotateRectClockwiseDegree90(byte[] src, int offset, int imageWidth, int imageHeight, byte[] dst, int startPos) {
        int i = startPos;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                dst[i++] = src[offset + y * imageWidth + x];
            }
        }
    }

    /**
     * Output row k is source column imageWidth-1-k read from the top, a counter-clockwise turn.
     */
    private static void rotateRectAnticlockwiseDegree90(byte[] src, int offset, int imageWidth, int imageHeight, byte[] dst, int startPos) {
        int i = startPos;
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int y = 0; y <imageHeight; y++) {
                dst[i++] = src[offset + y * imageWidth + x];
            }
        }
    }

    /**
     * YV12的顺时针旋转270度（因为YV12和I420只是UV的顺序不同，所以可以共用一套旋转方法）
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] YV12Rotate270toI420(byte[] data, int imageWidth, int imageHeight) {
        // Chains the clockwise quarter turn to I420 with I420Rotation.I420Rotate180, three quarter
        // turns in all.
        return I420Rotation.I420Rotate180(YV12Rotate90toI420(data, imageWidth, imageHeight), imageWidth, imageHeight);
    }

    /**
     * YV12逆时针旋转90度
     *
     * @param inbytes
     * @param width
     * @param height
     * @return
     */
    public static byte[] YV12RotateNegative90(byte[] inbytes, int width, int height) {
        int ysize = YUVSize.getYUVpixelYSize(width, height);
        byte[] outbytes = new byte[ysize * 3 / 2];
        int uvHeight = height >> 1; // uvHeight = height / 2
        int quarter = ysize >> 2;
        int k = 0;
        for (int i = 0; i < width; i++) {
            int nPos = width - 1;
            for (int j = 0; j < height; j++) {
                outbytes[k] = inbytes[nPos - i]; // 其实就是取每一行的（Y值）Y数据
                k++;
                nPos += width;
            }
        }
        // i steps two luma columns per pass and i >> 1 is the chroma column; nPos starts on the
        // last column of the first chroma plane's top row, so each pass copies one chroma column
        // downward in both planes.
        for (int i = 0; i < width; i += 2) {
            // 上面Y数据以及取完了，所以这里要加上Y数据的大小,这样就轻松的跳过了Y数据
            int nPos = ysize + (width >> 1) - 1;
            for (int j = 0; j < uvHeight; j++) {
                // 这里要注意的是取得是每一列的UV数据，而不是每一行的UV数据 切记
                outbytes[k] = inbytes[nPos - (i >> 1)];
                outbytes[k + quarter] = inbytes[nPos - (i >> 1) + quarter];
                k++;
                nPos += width >> 1;
            }
        }
        return outbytes;
    }


    public static byte[] convertYV12toNV12(byte[] yv12data, int width, int height) {
        byte[] nv12data = new byte[yv12data.length];
        int frameSize = width * height;
        int qFrameSize = frameSize / 4;
        System.arraycopy(yv12data, 0, nv12data, 0, frameSize);
        // Sample i of the second plane goes to the even byte frameSize+2i and sample i of the
        // first plane to the odd byte after it; for a 4x2 frame, nv12[8]=yv12[10] and
        // nv12[9]=yv12[8].
        for (int i = 0; i < qFrameSize; ++i) {
            nv12data[frameSize + i * 2 + 1] = yv12data[frameSize + i]; //cb
            nv12data[frameSize + i * 2] = yv12data[frameSize + i + qFrameSize]; //cr
        }
        return nv12data;
    }
}
