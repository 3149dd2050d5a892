/*
 * Holds 16x16 one-bit glyphs of 32 bytes each, two bytes per row, for the digits 0 to 9 and for a
 * few symbols. The digits are stored in a SparseArray keyed by the digit value and filled once in
 * the static block. Hzk16ModLibary copies a digit's 32 bytes from getNumberFontBytes into its run
 * of glyphs.
 */
package com.evrelin.main.support.media.rtc.video.watermark.hzk16;

import android.util.SparseArray;

public class Hzk16LibNumber {
    private static final SparseArray<FontMod> numberArray = new SparseArray<>();
    private static final byte[] COLON = new byte[]{};
    private static final byte[] LINE = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,15,-8,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Thirty-two zero bytes: a glyph with no bits set.
     */
    private static final byte[] SPACE = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    static{

        numberArray.put(0, new FontMod(new byte[]{}));//0
        numberArray.put(1, new FontMod(new byte[]{}));//1
        numberArray.put(2, new FontMod(new byte[]{}));//2
        numberArray.put(3, new FontMod(new byte[]{}));//3
        numberArray.put(4, new FontMod(new byte[]{}));//4
        numberArray.put(5, new FontMod(new byte[]{}));//5
        numberArray.put(6, new FontMod(new byte[]{}));//6
        numberArray.put(7, new FontMod(new byte[]{}));//7
        numberArray.put(8, new FontMod(new byte[]{}));//8
        numberArray.put(9, new FontMod(new byte[]{}));//9

    }

    /**
     * The digit is looked up once to test and again to fetch. Any key not put in the static block,
     * such as 10 or -1, returns COLON instead of null.
     */
    public static byte[] getNumberFontBytes(int n){
        if(numberArray.get(n) != null){
            return numberArray.get(n).bytes;
        }else {
            return COLON;
        }
    }

    public static byte[] getColonBytes(){
        return COLON;
    }

    public static byte[] getLineBytes(){
        return LINE;
    }

    public static byte[] getSpaceBytes(){
        return SPACE;
    }

    private static class FontMod{
        public byte[] bytes;

        public FontMod(byte[] bytes) {
            this.bytes = bytes;
        }
    }

}
