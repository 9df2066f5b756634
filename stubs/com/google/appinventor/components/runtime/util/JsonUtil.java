// Stand-in for App Inventor's runtime: JSON text to its value.
package com.google.appinventor.components.runtime.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {
    // A String, number, boolean, JSONObject or JSONArray; null for JSON null; "" for empty text.
    public static Object getObjectFromJson(String json) throws JSONException {
        if (json.isEmpty()) return "";
        // Arrays and objects stay JSON here. App Inventor turns them into lists.
        Object value = new JSONTokener(json).nextValue();
        return value == JSONObject.NULL ? null : value;
    }
}
