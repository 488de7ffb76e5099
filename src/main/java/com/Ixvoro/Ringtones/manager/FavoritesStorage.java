/*
 * Keeps favourite ringtones, favourite maker ringtones and favourite wallpapers as JSON lists,
 * plus two filter strings, in the private "favorites_storage" preferences file. The two ringtone
 * lists reuse DownloadStorage's static load and store against this file. The wallpaper list has
 * its own Gson code because it holds ImagesResult items. Every write goes through apply, and
 * getPreferences hands out the file for change listeners.
 */
package com.Ixvoro.Ringtones.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite ringtones, maker ringtones and wallpapers as JSON lists, and the list filters chosen in
 * the filter rows. The ringtone HomeFragment and the maker HomeFragment listen under these keys.
 */
public class FavoritesStorage {

    private static final String FAVORITES = "favoritesList";
    private static final String MAKER_FAVORITES = "favorite_maker_ringtone_list";
    private static final String WALLPAPERS = "favoriteWallpaperList";
    private static final String RINGTONE_FILTER = "ringtone_filter";
    private static final String WALLPAPER_FILTER = "wallpaper_filter";
    /**
     * Default returned by both filter getters until a filter is set; FILTER_POPULAR is the other
     * named value.
     */
    public static final String FILTER_LATEST = "latest";
    public static final String FILTER_POPULAR = "popular";

    private final SharedPreferences preferences;

    public FavoritesStorage(Context context) {
        preferences = context.getSharedPreferences("favorites_storage", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public List<Ringtone> loadFavoriteRingtone() {
        return DownloadStorage.load(preferences, FAVORITES);
    }

    public void storeFavoriteRingtone(List<Ringtone> ringtones) {
        DownloadStorage.store(preferences, FAVORITES, ringtones);
    }

    public List<Ringtone> loadFavoriteMakerRingtone() {
        return DownloadStorage.load(preferences, MAKER_FAVORITES);
    }

    public void storeFavoriteMakerRingtone(List<Ringtone> ringtones) {
        DownloadStorage.store(preferences, MAKER_FAVORITES, ringtones);
    }

    /**
     * Null when nothing is stored yet.
     */
    public ArrayList<ImagesResult> loadFavoriteWallpaper() {
        String json = preferences.getString(WALLPAPERS, null);
        if (json == null) {
            return null;
        }
        // Parsed as in DownloadStorage.load, but the TypeToken keeps ImagesResult as the element
        // type.
        return new Gson().fromJson(json, new TypeToken<ArrayList<ImagesResult>>() {
        }.getType());
    }

    public void storeFavoriteWallpaper(ArrayList<ImagesResult> wallpapers) {
        // Gson writes a null list as the text null, which the load above reads back as null.
        preferences.edit().putString(WALLPAPERS, new Gson().toJson(wallpapers)).apply();
    }

    public String getRingtoneFilter() {
        return preferences.getString(RINGTONE_FILTER, FILTER_LATEST);
    }

    public void setRingtoneFilter(String filter) {
        // The string is stored as given; nothing here checks it against FILTER_LATEST or
        // FILTER_POPULAR, and setWallpaperFilter behaves the same way.
        preferences.edit().putString(RINGTONE_FILTER, filter).apply();
    }

    public String getWallpaperFilter() {
        return preferences.getString(WALLPAPER_FILTER, FILTER_LATEST);
    }

    public void setWallpaperFilter(String filter) {
        preferences.edit().putString(WALLPAPER_FILTER, filter).apply();
    }
}
