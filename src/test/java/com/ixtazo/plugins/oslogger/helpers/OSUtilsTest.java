/*
 * Checks OSUtils: its version text, numeric comparison of dotted versions, merging one JSON object
 * into another, and turning a JSONObject into a map.
 */
package com.ixtazo.plugins.oslogger.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class OSUtilsTest {

    @Test
    public void versionsMergeAndMap() throws Exception {
        assertEquals("13.9.2", OSUtils.getVersion());
        // Segments compare as numbers, so 10 beats 9, and a missing segment counts as 0.
        assertTrue(OSUtils.compareVersions("1.10", "1.9") > 0);
        assertTrue(OSUtils.compareVersions("1.9", "1.10") < 0);
        assertEquals(0, OSUtils.compareVersions("1.2", "1.2.0"));

        JsonObject target = JsonParser.parseString("{\"a\":1,\"b\":2}").getAsJsonObject();
        JsonObject merged = OSUtils.mergeInto(target, JsonParser.parseString("{\"b\":3,\"c\":4}").getAsJsonObject());
        assertEquals(JsonParser.parseString("{\"a\":1,\"b\":3,\"c\":4}"), merged);

        // Only the string and number entries come through; the nested object and the array are
        // left out.
        Map<String, Object> map = OSUtils.toMap(new JSONObject("{\"s\":\"x\",\"n\":1,\"o\":{\"k\":1},\"arr\":[1]}"));
        assertEquals(2, map.size());
        assertEquals("x", map.get("s"));
        assertEquals(1, map.get("n"));
    }
}
