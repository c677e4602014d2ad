// Stands in for com.telteria.video.base.util.ConvertToJsonUtil of the Telteria video base SDK (not served): a string map as a JSON object.
package com.telteria.video.base.util;

import java.util.Map;

import org.json.JSONObject;

public class ConvertToJsonUtil {
    /** A null map gives an empty object. */
    public static JSONObject convertToJson(Map<String, String> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
