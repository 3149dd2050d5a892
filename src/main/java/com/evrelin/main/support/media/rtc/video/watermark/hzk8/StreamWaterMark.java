/*
 * Stamps a fixed five-glyph text mark into the raw bytes of a planar video frame, writing luma and
 * chroma in place from glyph bitmaps the caller supplies.
 */
package com.evrelin.main.support.media.rtc.video.watermark.hzk8;

public class StreamWaterMark {
    private static final char[] key = {
            //在此输入水印字符

    };

    public static byte[] table = {};


    // Draws five 8x8 glyph bitmaps, doubled in size, into an I420 frame at (x, y).
    public static void paintFontMarkOnStream(byte[] buffer, byte[] ziModel, int x, int y, int width, int height) {
        int chars = 0;
        int xoff = 0;
        int yoff = 0;
        byte det = 0;
        int m = 0;
        int temp = 0;
        int uvoff;
        // Size of one chroma plane, a quarter of the luma area; adding it to a U-plane offset
        // reaches the matching V-plane byte.
        int uvlen = width * height / 4;
        for (chars = 0; chars < 5; chars++) {
            // Each glyph row covers two luma rows, and the loop stops before a 2x2 block would run
            // past the last row.
            for (yoff = y, det = 0; det < 8 && yoff < height - 1; yoff = yoff + 2, det++) {
                // Glyph rows come eight bytes per character, so ziModel needs at least 40 bytes;
                // e.g. character 2, row 3 reads index 19.
                temp = ziModel[chars * 8 + det];
                xoff = x + chars * 20;

                // The mask walks from 0x80 down to 1, so the high bit is the leftmost pixel, and
                // each bit spans two columns.
                for (m = 0x80; m > 0 && xoff < width - 1; xoff = xoff + 2, m >>= 1) {
                    int offset = yoff * width + xoff;
                    if ((temp & m) > 0) {
                        buffer[offset] = (byte) 0xE2;
                        buffer[offset + 1] = (byte) 0xE2;
                        buffer[offset + width] = (byte) 0xE2;
                        buffer[offset + width + 1] = (byte) 0xE2;
                        uvoff = yoff / 4 * width + width * height + xoff / 2;
                        buffer[uvoff] = (byte) 0x01;
                        buffer[uvoff + uvlen] = (byte) 0x95;
                    }

                }
            }
        }
    }


}
