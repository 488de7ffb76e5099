/*
 * Stores and reads string values by key in the private "ringtones_pref" preferences file. Writes
 * use apply, so the file is saved in the background.
 */
package com.Ixvoro.Ringtones.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences("ringtones_pref", Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    /**
     * An unset key reads as "".
     */
    public String getString(String key) {
        return pref.getString(key, "");
    }
}
