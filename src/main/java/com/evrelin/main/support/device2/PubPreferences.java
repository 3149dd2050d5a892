/*
 * Reads and writes string, int and boolean values in a private SharedPreferences file named "pub".
 * Every call opens that file through the given context, and each put commits synchronously, so the
 * value is stored when the call returns. Exceptions are logged with LogHelper and swallowed: puts
 * then do nothing and gets return the caller's default.
 */
package com.evrelin.main.support.device2;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrelin.util.LogHelper;

public class PubPreferences {
        public static void putString(Context context, String key, String name) {
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, name);
                // commit blocks until the data is written; its boolean result is ignored.
                editor.commit();
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
            }
        }

        public static String getString(Context context, String key, String defValue) {
            String name = "";
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                // defValue is returned when the key is absent; a key stored with another type
                // throws ClassCastException, which lands in the catch and also yields defValue.
                name = sp.getString(key, defValue);
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
                name = defValue;
            }

            return name;
        }

        public static void putInt(Context context, String key, int name) {
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Writing a key replaces any value stored under it, whatever its type.
                editor.putInt(key, name);
                editor.commit();
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
            }
        }

        public static int getInt(Context context, String key, int defValue) {
            // The initial 1 is always overwritten, either by the stored value or by defValue.
            int name = 1;
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                name = sp.getInt(key, defValue);
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
                name = defValue;
            }

            return name;
        }

        public static void putBoolean(Context context, String key, boolean name) {
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(key, name);
                editor.commit();
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
            }
        }

        public static boolean getBoolean(Context context, String key, boolean defValue) {
            boolean name = false;
            try {
                SharedPreferences sp = context.getSharedPreferences("pub", Context.MODE_PRIVATE);
                name = sp.getBoolean(key, defValue);
            } catch (Exception e) {
                LogHelper.write("AccessCustomSP", e.toString());
                name = defValue;
            }

            return name;
        }
    }
