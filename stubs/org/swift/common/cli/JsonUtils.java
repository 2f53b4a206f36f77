/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * JSON access helpers over json-simple, with only the members this project calls.
 */
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Null-safe reading of JSON members.
 */
public class JsonUtils {

    /**
     * @param json object, may be null
     * @param key member name
     * @return the member as text (nested JSON as JSON text), null when absent
     */
    public static String getString(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        if (value instanceof JSONAware) {
            return ((JSONAware) value).toJSONString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * @param json object, may be null
     * @param key member name
     * @return the member as text, null when absent
     */
    public static String getStringOrNull(JSONObject json, String key) {
        return getString(json, key);
    }

    /**
     * @param json object, may be null
     * @param key member name
     * @return the member as a number, 0 when absent or not a number
     */
    public static long getLong(JSONObject json, String key) {
        Long value = getLongOrNull(json, key);
        return value == null ? 0 : value;
    }

    /**
     * @param json object, may be null
     * @param key member name
     * @return the member as a number, null when absent or not a number
     */
    public static Long getLongOrNull(JSONObject json, String key) {
        String value = getString(json, key);
        return CliUtils.isNumeric(value) ? Long.valueOf(value) : null;
    }

    /**
     * @param json object, may be null
     * @param key member name
     * @return true when the member is true or "true"
     */
    public static boolean getBoolean(JSONObject json, String key) {
        return Boolean.parseBoolean(getString(json, key));
    }

    /**
     * @param text JSON text
     * @return the object, empty for null or text that is not an object
     */
    public static JSONObject getJson(String text) {
        JSONObject json = getJsonOrNull(text);
        return json == null ? new JSONObject() : json;
    }

    /**
     * @param text JSON text
     * @return the object, null for null or text that is not an object
     */
    public static JSONObject getJsonOrNull(String text) {
        Object value = parse(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * @param text JSON text
     * @return the array, empty for null or text that is not an array
     */
    public static JSONArray getJsonArray(String text) {
        JSONArray array = getJsonArrayOrNull(text);
        return array == null ? new JSONArray() : array;
    }

    /**
     * @param text JSON text
     * @return the array, null for null or text that is not an array
     */
    public static JSONArray getJsonArrayOrNull(String text) {
        Object value = parse(text);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private static Object parse(String text) {
        try {
            return text == null ? null : new JSONParser().parse(text);
        } catch (ParseException exception) {
            return null;
        }
    }
}
