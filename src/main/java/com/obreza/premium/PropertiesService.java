/*
 * Reads and writes the saved e-mail, password and remember flag in one private preferences file,
 * through a static context shared by all calls. Every call opens the file again, and writes go out
 * asynchronously with apply.
 */
package com.obreza.premium;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The credentials kept after a login, and the remember-me choice. Persisted, since the VPN profile
 * gets the e-mail and password after a restart too.
 */
public class PropertiesService {
    private static final String PREF_NAME = "properties";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String IS_REMEMBER = "is_remember";

    /** Set by SessionManager, which is created before any of these calls. */
    static Context context;

    /**
     * Throws NullPointerException until a SessionManager has been built in this process, because
     * context is still null.
     */
    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getEMAIL() {
        // Gives an empty string rather than null when nothing was saved, so the result can go
        // straight into a text field.
        return prefs().getString(EMAIL, "");
    }

    public static String getPASSWORD() {
        return prefs().getString(PASSWORD, "");
    }

    public static boolean getISREMEBER() {
        return prefs().getBoolean(IS_REMEMBER, false);
    }

    public static void setEmail(String email) {
        prefs().edit().putString(EMAIL, email).apply();
    }

    public static void setPassword(String password) {
        prefs().edit().putString(PASSWORD, password).apply();
    }

    public static void setIsRemeber(boolean isRemember) {
        prefs().edit().putBoolean(IS_REMEMBER, isRemember).apply();
    }
}
