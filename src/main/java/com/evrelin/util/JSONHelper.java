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

    public static Map<String, Object> toMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
