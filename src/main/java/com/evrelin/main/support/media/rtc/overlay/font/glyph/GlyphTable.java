/*
 * Looks up fixed 16-byte glyph bitmaps by integer code for GlyphPainter, and falls back to an
 * all-zero glyph when a code has no entry.
 */
package com.evrelin.main.support.media.rtc.overlay.font.glyph;

import android.util.SparseArray;

public class GlyphTable
{
    private static final SparseArray<Glyph> glyphs = new SparseArray<>();
    private static final byte[] emptyBitmap = new byte[0];
    
    private static final byte[] crosshair = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 127, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] blankGlyph = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] spacerBitmap = new byte[0];
    /**
     * An unknown code returns blankGlyph, which drawGlyph counts as one glyph with no pixels set.
     * The same array object goes to every caller, so writing into it changes it for all of them.
     */
    public static byte[] getGlyph(final int glyph) {
        final Glyph g = GlyphTable.glyphs.get(glyph);
        if (g != null)
            return g.bitmap;
        return blankGlyph;
    }
    
    public static byte[] getEmptyBitmap() {
        return GlyphTable.emptyBitmap;
    }
    
    public static byte[] getCrosshair() {
        return GlyphTable.crosshair;
    }
    
    public static byte[] getBlankGlyph() {
        return GlyphTable.blankGlyph;
    }
    
    static {
        // Codes 0 to 9 map to zero-length bitmaps, which drawGlyph treats as zero glyphs and draws
        // nothing for. This block runs after the glyphs initializer above, so the map already
        // exists.
        GlyphTable.glyphs.put(0, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(1, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(2, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(3, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(4, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(5, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(6, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(7, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(8, new Glyph(new byte[0]));
        GlyphTable.glyphs.put(9, new Glyph(new byte[0]));
    }
    
    private static class Glyph
    {
        public byte[] bitmap;
        
        public Glyph(final byte[] glyph) {
            this.bitmap = glyph;
        }
    }
}
