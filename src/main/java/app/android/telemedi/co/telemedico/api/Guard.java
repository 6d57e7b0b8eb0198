/*
 * Replaces null with a default, giving an empty String, 0, false or a new empty JSONObject, and
 * parses integers with a fallback.
 */
package app.android.telemedi.co.telemedico.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Guard utility class.
 */

public class Guard {
    public static String g(String val) {
        return val != null ? val : "";
    }

    public static int g(Integer val) {
        return val != null ? val : 0;
    }

    public static boolean g(Boolean val) {
        return val != null ? val : false;
    }

    /**
     * Returns i when s is null or not a whole number, e.g. parse("12a", 5) gives 5; the failure is
     * logged at verbose level.
     */
    public static int parse(String s, int i) {
        int r = i;
        try {
            r = Integer.parseInt(s);
        }
        catch (NumberFormatException ex) {
            Log.v("Guard.parse(String s, int i)", g(ex.getLocalizedMessage()), ex);
        }
        return r;
    }

    public static int parseInt(String s) {
        return parse(s, 0);
    }

    public static JSONObject g(JSONObject j) { return j != null ? j : new JSONObject(); }

    public static boolean isNull(Object val) { return val == null; }
}
