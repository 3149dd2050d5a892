/*
 * Draws a run of 16-byte character cells into a one-byte-per-pixel buffer, writing 255 for set
 * bits and 128 for clear ones. Each cell is 8 columns by 16 rows, optionally doubled to 2x2
 * pixels, and cells are laid left to right from (x, y).
 */
package com.evrelin.main.support.media.rtc.watermark.font;

public class BitmapRenderer {
    public static void renderGlyph(byte[] b, byte[] glyph, int x, int y, int width, int height, boolean doubled) {
        char[] bit = bitMask;
        // The cell count is the length divided by 16, so 304 bytes gives 19 cells and any trailing
        // partial cell is ignored.
        int chars = glyph.length >> 4;
        int charw;
        int s;
        if (doubled) {
            charw = 16;
            s = 2;
        } else {
            charw = 8;
            s = 1;
        }
        for (int c = 0; c < chars; c++) {
            int cy = y;
            int posY = y * width;
            // Rows stop before height - 1 and columns before width - 1. This clips at the frame
            // edge and keeps the doubled writes at cx + 1 and at the next row inside the buffer.
            for (int cv = 0; cv < 16 && cy < height - 1; cv++, cy += s) {
                int cx = x;
                for (int cu = 0; cu < 8 && cx < width - 1; cu++, cx += s) {
                    // each glyph is 16 bytes; bit (column * 16 + row) selects the pixel
                    int packedBit = (cu << 4) + cv;
                    // For example, column 3, row 5 gives packed bit 53, which is byte 6 and mask
                    // index 5, so mask 0x04.
                    int bitPosition = packedBit >> 3;
                    char maskPosition = (char) (packedBit % 8);
                    char maskBit = bit[maskPosition];
                    char shouldSet = (char) (glyph[((c << 4) + bitPosition)] & maskBit);
                    byte color;
                    if (shouldSet > 0) {
                        color = (byte) 255;
                    } else {
                        color = (byte) 128;
                    }
                    if (!doubled) {
                        b[posY + cx] = color;
                    } else {
                        b[posY + cx] = color;
                        b[posY + cx + 1] = color;

                        b[posY + width + cx] = color;
                        b[posY + width + cx + 1] = color;
                    }
                }
                if (!doubled) {
                    posY += width;
                } else {
                    posY += width << 1;
                }
            }
            // The next cell starts 8 pixels to the right, or 16 when doubled.
            x += charw;
        }
    }

    private static char[] bitMask = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    private static int spareCounter = 0;
}
