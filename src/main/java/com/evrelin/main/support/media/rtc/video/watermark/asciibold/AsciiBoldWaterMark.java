/*
 * Paints glyphs stored row by row into a frame whose rows are width bytes apart: each 16-byte
 * glyph has one byte per row, and bit 7 of that byte is the leftmost column. paintFontMarkOnStream
 * writes 0xFF only where a bit is set and leaves the rest of the cell as it was, at 1x or 2x
 * scale. paintFontMarkOnStreamColorful always draws at 2x and also writes both chroma planes after
 * the first width * height plane. Each 16 font bytes advance the next glyph 8 or 16 pixels to the
 * right.
 */
package com.evrelin.main.support.media.rtc.video.watermark.asciibold;

import com.evrelin.main.support.media.rtc.video.util.YUVSize;

public class AsciiBoldWaterMark {

    private static char[] key = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    public static void paintFontMarkOnStream(byte[] data, byte[] font, int startX, int startY, int width, int height, boolean doubleSize) {
        int fontCount = font.length >> 4;
        int stepInterval = doubleSize ? 16 : 8;
        int step = doubleSize ? 2 : 1;
        for (int i = 0; i < fontCount; i++) {
            int fontIndex = i << 4;
            int index = 0;
            int y = startY;
            int offset = y * width;

            while (index < 16) {
                // The checks y < height - 1 and x < width - 1 leave room for the +width and +1
                // writes of 2x mode, so edge pixels are skipped instead of overflowing into the
                // next row.
                if (y < height - 1) {
                    // Row index selects the byte and m selects the bit, so m = 0 tests key[0] =
                    // 0x80 for the leftmost pixel; row 5 of the second glyph is font[21].
                    byte frame = font[fontIndex + index];
                    int m = 0;
                    int x = startX;
                    while (m < 8) {
                        if (x < width - 1) {
                            if ((frame & key[m]) > 0) {
                                if (!doubleSize) {
                                    data[offset + x] = (byte) 0xFF;
                                } else {
                                    data[offset + x] = (byte) 0xFF;
                                    data[offset + x + 1] = (byte) 0xFF;
                                    data[offset + width + x] = (byte) 0xFF;
                                    data[offset + width + x + 1] = (byte) 0xFF;
                                }
                            }
                        }
                        x += step;
                        m++;
                    }
                }
                // offset moves on even for a skipped row, so it keeps matching y * width.
                if (!doubleSize) {
                    offset += width;
                } else {
                    offset += width << 1;
                }
                y += step;
                index++;
            }
            startX += stepInterval;
        }

    }

    public static void paintFontMarkOnStreamColorful(byte[] data, byte[] font, int startX, int startY, int width, int height) {
        YUVSize.getYUVpixelYSize(width, height);
        int size = width * height;
        int fontCount = font.length >> 4;
        for (int i = 0; i < fontCount; i++) {
            int index = 0;
            int y = startY;

            while (index < 16) {
                if (y < height - 1) {
                    int m = 0;
                    int x = startX;
                    int offset = y * width;
                    while (m < 8) {
                        if (x < width - 1) {
                            byte pixel;
                            // The bold font is stored row by row, as paintFontMarkOnStream reads it.
                            byte frame = font[(i << 4) + index];
                            if (((frame & key[m]) > 0)) {
                                pixel = (byte) 0xE2;
                                data[offset + x] = pixel;
                                data[offset + x + 1] = pixel;
                                data[offset + width + x] = pixel;
                                data[offset + width + x + 1] = pixel;
                                // Same chroma writes as
                                // AsciiWaterMark.paintFontMarkOnStreamColorful: the first chroma
                                // plane starts at size, the second at size + size / 4, and both
                                // use the index (y / 4) * width + x / 2.
                                data[size + (y / 4) * width + x / 2] = 0x1;
                                data[size + (y / 4) * width + (x / 2) + size / 4] = (byte) 0x95;
                            }
                        }
                        x += 2;
                        m++;
                    }
                }
                y += 2;
                index++;
            }
            startX += 16;
        }

    }
}
