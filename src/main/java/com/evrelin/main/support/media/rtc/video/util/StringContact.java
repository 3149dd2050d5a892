/*
 * Joins any number of objects into one string, either back to back or each followed by a newline;
 * a null array gives an empty string.
 */
package com.evrelin.main.support.media.rtc.video.util;

public class StringContact {
    public static String contact(Object... strings) {
        if (strings == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object str : strings) {
            // A null element appends the text "null".
            sb.append(str);
        }

        return sb.toString();
    }

    public static String contactln(Object... objects) {
        if (objects == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            sb.append(obj);
            sb.append("\n");
        }

        return sb.toString();
    }
}
