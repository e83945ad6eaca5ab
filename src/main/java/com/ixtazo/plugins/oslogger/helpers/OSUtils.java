package com.ixtazo.plugins.oslogger.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSUtils {

    private static final String VERSION = "13.9.2";

    /**
     * Retrieves the logger plugin version
     *
     * @return Version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Compares two semantic versions provided as a string
     *
     * @param v1 Version 1
     * @param v2 Version 2
     * @return Less than 0 if v1 < v2; 0 if v1 == v2; Greater than 0 if v1 > v2
     */
    public static int compareVersions(String v1, String v2) {
        // split takes a regex, so the dot is bracketed to match it literally.
        String[] vals1 = v1.split("[.]");
        String[] vals2 = v2.split("[.]");

        // Missing components count as 0
        int result = 0;
        for (int i = 0; i < Math.max(vals1.length, vals2.length); i++) {
            // Components compare as integers: "1.10" is greater than "1.9", and "1.2" equals
            // "1.2.0". A non-numeric component throws NumberFormatException.
            Integer value1 = (i < vals1.length) ? Integer.parseInt(vals1[i]) : 0;
            Integer value2 = (i < vals2.length) ? Integer.parseInt(vals2[i]) : 0;
            int comparison = value1.compareTo(value2);
            if (comparison != 0) {
                result = comparison;
                break;
            }
        }

        return result;
    }

    /**
     * Changes jsonObject in place and returns it; keys present in both take the value from
     * toMerge.
     */
    public static JsonObject mergeInto(JsonObject jsonObject, JsonObject toMerge) {
        for (Map.Entry<String, JsonElement> entry : toMerge.entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Converts given JSON object to a map containing all the key/value pairs.
     * If there's a key whose value is another JSON object or JSON array is ignored.
     *
     * @param json The JSON object to flatten and convert as a map
     * @return The map of flatten JSONObject
     * @throws JSONException in case the JSON object is not correctly parsed
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>(json.length());

        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            // JSONObject.NULL is neither type, so JSON nulls are kept in the map.
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                map.put(key, value);
            }
        }

        return map;
    }
}
