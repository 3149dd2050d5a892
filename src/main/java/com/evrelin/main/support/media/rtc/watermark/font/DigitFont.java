/*
 * Maps the digits 0 to 9 to byte arrays stored once in a SparseArray by the static initializer.
 * Each stored array is empty, so callers that copy one into a cell copy nothing. Any key outside 0
 * to 9 gets the shared blankGlyph array.
 */
package com.evrelin.main.support.media.rtc.watermark.font;

import android.util.SparseArray;

/**
 * A utility for handling the digits 0 to 9
 */
public class DigitFont {

    private static class Glyph {

        public byte[] bits;

        public Glyph(byte[] bits) {
            this.bits = bits;
        }
    }

    /**
     * SparseArray keys on plain int, so lookups need no boxing.
     */
    private static final SparseArray<Glyph> glyphTable = new SparseArray<>();

    static {
        glyphTable.put(0, new Glyph(new byte[]{}));
        glyphTable.put(1, new Glyph(new byte[]{}));
        glyphTable.put(2, new Glyph(new byte[]{}));
        glyphTable.put(3, new Glyph(new byte[]{}));
        glyphTable.put(4, new Glyph(new byte[]{}));
        glyphTable.put(5, new Glyph(new byte[]{}));
        glyphTable.put(6, new Glyph(new byte[]{}));
        glyphTable.put(7, new Glyph(new byte[]{}));
        glyphTable.put(8, new Glyph(new byte[]{}));
        glyphTable.put(9, new Glyph(new byte[]{}));
    }


    /**
     * @return bytes of the glyph
     */
    public static byte[] glyphFor(int num) {
        DigitFont.Glyph glyph = glyphTable.get(num);
        if (glyph != null) {
            // The stored array itself is returned, not a copy, so a caller that writes into it
            // changes the table for every later lookup.
            return glyphTable.get(num).bits;
        }
        return blankGlyph;
    }


    private static final byte[] blankGlyph = {
    };


    private static final byte[] emptyBytes = {
    };
    private static final byte[] zero = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

}
