/*
 * Gson wrapper for the category list response: the "results" array becomes CategoryResult entries,
 * and the list is empty rather than null when the key is missing.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Categories {
    @Expose
    @SerializedName("results")
    private List<CategoryResult> results = new ArrayList<>();

    public List<CategoryResult> getResults() {
        return results;
    }
}
