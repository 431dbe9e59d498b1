/*
 * Holds the API base URLs that requests walk through when one fails, and the e-mail check that
 * forms run before sending anything.
 */
package com.obreza.premium;

import android.util.Patterns;

public class Constant {
    // The API's base URLs; the app walks them from the last one down until one answers.
    // They point at the API stand-in of stubs/ on this machine.
    public static final String[] API_ENDPOINT_MULTIPLE = {
            "http://localhost:18461/",
            "http://localhost:18462/",
            "http://localhost:18463/",
            "http://localhost:18464/"
    };

    /**
     * A null address is rejected before the pattern is applied; for example "a.b@" fails the
     * pattern.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
