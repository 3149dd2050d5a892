/*
 * Converts numbers to and from little-endian byte arrays, least significant byte first. Doubles
 * and floats go through their raw IEEE 754 bit patterns.
 */
package com.evrelin.util;

public class ByteConvert {

    public static byte[] ConvertDoubleToBytes(double value) {
        long longValue = Double.doubleToLongBits(value);
        return ConvertLongToBytes(longValue);
    }

    public static byte[] ConvertLongToBytes(long value) {
        // Each step shifts before masking, since >> binds tighter than &. For example,
        // 0x0102030405060708L gives {0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01}.
        byte[] bb = new byte[8];
        bb[0] = (byte) (value & 0xFF);
        bb[1] = (byte) (value >> 8 & 0xFF);
        bb[2] = (byte) (value >> 16 & 0xFF);
        bb[3] = (byte) (value >> 24 & 0xFF);
        bb[4] = (byte) (value >> 32 & 0xFF);
        bb[5] = (byte) (value >> 40 & 0xFF);
        bb[6] = (byte) (value >> 48 & 0xFF);
        bb[7] = (byte) (value >> 56 & 0xFF);
        return bb;
    }

    public static byte[] ConvertIntToBytes(int value) {
        byte[] bb = new byte[4];
        bb[0] = (byte) (value & 0xFF);
        bb[1] = (byte) (value >> 8 & 0xFF);
        bb[2] = (byte) (value >> 16 & 0xFF);
        bb[3] = (byte) (value >> 24 & 0xFF);
        return bb;
    }

    public static double ConverByteToDouble(byte[] bytes) {
        long longValue = getLong(bytes);
        return Double.longBitsToDouble(longValue);
    }

    /**
     * 将小端字节序的4字节数组转换为整数
     */
    public static int ConverByteToInt(byte[] bytes) {
        // Needs at least four bytes. The masks drop sign extension: byte 0xFF at index 1 promotes
        // to 0xFFFFFFFF, shifts to 0xFFFFFF00, and masks to 0xFF00.
        int r = bytes[0] & 0xFF;
        r |= bytes[1] << 8 & 0xFF00;
        r |= bytes[2] << 16 & 0xFF0000;
        r |= bytes[3] << 24 & 0xFF000000;
        return r;
    }

    public static long getLong(byte[] buf) {
        // Same scheme over eight bytes. The long cast comes before the shift, so shifts of 32 and
        // more are not reduced modulo 32 as int shifts would be.
        long r = buf[0]& 0xFF;

        r |= (long)buf[1] << 8 & 0xFF00L;

        r |= (long)buf[2] << 16 & 0xFF0000L;

        r |= (long)buf[3] << 24 & 0xFF000000L;

        r |= (long)buf[4] << 32 & 0xFF00000000L;

        r |= (long)buf[5] << 40 & 0xFF0000000000L;

        r |= (long)buf[6] << 48 & 0xFF000000000000L;

        r |= (long)buf[7] << 56 & 0xFF00000000000000L;
        return r;
    }

    public static byte[] ConvertFloatToBytes(float fData) {
        int value = Float.floatToIntBits(fData);
        byte[] bb = new byte[4];
        bb[0] = (byte) (value & 0xFF);
        bb[1] = (byte) ((value & 0xFF00) >> 8);
        bb[2] = (byte) ((value & 0xFF0000) >> 16);

        // The sign-extending shift is harmless, because the byte cast keeps only the low eight
        // bits.
        bb[3] = (byte) ((value & 0xFF000000) >> 24);
        return bb;
    }
}
