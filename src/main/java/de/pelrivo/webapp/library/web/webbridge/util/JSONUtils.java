package de.pelrivo.webapp.library.web.webbridge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts between the JSON bodies of the web bridge and maps. JSON numbers come back as Double,
 * objects as maps and arrays as lists.
 */
public class JSONUtils {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * A null or empty body gives an empty map; a body that isn't a JSON object throws.
     */
    public static Map<String, Object> JSONToMap(String json) {
        if (StringUtils.isBlank(json)) {
            return new HashMap<>();
        }
        Map<String, Object> map = GSON.fromJson(json, MAP_TYPE);
        if (map == null) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        return map;
    }

    /**
     * Nested maps and lists become JSON objects and arrays, enums their names; null gives "{}".
     */
    public static String mapToJSON(Map<String, ?> map) {
        if (map == null) {
            return "{}";
        }
        return GSON.toJson(map);
    }

    /**
     * The body of a stored document as JSON.
     */
    public static String docBodyMapToJSON(Map<String, ?> body) {
        return mapToJSON(body);
    }
}
