/*
 * Stamps 16x16 one-bit glyphs, as built by Hzk16ModLibary, into a YUV frame whose Y plane starts
 * at index 0 and is width samples per row. Each glyph takes 32 bytes of the mark array, two per
 * row. Glyphs are drawn left to right from (initX, initY) and clipped near the right and bottom
 * edges. paintFontMarkOnStream writes luma only, for both set and unset bits, and can double each
 * dot to a 2x2 block. The other two methods always draw 2x2 dots, skip unset bits, and also write
 * chroma values past the Y plane.
 */
package com.evrelin.main.support.media.rtc.video.watermark.hzk16;

import com.evrelin.main.support.media.rtc.video.util.YUVSize;

public class Hzk16WaterMark{

    /**
     * Set bits become luma 0xFF and unset bits 0x80, so each glyph sits inside a filled box. In
     * large mode a glyph covers 32x32 samples and the next one starts 32 columns on.
     */
    public static void paintFontMarkOnStream(byte[] yuv, byte[] markBytes, int initX, int initY, int width, int height, boolean largeSize) {
        int cs = markBytes.length >> 5;
        int step = 1; // 1 -> normal size, 2 -> double size
        int moveX = 16;
        if(largeSize){
            step = 2;
            moveX <<= 1;
        }

        for (int i = 0; i < cs; i++) {
            int k = initY;
            // pos is the start of the current frame row in the Y plane. It moves down one row, or
            // two in large mode, in step with k.
            int pos = initY * width;
            // Stopping at height - 1 and width - 1 keeps the +1 column and +width row writes of
            // the 2x2 case inside the row and column bounds being checked.
            for (int row = 0; row < 16 && k < height - 1; row++, k += step) {
                int temp = (row << 1) + (i << 5);
                // For glyph i and row r, byte 32*i+2*r becomes the low half of b and the following
                // byte the high half.
                int b = (markBytes[temp] & 0xff) | ((markBytes[temp + 1] & 0xff) << 8);
                int j = initX;
                // walks the low byte first, then the high byte, each from its top bit
                int mask = 128;
                for (int col = 0; col < 16 && j < width - 1; col++, j += step) {
                    int pointX = b & mask;
                    if (pointX > 0) {
                        byte point = (byte) 0xFF;
                        if(!largeSize){
                            yuv[pos + j] = point;
                        }else {
                            yuv[pos + j] = point;
                            yuv[pos + j+1] = point;
                            yuv[pos + width + j] = point;
                            yuv[pos + width + j+1] = point;
                        }
                    } else {
                        byte point = (byte) 0x80;
                        if(!largeSize){
                           yuv[pos + j] = point;
                        }else {
                            yuv[pos + j] = point;
                            yuv[pos + j+1] = point;
                            yuv[pos + width + j] = point;
                            yuv[pos + width + j+1] = point;
                        }
                    }

                    mask >>= 1;
                    // Columns 0 to 7 test 0x80 down to 0x01. Column 8 then tests 0x8000, and
                    // columns 8 to 15 walk down to 0x0100.
                    if (mask == 0) {
                        mask = 0x8000;
                    }
                }
                if (!largeSize) {
                    pos += width;
                } else {
                    pos += width << 1;
                }
            }

            // j restarts from initX for each row, so moving initX here shifts the whole next glyph
            // right.
            initX+=moveX;
        }
    }

    /**
     * Draws every glyph at double size with colour. dx is the Y plane size from YUVSize. A dot at
     * column j, row k writes one chroma sample at dx + (width*k)/4 + j/2, and a second one a
     * further dx/4 along.
     */
    public static void paintFontMarkOnStreamColorful(byte[] yuv, byte[] bytes, int initX, int initY, int width, int height){
        int dx = YUVSize.getYUVpixelYSize(width, height);
        int cs = bytes.length >> 5;
        for (int i = 0; i < cs; i++) {
            int k = initY;
            for (int row = 0; row < 16 && k < height - 1; row++, k += 2) {
                int temp = (row << 1) + (i << 5);
                // This byte is not masked, so its sign can fill the upper bits of b. Only bits up
                // to 0x8000 are ever tested, so those extra bits are never read.
                int b1 = (bytes[temp + 1] << 8);
                int b2 = (bytes[temp] & 0xff);
                int b = b1 | b2;
                int j = initX;
                int mask = 128;
                for (int col = 0; col < 16 && j < width - 1; col++, j += 2) {
                    int pointX = mask & b;

                    if (pointX > 0) {
                        // A set bit gets luma 226 over a 2x2 block, plus chroma values 1 and 149.
                        // An unset bit leaves the frame untouched.
                        byte point = (byte) 226;
                        yuv[width * k + j] = point;
                        yuv[width * k + j + 1] = point;
                        yuv[width * (k + 1) + j] = point;
                        yuv[width * (k + 1) + j + 1] = point;

                        // chroma samples of the planes following the Y plane
                        yuv[((width * k) >> 2) + dx + (j >> 1)] = (byte)1;
                        yuv[((width * k) >> 2) + dx + (dx >> 2) + (j >> 1)] = (byte)149;
                    }
                    mask >>= 1;
                    if (mask == 0) {
                        mask = 0x8000;
                    }
                }
            }
            // initX moves 16 columns per glyph, while j steps by 2 across a glyph's 16 columns.
            initX+=16;
        }
    }

    /**
     * Draws the same way as the colourful variant, with plain arithmetic instead of shifts. dx is
     * width*height. initX is never changed; each glyph instead starts at initX + i*12. Chroma
     * indices use k/4*width, which rounds k down to a multiple of 4 before multiplying, unlike
     * (width*k)>>2.
     */
    public static void paintFontMarkOnStreamBeforeOptimize(byte[] yuv, byte[] bytes, int initX, int initY, int width, int height){
        int dx = width*height;
        for (int i = 0; i < bytes.length / 32; i++) {
            int k = initY;
            for (int row = 0; row < 16 && k < height - 1; row++, k += 2) {
                int temp = row * 2 + i * 32;
                int b1 = (bytes[temp + 1] << 8);
                int b2 = (bytes[temp] & 0xff);
                int b = b1 | b2;
                int j = initX + i * 12;
                int mask = 128;
                for (int col = 0; col < 16 && j < width - 1; col++, j += 2) {
                    int pointX = mask & b;

                    if (pointX > 0) {
                        byte point = (byte) 226;
                        yuv[width * k + j] = point;
                        yuv[width * k + j + 1] = point;
                        yuv[width * (k + 1) + j] = point;
                        yuv[width * (k + 1) + j + 1] = point;

                        yuv[k/4*width+dx+j/2] = (byte)1;
                        yuv[k/4*width+dx+dx/4+j/2] = (byte)149;
                    }
                    mask >>= 1;
                    if (mask == 0) {
                        mask = 0x8000;
                    }
                }
            }
        }
    }

}
