/*
 * Turns a string into back-to-back 32-byte glyph bitmaps for the watermark painters. Digits come
 * from Hzk16LibNumber, and letters are first mapped through Hzk16LibAlphabet.getGB2312Alphabet.
 * Every other char is looked up in the hzk16 raw resource by the two bytes its encoding gives. The
 * resource is reached in one of two ways. getFontMatrixFromMemory loads it whole into the static
 * allBytes on first use and keeps it. getFontMatrixFromFile keeps a static stream open and rewinds
 * it for each lookup. Only the memory path is called from findChineseStringBytes.
 */
package com.evrelin.main.support.media.rtc.video.watermark.hzk16;

import com.evrelin.main.support.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import evrelin.talkback.R;

/**
 * hzk符库。
 */
public class Hzk16ModLibary {
    private static final byte[] SPACE = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private static final String TAG = "";

    private static InputStream inputStream;
    private static byte[] allBytes;

    /**
     * Each char gets a 32-byte slot at i<<5, so "12:" yields 96 bytes: slots 0 and 32 come from
     * the digit table and slot 64 from the font data. Null or empty input returns the shared SPACE
     * array itself, not a copy.
     */
    public static byte[] findChineseStringBytes(String s){
        if(s == null || s.equals("") || s.length() <= 0){
            return SPACE;
        }
        int len = s.length();

        byte[] result = new byte[len<<5];

        for(int i = 0; i < len; i++){
            char c = s.charAt(i);
            int ic = c;
            if(ic >= '0' && ic <= '9'){
                ic -= '0';
                System.arraycopy(Hzk16LibNumber.getNumberFontBytes(ic), 0, result, i<<5, 32);
            }else if((ic >= 'A' && ic <= 'Z') || (ic >= 'a' && ic <= 'z')){
                System.arraycopy(getFontMatrixFromMemory(Hzk16LibAlphabet.getGB2312Alphabet(c)), 0, result, i<<5, 32);
            }else {
                System.arraycopy(getFontMatrixFromMemory(c), 0, result, i<<5, 32);
            }
        }
        return result;
    }

    /**
     * 获取字库矩阵。
     * @param c 字符/中文
     * @return bytes[]
     */
    private static byte[] getFontMatrixFromFile(char c){
        byte[] gb = null;
        try {
            gb = (String.valueOf(c).getBytes(""));

            // The table holds rows of 94 glyphs, and both bytes count from 0xA1. For bytes 0xB0
            // and 0xA1 the index is 15*94+0 = 1410, so the byte offset is 1410*32 = 45120.
            int offset = (((gb[0]&0xff)-0xA0-1)*94+((gb[1]&0xff)-0xA0)-1)*32;
            byte[] glyph = new byte[32];

            if(inputStream == null){
                inputStream = AppContextHolder.getInstance().getAppContext().getResources().openRawResource(R.raw.hzk16);
                // Marking the stream at its start lets reset() rewind to byte 0 before each skip,
                // so every offset is counted from the start of the resource. The mark is set again
                // right after each reset.
                inputStream.mark(33);
            }
            inputStream.reset();
            inputStream.mark(33);

            inputStream.skip(offset);
            inputStream.read(glyph);
            return glyph;
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }

        return SPACE;
    }

    /**
     * 从内存中获取字库矩阵。
     * @param c 字符/中文
     * @return bytes[]
     */
    private static byte[] getFontMatrixFromMemory(char c){
        byte[] gb = null;
        try {
            gb = (String.valueOf(c).getBytes(""));
            // A char that encodes to a single byte has no second byte to index a row and column,
            // so it gets SPACE.
            if(gb.length <= 1){
                return SPACE;
            }

            int offset = ((((gb[0]&0xff)-0xA0-1)*94+((gb[1]&0xff)-0xA0)-1)<<5);
            // The whole resource is read on the first call, sized by available(), and then reused
            // by every later call.
            if(allBytes == null){
                InputStream stream = AppContextHolder.getInstance().getAppContext().getResources().openRawResource(R.raw.hzk16);
                allBytes = new byte[stream.available()];
                stream.read(allBytes);
                stream.close();
            }


            byte[] glyph = new byte[32];

            // When the first byte is 0xA0 or lower, the offset is negative. That case returns a
            // fresh copy of the blank glyph instead of reading allBytes.
            if(offset >= 0){
                System.arraycopy(allBytes, offset, glyph, 0, glyph.length);
                return glyph;
            }else {
                System.arraycopy(SPACE, 0, glyph, 0, glyph.length);
                return glyph;
            }

        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }

        return SPACE;
    }

}
