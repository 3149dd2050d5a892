/*
 * Static wrapper around one private SharedPreferences file for string, string-set and boolean
 * settings, plus a random per-install identifier stored under its own key. Every accessor first
 * calls InitsharedPreferences, which opens the file lazily and caches it in a shared static field.
 * Once it is cached, later Context arguments are ignored until resetConfig clears the cache.
 * Readers fall back to a default, and boolean-returning writers report false, when no preferences
 * are open or the call throws; exceptions are printed and passed to LogHelper.writeException.
 */
package com.evrelin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Set;
import java.util.UUID;

public class ConfigHelper {

    protected static SharedPreferences sharedPreferences;
    private static final String SharedPreferencesName = "evrelin.talckback.preferences";
    private static final String Config_Key_APPIMEI = "appimei";

    /**
     * 获取应用的IMEI，首次获取时生成并保存，之后返回已保存的值
     */
    synchronized public static String getAppIMEI(Context context) {
        // Synchronized so that two concurrent first calls cannot each generate and return a
        // different identifier. An empty stored value counts as missing, which triggers a new
        // random UUID.
        String appimei = GetConfigData(context, Config_Key_APPIMEI, "");
        if (TextUtils.isEmpty(appimei))
            appimei = generateAPPIMEI(context);
        return appimei;
    }

    /**
     * 生成app的IMEI
     */
    private static String generateAPPIMEI(Context context) {
        String appimei = UUID.randomUUID().toString();
        SaveConfigData(context, new String[]{Config_Key_APPIMEI}, new String[]{appimei});
        return appimei;
    }


    /**
     * 初始化配置对象
     */
    private static void InitsharedPreferences(Context context) {
        // Only the first non-null context opens the file. A null context before then leaves the
        // cache null, and callers take their fallback paths.
        if (context != null && sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        }
    }

    /**
     * 获取配置信息
     *
     * @param defValue 默认值
     */
    public static String GetConfigData(Context context, String key, String defValue) {
        String returnvalue = defValue;
        try {
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                returnvalue = sharedPreferences.getString(key, defValue);
            }
        } catch (Exception e) {
            returnvalue = defValue;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.GetConfigData Error", e);
        }
        return returnvalue;
    }

    /**
     * 获取配置信息
     */
    public static Set<String> GetConfigData(Context context, String key) {
        Set<String> returnvalue = null;
        try {
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                // Returns null both when the key is absent and on failure, so callers cannot tell
                // the two apart.
                returnvalue = sharedPreferences.getStringSet(key, null);
            }
        } catch (Exception e) {
            returnvalue = null;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.GetConfigData Error", e);
        }
        return returnvalue;
    }

    /**
     * 保存配置信息
     */
    public static boolean SaveConfigData(Context context, String[] keys, String[] values) {
        boolean returnvalue = false;
        try {
            // Values beyond keys.length are ignored. Two keys with three values write the first
            // two pairs, while three keys with two values write nothing.
            if (keys == null || values == null || keys.length > values.length) {
                return false;
            }
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (int i = 0; i < keys.length; i++) {
                    editor.putString(keys[i], values[i]);
                }
                // commit writes synchronously; the method reports true once commit returns,
                // whatever boolean commit itself gives.
                editor.commit();
                returnvalue = true;
            }
        } catch (Exception e) {
            returnvalue = false;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.SaveConfigData Error", e);
        }
        return returnvalue;
    }

    /**
     * 保存配置信息
     */
    public static boolean SaveConfigData(Context context, String key, Set<String> values) {
        boolean returnvalue = false;
        try {
            // Unlike deleteConfigData, this rejects an empty key as well as a null set.
            if (TextUtils.isEmpty(key) || values == null) {
                return false;
            }
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putStringSet(key, values);
                editor.commit();
                returnvalue = true;
            }
        } catch (Exception e) {
            returnvalue = false;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.SaveConfigData Error", e);
        }
        return returnvalue;
    }

    public static void resetConfig() {
        // The next accessor reopens the file from its own context argument.
        sharedPreferences = null;
    }

    /**
     * 删除配置信息
     */
    public static boolean deleteConfigData(Context context, String key) {
        boolean returnvalue = false;
        try {
            // Only a null key is rejected; an empty key is passed on to remove.
            if (key == null) {
                return returnvalue;
            }
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(key);
                editor.commit();
                returnvalue = true;
            }
        } catch (Exception e) {
            returnvalue = false;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.SaveConfigData Error", e);
        }
        return returnvalue;
    }

    /**
     * 保存布尔值
     */
    public static void setSpBool(Context context, String key, boolean value) {
        // Returns nothing, so a failed write shows only through the printed and logged exception.
        try {
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.GetConfigData Error", e);
        }
    }

    /**
     * 获取布尔值
     */
    public static boolean getSpBool(Context context, String key) {
        boolean returnvalue = false;
        try {
            InitsharedPreferences(context);
            if (sharedPreferences != null) {
                // A missing key reads as false, the same value returned on failure.
                returnvalue = sharedPreferences.getBoolean(key, false);
            }
        } catch (Exception e) {
            returnvalue = false;
            e.printStackTrace();
            LogHelper.writeException("ConfigHelper.GetConfigData Error", e);
        }
        return returnvalue;
    }

}
