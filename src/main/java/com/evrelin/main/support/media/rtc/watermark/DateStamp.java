/*
 * Renders the current date and time as a row of 16-byte character cells drawn into a frame buffer.
 * render picks a cell size from the frame dimensions and calls getDate. getDate builds one
 * 304-byte string: year, separator, month, separator, day, separator, hour, space, minute, space,
 * second. It then hands that string to GlyphPainter or to BitmapRenderer, depending on the flag.
 * Each field getter keeps its last formatted text and its cell bytes in static fields, and
 * rebuilds the cells only when that text changes, so every call shares these caches.
 */
package com.evrelin.main.support.media.rtc.watermark;

import com.evrelin.main.support.media.rtc.watermark.font.BitmapRenderer;
import com.evrelin.main.support.media.rtc.watermark.font.DigitFont;
import com.evrelin.main.support.media.rtc.overlay.font.glyph.GlyphPainter;
import com.evrelin.main.support.media.rtc.overlay.font.glyph.GlyphTable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is responsible for rendering the date (year,month,day,hour,minute,second) on the src.
 */
public class DateStamp {
    /**
     * Both values go to BitmapRenderer.renderGlyph as its x and y parameters, so there they set
     * where the first cell's top-left pixel lands. The drawGlyph flag both chooses the renderer
     * and decides which digit cells getDate builds.
     */
    public static void render(byte[] buf, int width, int height, boolean drawGlyph, boolean doubled, byte dateByte) {
        int charWidth, charHeight;
        // A 320-pixel side in either direction counts as a small frame. For example, 320x240 gets
        // 8 and 640x480 gets 24.
        if (width == 320 || height == 320) {//small image
            charWidth = 8;
            charHeight = 8;
        } else {
            charWidth = 24;
            charHeight = 24;
        }
        // The same flag picks GlyphTable cells when true and DigitFont cells when false.
        byte[] date = getDate(drawGlyph);
        if (drawGlyph) {
            GlyphPainter.drawGlyph(buf, date, charWidth, charHeight, width, height, doubled);
        } else {
            BitmapRenderer.renderGlyph(buf, date, charWidth, charHeight, width, height, doubled);
        }
    }

    private static byte[] getDate(boolean alphaBit) {
        // One Date instance feeds every field, so all six parts come from the same instant.
        Date now = new Date();

        byte[] year = getYear(now, alphaBit);
        byte[] month = getMonth(now, alphaBit);
        byte[] day = getDay(now, alphaBit);
        byte[] hour = getHour(now, alphaBit);
        byte[] minute = getMinute(now, alphaBit);
        byte[] second = getSecond(now, alphaBit);
        // In glyph mode the three separator fields are overwritten with GlyphTable cells. The
        // assignment sticks, so later bitmap-mode calls also use these cells instead of the
        // initial blank ones.
        if (alphaBit) {
            DateStamp.dashes = GlyphTable.getCrosshair();
            DateStamp.dot = GlyphTable.getBlankGlyph();
            DateStamp.space = GlyphTable.getEmptyBitmap();
        }

        // Year 4 cells, plus month, day, hour, minute and second at 2 cells each, plus 5
        // separators gives 19 cells. 19 x 16 = 304 bytes.
        int arrayLength = 16 * 19;//16 bytes per char, 19 full chars
        byte[] bigString = new byte[arrayLength];
        int position = 0;
        System.arraycopy(year, 0, bigString, position, year.length);
        position += year.length;
        System.arraycopy(dashes, 0, bigString, position, dashes.length);
        position += dashes.length;

        System.arraycopy(month, 0, bigString, position, month.length);
        position += month.length;
        System.arraycopy(dashes, 0, bigString, position, dashes.length);
        position += dashes.length;

        System.arraycopy(day, 0, bigString, position, day.length);
        position += day.length;
        System.arraycopy(dot, 0, bigString, position, dot.length);
        position += dot.length;

        System.arraycopy(hour, 0, bigString, position, hour.length);
        position += hour.length;
        System.arraycopy(space, 0, bigString, position, space.length);
        position += space.length;

        System.arraycopy(minute, 0, bigString, position, minute.length);
        position += minute.length;
        System.arraycopy(space, 0, bigString, position, space.length);
        position += space.length;

        // The second's cells end at offset 288 + 16 = 304, filling the array exactly. The layout
        // assumes every separator is 16 bytes; a longer one shifts later fields and can push a
        // copy past 304, which throws IndexOutOfBoundsException.
        System.arraycopy(second, 0, bigString, position, second.length);
        return bigString;
    }

    /**
     * The formatted four-digit year is split into single characters. Each character is parsed to a
     * digit and mapped to a 16-byte cell, then placed at offsets 0, 16, 32 and 48 of a 64-byte
     * array. This work runs only when the year text differs from the last one seen; otherwise the
     * cached array is returned.
     */
    private static byte[] getYear(Date d, boolean alphaFlags) {
        String year = yearfmt.format(d);
        boolean pass = !year.equals(lastYear);
        if (pass) {
            lastYear = year;
        }
        if (pass) {
            DateStamp.year = Integer.valueOf(year);
            // A fresh array is allocated on each change, so an array returned by an earlier call
            // keeps its old contents.
            DateStamp.yearbytes = new byte[16 * 4];
            // Any year text that is not exactly four characters leaves the new array all zeros.
            if (year.length() == 4) {
                String nums = year.substring(0, 1);
                String numh = year.substring(1, 2);
                String numt = year.substring(2, 3);
                String nume = year.substring(3, 4);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                int onumt = Integer.valueOf(numt);
                int onume = Integer.valueOf(nume);

                byte[] s, h, t, e;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                    t = GlyphTable.getGlyph(onumt);
                    e = GlyphTable.getGlyph(onume);

                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                    t = DigitFont.glyphFor(onumt);
                    e = DigitFont.glyphFor(onume);
                }
                // A digit cell longer than 16 bytes would run into the next cell, and at the last
                // offset the copy would throw.
                System.arraycopy(s, 0, yearbytes, 0, s.length);
                System.arraycopy(h, 0, yearbytes, 16, h.length);
                System.arraycopy(t, 0, yearbytes, 32, t.length);
                System.arraycopy(e, 0, yearbytes, 48, e.length);
            }
        }
        return yearbytes;
    }

    /**
     * "MM" always yields two digits, so for example "07" maps to cells for 0 and 7 at offsets 0
     * and 16 of a 32-byte array.
     */
    private static byte[] getMonth(Date d, boolean alphaFlags) {
        String month = monthfmt.format(d);
        boolean pass = !month.equals(lastMonth);
        if (pass) {
            lastMonth = month;
        }
        if (pass) {
            DateStamp.month = Integer.valueOf(month);
            DateStamp.monthbytes = new byte[16 * 2];
            if (month.length() == 2) {
                String nums = month.substring(0, 1);
                String numh = month.substring(1, 2);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                byte[] s, h;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                }
                System.arraycopy(s, 0, monthbytes, 0, s.length);
                System.arraycopy(h, 0, monthbytes, 16, h.length);
            }
        }
        return monthbytes;
    }


    /**
     * Same scheme as the month, using the two-digit day of month.
     */
    private static byte[] getDay(Date d, boolean alphaFlags) {
        String day = dayfmt.format(d);
        boolean pass = !day.equals(lastDay);
        if (pass) {
            lastDay = day;
        }
        if (pass) {
            DateStamp.day = Integer.valueOf(day);
            dayBits = new byte[16 * 2];
            if (day.length() == 2) {
                String nums = day.substring(0, 1);
                String numh = day.substring(1, 2);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                byte[] s, h;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                }
                System.arraycopy(s, 0, dayBits, 0, s.length);
                System.arraycopy(h, 0, dayBits, 16, h.length);
            }
        }
        return dayBits;
    }


    /**
     * Unlike year, month and day, the hour cache is allocated once and then overwritten in place.
     * An array returned earlier therefore changes when the hour changes. getDate is unaffected
     * because it copies the bytes out immediately.
     */
    private static byte[] getHour(Date d, boolean alphaFlags) {
        String hour = hourfmt.format(d);
        boolean pass = !hour.equals(lastHour);
        if (pass) {
            lastHour = hour;
        }
        if (pass) {
            DateStamp.hour = Integer.valueOf(hour);
            // The null check allocates only on the first change; later changes reuse the same 32
            // bytes.
            if (hourBits == null) {
                hourBits = new byte[16 * 2];
            }
            if (hour.length() == 2) {
                String nums = hour.substring(0, 1);
                String numh = hour.substring(1, 2);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                byte[] s, h;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                }
                System.arraycopy(s, 0, hourBits, 0, s.length);
                System.arraycopy(h, 0, hourBits, 16, h.length);
            }
        }
        return hourBits;
    }


    /**
     * Same in-place scheme as the hour, using minutes 00 to 59.
     */
    private static byte[] getMinute(Date d, boolean alphaFlags) {
        String minute = minutefmt.format(d);
        boolean pass = !minute.equals(lastMinute);
        if (pass) {
            lastMinute = minute;
        }
        if (pass) {
            DateStamp.minute = Integer.valueOf(minute);
            if (minuteBits == null) {
                minuteBits = new byte[16 * 2];
            }
            if (minute.length() == 2) {
                String nums = minute.substring(0, 1);
                String numh = minute.substring(1, 2);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                byte[] s, h;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                }
                System.arraycopy(s, 0, minuteBits, 0, s.length);
                System.arraycopy(h, 0, minuteBits, 16, h.length);
            }
        }
        return minuteBits;
    }

    /**
     * Same in-place scheme as the hour, using seconds 00 to 59.
     */
    private static byte[] getSecond(Date d, boolean alphaFlags) {
        String second = secondfmt.format(d);
        boolean pass = !second.equals(lastSecond);
        if (pass) {
            lastSecond = second;
        }
        if (pass) {
            DateStamp.second = Integer.valueOf(second);
            if (secondBits == null) {
                secondBits = new byte[16 * 2];
            }
            if (second.length() == 2) {
                String nums = second.substring(0, 1);
                String numh = second.substring(1, 2);
                int onums = Integer.valueOf(nums);
                int onumh = Integer.valueOf(numh);
                byte[] s, h;
                if (alphaFlags) {
                    s = GlyphTable.getGlyph(onums);
                    h = GlyphTable.getGlyph(onumh);
                } else {
                    s = DigitFont.glyphFor(onums);
                    h = DigitFont.glyphFor(onumh);
                }
                System.arraycopy(s, 0, secondBits, 0, s.length);
                System.arraycopy(h, 0, secondBits, 16, h.length);
            }
        }
        return secondBits;
    }

    /**
     * Locale.US keeps the digits ASCII, so Integer.valueOf can parse each single character.
     * Formatting uses the default time zone.
     */
    private static final SimpleDateFormat yearfmt = new SimpleDateFormat("yyyy", Locale.US);
    private static byte[] yearbytes;
    private static int year = -1;

    private static final SimpleDateFormat monthfmt = new SimpleDateFormat("MM", Locale.US);
    private static byte[] monthbytes;
    private static int month = -1;

    private static final SimpleDateFormat dayfmt = new SimpleDateFormat("dd", Locale.US);
    private static byte[] dayBits;
    private static int day = -1;

    private static final SimpleDateFormat hourfmt = new SimpleDateFormat("HH", Locale.US);
    private static byte[] hourBits;
    private static int hour = -1;

    private static final SimpleDateFormat minutefmt = new SimpleDateFormat("mm", Locale.US);
    private static byte[] minuteBits;
    private static int minute = -1;

    private static final SimpleDateFormat secondfmt = new SimpleDateFormat("ss", Locale.US);
    private static byte[] secondBits;
    private static int second = -1;

    /**
     * Last formatted text for each field. A getter rebuilds its cells only when new text differs
     * from this value.
     */
    private static String lastYear = "";
    private static String lastMonth = "";
    private static String lastDay = "";
    private static String lastHour = "";
    private static String lastMinute = "";
    private static String lastSecond = "";

    private static int dashBits = -1;
    private static int dotBits = -1;

    // One blank cell each until glyph mode sets them, so bitmap mode keeps the 19-cell layout.
    private static byte[] space = new byte[16];
    private static byte[] dashes = new byte[16];
    private static byte[] dot = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

}
