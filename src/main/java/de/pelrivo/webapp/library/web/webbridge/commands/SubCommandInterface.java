/*
 * Subclasses receive the two handlers through setHandler and build their answers with the static
 * helpers. Each helper returns a new mutable HashMap, so a caller can add keys, such as a download
 * id, to a success answer. Every error shares one shape, {"error": the code as text, "msg": text}.
 * The converters never throw: input that is null, of an unexpected type or unparsable gives null
 * or the caller's default.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;

import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every web bridge command: handleSubCommand answers one sub-command with a map that
 * goes back to the page as JSON. The helpers below build the common answers and convert the
 * page's values, which come as Double, String or Boolean.
 */
public abstract class SubCommandInterface {

    /** the player handler, which handles the player codes (1-22) */
    public Handler playerHandler;
    /** the general handler, which handles the app's general codes (100 and up) */
    public GeneralHandler generalHandler;

    public abstract Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params);

    /**
     * Commands that send messages dereference generalHandler, so it has to be set before such a
     * sub-command is handled.
     */
    public void setHandler(Handler playerHandler, GeneralHandler generalHandler) {
        this.playerHandler = playerHandler;
        this.generalHandler = generalHandler;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> response = new HashMap<>();
        // The code is stored as text, so the page sees "404" rather than 404.
        response.put("error", String.valueOf(code));
        response.put("msg", msg);
        return response;
    }

    public static Map<String, Object> getResponseNotFound(String subCommand) {
        // The sub-command is echoed as the page sent it, before any lowercasing.
        return error(404, "SUBCOMMAND NOT FOUND: " + subCommand);
    }

    public static Map<String, Object> getResponseSuccessful() {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        return response;
    }

    public static Map<String, Object> getResponseMissingParameter() {
        return error(400, "MISSING PARAMETER");
    }

    public static Map<String, Object> getResponseWrongParameterType() {
        return error(400, "WRONG PARAMETER TYPE");
    }

    public static Map<String, Object> getGenericErrorResponse() {
        return error(500, "ERROR");
    }

    public static Map<String, Object> getEmptyResponse() {
        return new HashMap<>();
    }

    /**
     * A whole number comes back without a fraction: 5.0 gives "5".
     */
    public static String convertToString(Object value) {
        if (value == null) {
            return null;
        }
        // NaN fails the equality and infinity is excluded, so they print as "NaN" and "Infinity";
        // 5.5 stays "5.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    public static String convertToString(Object value, String defaultValue) {
        // Only null takes the default; an empty string is returned as it is.
        return value == null ? defaultValue : convertToString(value);
    }

    public static Boolean convertToBoolean(Object value) {
        return convertToBoolean(value, false);
    }

    public static Boolean convertToBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true: 0.0 is false, while 2.0 and -1 are true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // After trimming, only "true" in any case or "1" count as true. "yes" or "0" give
            // false, not the default, which applies only to null and other types.
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return defaultValue;
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed first, so " 12 " parses to 12.0, while "abc" gives null and
                // so the caller's default.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Integer convertToInteger(Object value) {
        return convertToInteger(value, 0);
    }

    public static Integer convertToInteger(Object value, int defaultValue) {
        Double d = toDouble(value);
        // intValue truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2, and 3e10 gives
        // Integer.MAX_VALUE.
        return d == null ? defaultValue : d.intValue();
    }

    public static Long convertToLong(Object value) {
        return convertToLong(value, 0L);
    }

    public static Long convertToLong(Object value, long defaultValue) {
        Double d = toDouble(value);
        // longValue truncates the same way, so a skip of 10.7 becomes 10.
        return d == null ? defaultValue : d.longValue();
    }

    public static Float convertToFloat(Object value) {
        return convertToFloat(value, 0f);
    }

    public static Float convertToFloat(Object value, float defaultValue) {
        Double d = toDouble(value);
        return d == null ? defaultValue : d.floatValue();
    }

    public static Double convertToDouble(Object value) {
        return convertToDouble(value, 0d);
    }

    public static Double convertToDouble(Object value, double defaultValue) {
        Double d = toDouble(value);
        return d == null ? defaultValue : d;
    }
}
