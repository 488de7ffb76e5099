/*
 * Keeps two ringtone lists, downloads and maker-made, as JSON strings in the private
 * "download_storage" preferences file. Each load parses the whole list with Gson and each store
 * rewrites it whole. The static load and store are shared with FavoritesStorage, which runs them
 * against its own preferences. getPreferences hands out the file so callers can register change
 * listeners on it.
 */
package com.Ixvoro.Ringtones.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloaded and maker-made ringtones, each list stored as JSON. DownloadFragment and the maker
 * HomeFragment listen for changes under these exact keys.
 */
public class DownloadStorage {

    private static final String DOWNLOADS = "DownloadsListRintone";
    private static final String MAKER = "maker_ringtone_list";

    private final SharedPreferences preferences;

    public DownloadStorage(Context context) {
        preferences = context.getSharedPreferences("download_storage", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public List<Ringtone> loadRingtone() {
        return load(preferences, DOWNLOADS);
    }

    public void storeRingtone(List<Ringtone> ringtones) {
        store(preferences, DOWNLOADS, ringtones);
    }

    public List<Ringtone> loadMakerRingtone() {
        return load(preferences, MAKER);
    }

    public void storeMakerRingtone(List<Ringtone> ringtones) {
        store(preferences, MAKER, ringtones);
    }

    /**
     * Null when nothing is stored under key.
     */
    static List<Ringtone> load(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the generic ArrayList<Ringtone> type, so Gson
        // builds Ringtone objects rather than maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Ringtone>>() {
        }.getType());
    }

    static void store(SharedPreferences preferences, String key, List<Ringtone> ringtones) {
        // apply changes the in-memory value at once and writes the file in the background. A null
        // list is saved as the JSON text null, which load turns back into null.
        preferences.edit().putString(key, new Gson().toJson(ringtones)).apply();
    }
}
