package com.evrelin.util;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

/**
 * Base of the JSON-backed packets and entities. A bean's JSON keys are its accessor names without get/set
 * (getUserID -> "UserID"); toJSON also writes "Class", the simple class name, which TcpHelper and UdpHelper dispatch on.
 */
public abstract class JSONConvert {

    public void FromJson(String json) {
        try {
            toJavaBean(this, json);
        } catch (Exception e) {
            LogHelper.write("JSONConvert", "FromJson " + e.getMessage());
        }
    }

    public void FromJson(JSONObject json) {
        toJavaBean(this, json);
    }

    public String toJson() {
        return toJSON(this).toString();
    }

    public static void toJavaBean(Object bean, String json) {
        try {
            toJavaBean(bean, new JSONObject(json));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls set&lt;Key&gt; for each key of the object that the bean has a setter of a plain type for (a Date as yyyy-MM-dd HH:mm:ss text). */
    public static void toJavaBean(Object bean, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Method setter = findSetter(bean.getClass(), "set" + key);
            Object value = json.opt(key);
            if (setter == null || value == null || value == JSONObject.NULL) {
                continue;
            }
            try {
                setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
            } catch (Exception e) {
                LogHelper.write("JSONConvert", key + ": " + e.getMessage());
            }
        }
    }

    /** The bean's get/is accessors of plain types as a JSON object, with "Class" set to its simple name. */
    public static JSONObject toJSON(Object bean) {
        JSONObject json = new JSONObject();
        try {
            json.put("Class", bean.getClass().getSimpleName());
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                int skip = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (skip == 0 || name.length() == skip || m.getParameterTypes().length > 0
                        || Modifier.isStatic(m.getModifiers()) || !isPlain(m.getReturnType())
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                Object value = m.invoke(bean);
                json.put(name.substring(skip), value == null ? "" : value instanceof Date ? Util.DateFormat_yyyyMMddHHmmss.format(value) : value);
            }
        } catch (Exception e) {
            LogHelper.write("JSONConvert", "toJSON " + e.getMessage());
        }
        return json;
    }

    private static Method findSetter(Class<?> type, String name) {
        Method match = null;
        for (Method m : type.getMethods()) {
            if (m.getParameterTypes().length == 1 && isPlain(m.getParameterTypes()[0])) {
                if (m.getName().equals(name)) {
                    return m;
                }
                if (m.getName().equalsIgnoreCase(name)) {
                    match = m;
                }
            }
        }
        return match;
    }

    private static boolean isPlain(Class<?> t) {
        return t.isPrimitive() && t != void.class || t == String.class || Number.class.isAssignableFrom(t)
                || t == Boolean.class || t == Date.class;
    }

    private static Object convert(Object value, Class<?> t) throws ParseException {
        String s = value.toString();
        if (t == String.class) return s;
        if (t == int.class || t == Integer.class) return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(s);
        if (t == long.class || t == Long.class) return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        if (t == boolean.class || t == Boolean.class) return "true".equalsIgnoreCase(s) || "1".equals(s);
        if (t == short.class || t == Short.class) return Short.parseShort(s);
        if (t == byte.class || t == Byte.class) return Byte.parseByte(s);
        if (t == Date.class) return Util.DateFormat_yyyyMMddHHmmss.parse(s);
        return value;
    }
}
