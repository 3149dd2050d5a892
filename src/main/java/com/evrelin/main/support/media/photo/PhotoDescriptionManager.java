/*
 * Builds a two-field JSON object string from an address and a description, escaping both values so
 * the result stays valid JSON.
 */
package com.evrelin.main.support.media.photo;

import androidx.annotation.NonNull;

/**
 * 功能说明：拍照图片描述
 */
public class PhotoDescriptionManager {

    /**
     * String.format inserts the values as they are, so escaping is what keeps them valid: a value
     * such as say "hi" becomes say \"hi\" and its quote does not end the field early.
     */
    public static String buildDescription(@NonNull String address, @NonNull String description) {
        return String.format("{\"addr\":\"%s\",\"desc\":\"%s\"}", escape(address), escape(description));
    }

    /**
     * 转义JSON字符串中的反斜杠和双引号
     */
    private static String escape(String value) {
        // A null value is returned as null, and %s then writes the four letters null inside the
        // quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added in front of each quote would itself be doubled.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
