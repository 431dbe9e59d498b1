/*
 * Keeps the logged-in flag and a token, and the flag decides which screen opens first. Building an
 * instance is also what makes PropertiesService usable.
 */
package com.obreza.premium;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        // PropertiesService's calls take no Context: it keeps the application's from here.
        PropertiesService.context = context.getApplicationContext();
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        // Stays false until setLogin(true) is stored, so a fresh install starts logged out.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void setToken(String token) {
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        pref.edit().putString(KEY_TOKEN, token).apply();
    }
}
