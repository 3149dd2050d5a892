/*
 * Stamps a run of 16-row, 8-pixel-wide bitmap glyphs into a one-byte-per-pixel buffer of width by
 * height. Glyphs go left to right from (x, y), covered pixels are set to 0xFF, and drawing is
 * clipped at the right and bottom edges.
 */
package com.evrelin.main.support.media.rtc.overlay.font.glyph;

public class GlyphPainter
{
    /**
     * Masks run from the most significant bit down, so bit 0 of a row byte is its leftmost pixel.
     * As chars they stay positive when ANDed with a sign-extended byte: 0x80 & (byte)0x80 is 128.
     */
    private static char[] bitMasks = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    
    // Each glyph is 16 rows of 8 bits; set bits are written as -1, doubled in both directions when scale2x is set.
    public static void drawGlyph(final byte[] rgba, final byte[] image, int x, int y, final int width, final int height, final boolean scale2x) {
        // Bytes past the last full 16 are ignored, and a zero-length image draws nothing.
        final int glyphCount = image.length >> 4;
        final int xAdvance = scale2x ? 16 : 8;
        final int scale = scale2x ? 2 : 1;
        for (int g = 0; g < glyphCount; ++g) {
            final int base = g << 4;
            int yy = y;
            int position = yy * width;
            // Stopping at height - 1 and width - 1 keeps the 2x2 writes inside the buffer.
            // Unscaled example with width 640 and x 632: bits land on 632 to 638, and the eighth
            // bit, at 639, is clipped.
            for (int i = 0; i < 16 && yy < height - 1; ++i, yy += scale) {
                final byte glyphStride = image[base + i];
                int xx = x;
                for (int bit = 0; bit < 8 && xx < width - 1; ++bit, xx += scale) {
                    final int mask = (bitMasks[bit] & glyphStride);
                    if (mask > 0) {
                        if (!scale2x) {
                            rgba[position + xx] = -1;
                        }
                        else {
                            rgba[position + xx] = -1;
                            rgba[position + xx + 1] = -1;
                            rgba[position + width + xx] = -1;
                            rgba[position + width + xx + 1] = -1;
                        }
                    }
                }
                if (!scale2x) {
                    position += width;
                }
                else {
                    position += width << 1;
                }
            }
            x += xAdvance;
        }
    }
}
