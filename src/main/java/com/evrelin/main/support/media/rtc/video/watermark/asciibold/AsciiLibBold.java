/*
 * Holds the 16-byte glyphs meant for AsciiBoldWaterMark: digits 0 to 9 in a SparseArray keyed by
 * digit, plus colon, line, space and letter X arrays returned as they stand. Unlike AsciiLib, a
 * digit with no entry falls back to the space glyph.
 */
package com.evrelin.main.support.media.rtc.video.watermark.asciibold;

import android.util.SparseArray;

public class AsciiLibBold {

    private final static SparseArray<FontMod> numberArray;
    private final static byte[] COLON;
    private final static byte[] ALPHA_X;
    private final static byte[] LINE;


    static {
        numberArray = new SparseArray<>();
        numberArray.put(0, new FontMod(new byte[]{

        }));
        numberArray.put(1, new FontMod(new byte[]{

        }));
        numberArray.put(2, new FontMod(new byte[]{

        }));
        numberArray.put(3, new FontMod(new byte[]{

        }));
        numberArray.put(4, new FontMod(new byte[]{

        }));
        numberArray.put(5, new FontMod(new byte[]{

        }));
        numberArray.put(6, new FontMod(new byte[]{

        }));
        numberArray.put(7, new FontMod(new byte[]{

        }));
        numberArray.put(8, new FontMod(new byte[]{

        }));
        numberArray.put(9, new FontMod(new byte[]{

        }));
        COLON = new byte[]{};
        LINE = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 127, 0, 0, 0, 0, 0, 0, 0};
        SPACE = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        ALPHA_X = new byte[]{};
    }

    /**
     * SPACE is assigned inside the static block above. Java accepts that assignment before the
     * declaration, but reading SPACE by simple name there would not compile, and an initializer
     * added here would clash with the final assignment.
     */
    private static final byte[] SPACE;

    private static class FontMod {
        public byte[] bytes;

        public FontMod(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * For keys outside 0 to 9, SparseArray.get returns null and SPACE is returned, so
     * getNumberFontBytes(10) leaves the cell unpainted when drawn with
     * AsciiBoldWaterMark.paintFontMarkOnStream.
     */
    public static byte[] getNumberFontBytes(int number) {
        if (numberArray.get(number) != null) {
            return numberArray.get(number).bytes;
        }
        return SPACE;
    }

    public static byte[] getColonBytes() {
        return COLON;
    }

    public static byte[] getLineBytes() {
        return LINE;
    }

    public static byte[] getSpaceBytes() {
        return SPACE;
    }

    public static byte[] getAlphaXBytes() {
        return ALPHA_X;
    }

}
