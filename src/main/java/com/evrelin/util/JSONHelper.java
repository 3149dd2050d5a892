package com.evrelin.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers for beans that don't extend JSONConvert: a bean to a JSON object, and a flat JSON object to a map.
 */
public class JSONHelper {

    public static JSONObject toJSON(Object bean) {
        return JSONConvert.toJSON(bean);
    }

    /** A flat JSON object as a map; text that is no JSON object throws IllegalArgumentException. */
    public static Map<String, Object> toMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
