package daltalix.core;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers to work with {@link JSONArray}
 */
public final class JsonArrayUtils {

    /**
     * Concat Arrays, into one single array
     *
     * @param jsonArrays arrays to concat
     * @return result array
     */
    public static JSONArray concat(JSONArray... jsonArrays) {
        JSONArray result = new JSONArray();
        // Elements keep their order: all of the first array, then all of the second, and so on.
        for (JSONArray jsonArray : jsonArrays) {
            // A null or failing array is logged and skipped, but elements already copied from it
            // stay.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.put(jsonArray.get(i));
                }
            } catch (JSONException e) {
                Log.d(e + " when concatenating json arrays: " + e.getMessage());
            } catch (Exception e) {
                Log.d(e + " when concatenating json arrays: " + e.getMessage());
            }
        }
        return result;
    }
}
