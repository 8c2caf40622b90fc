package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the one pending login in the app's preferences, so that it survives the process being
 * killed while the browser is open.
 */
final class AppAuthStore {
    private final SharedPreferences preferences;

    AppAuthStore(Context context) {
        preferences = context.getSharedPreferences("native-auth", Context.MODE_PRIVATE);
    }

    /**
     * Replaces any older pending login.
     */
    void save(JSONObject auth) {
        preferences.edit().putString("pending", auth.toString()).commit();
    }

    /**
     * The saved login with that state and origin, given back once; null when there is none.
     */
    JSONObject take(String state, String origin) throws Exception {
        String saved = preferences.getString("pending", null);
        JSONObject auth = saved == null ? null : new JSONObject(saved);
        if (auth == null || !auth.optString("state").equals(state) || !auth.optString("origin").equals(origin)) return null;
        clear();
        return auth;
    }

    void clear() {
        preferences.edit().remove("pending").commit();
    }
}
