/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file named pub,
 * keyed by names the caller chooses. Each method opens the file through the Context it is given.
 * Each method also catches any exception and logs it through LogHelper, so callers never see a
 * failure: getters fall back to the default they pass, and setters do nothing.
 */
package com.evrelin.main.support.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrelin.util.LogHelper;

public class AccessCustomSP {

    private static final String TAG = "AccessCustomSP";
    private static final String SP_NAME = "pub";

    public static void saveStr(Context context, String name, String str) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(name, str);
            // commit writes synchronously on the calling thread and its boolean result is ignored,
            // so a failed write goes unreported.
            editor.commit();
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
        }
    }

    public static String getStr(Context context, String name, String def) {
        try {
            // Returns def both when the key is absent and when reading fails, for example with a
            // null context.
            return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(name, def);
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
            return def;
        }
    }

    public static void saveInt(Context context, String name, int value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putInt(name, value);
            editor.commit();
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
        }
    }

    public static int getInt(Context context, String name, int def) {
        try {
            // A key stored under another type makes getInt throw ClassCastException, which is
            // caught here and also yields def.
            return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(name, def);
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
            return def;
        }
    }

    public static void saveBool(Context context, String name, boolean bool) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putBoolean(name, bool);
            editor.commit();
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
        }
    }

    public static boolean getBool(Context context, String name, boolean def) {
        try {
            return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(name, def);
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
            return def;
        }
    }

    public static void deleteSp(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // Removes every key in the pub file, not only the ones this class wrote, because any
            // code that opens the file by that name shares it.
            sp.edit().clear().commit();
        } catch (Exception e) {
            LogHelper.write(TAG, e.toString());
        }
    }
}
