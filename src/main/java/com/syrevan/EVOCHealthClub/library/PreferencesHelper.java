/*
 * Keeps the automatic-login setting from the default shared preferences: the constructor loads it,
 * defaulting to true when never saved, the setter changes only the in-memory copy, and
 * savePreferences writes it back.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    SharedPreferences settings;
    int currentPlan;


    Boolean boolAutomaticLogin;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    /**
     * Only changes the cached value; nothing is stored until savePreferences runs.
     */
    public void setBoolAutomaticLogin(Boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    // Preferences
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";

    public PreferencesHelper(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);
    }

    public void savePreferences() {
        // Write the preferences the user has selected.
        SharedPreferences.Editor editor = settings.edit();
        // The Boolean is unboxed here, so a null passed to the setter throws NullPointerException.
        editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();

    }

}
