/*
 * Keeps push tokens in a private SharedPreferences file named push_tokens, one entry per key,
 * written and read through a fresh wrapper on each get() call.
 */
package app.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push tokens by key, each stored as {"token", "state"} JSON.
 */
public class PushTokenStore {
    private final SharedPreferences preferences;

    private PushTokenStore(Context context) {
        preferences = context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE);
    }

    public static PushTokenStore get(Context context) {
        return new PushTokenStore(context);
    }

    /**
     * Returns the whole stored string, which saveToken writes as the JSON object's text, or null
     * when the key has no entry.
     */
    public String getToken(String key) {
        return preferences.getString(key, null);
    }

    public void saveToken(String key, String token, String state) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("token", token);
        value.put("state", state);
        preferences.edit().putString(key, value.toString()).apply();
    }
}
