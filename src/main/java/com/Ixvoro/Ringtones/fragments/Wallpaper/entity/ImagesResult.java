/*
 * Holds one wallpaper record that Gson fills from the server's JSON by the SerializedName keys,
 * plus a locally set viewType that tells list rows apart. Expose takes effect only with a Gson
 * built to skip unmarked fields.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImagesResult {
    @Expose
    @SerializedName("id")
    private int id;

    /**
     * A file name on the server; callers prepend Constant.image_url.
     */
    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("image_name")
    private String image_name;

    @Expose
    @SerializedName("category_name")
    private String category_name;

    @Expose
    @SerializedName("download")
    private long download;

    /**
     * The false initializer stays when the key is absent, but an explicit JSON null replaces it,
     * so getPremium can return null.
     */
    @Expose
    @SerializedName("premium")
    private Boolean premium = false;

    /**
     * 1 is a wallpaper; the lists also hold rows of type 2 (filters), 4 (ads) and 5 (categories).
     */
    private int viewType = 1;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImage_name() {
        return image_name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public long getDownload() {
        return download;
    }

    public Boolean getPremium() {
        return premium;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Returns this, so a row can be built and typed in one expression.
     */
    public ImagesResult setViewType(int viewType) {
        this.viewType = viewType;
        return this;
    }
}
