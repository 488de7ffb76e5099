/*
 * Holds one ringtone for Gson and for the screens that list and play it. Fields marked with Expose
 * and SerializedName map to the given JSON keys, including the capitalised "Download" key. The
 * fields without those annotations (playing, preparing, viewType and local) carry client-side
 * state. getRingtone and getLocal return an empty string instead of null, so callers can use the
 * value without checking for null.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Ringtone {
    @Expose
    @SerializedName("category_id")
    private String category_id;

    @Expose
    @SerializedName("ringtone")
    private String ringtone;

    @Expose
    @SerializedName("ringtone_name")
    private String ringtone_name;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Gson builds the object through the public no-argument constructor, so this default of false
     * stays when the JSON has no "premium" key.
     */
    @Expose
    @SerializedName("premium")
    private Boolean premium = false;

    @Expose
    @SerializedName("category_img")
    private String category_image;

    @Expose
    @SerializedName("Download")
    private String download;

    /**
     * A primitive, so it stays 0 when the key is absent.
     */
    @Expose
    @SerializedName("id")
    private int id;

    public String getCategory_image() {
        return category_image;
    }

    public void setCategory_image(String category_image) {
        this.category_image = category_image;
    }


    public Boolean getPremium() {
        return premium;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    /**
     * Runtime playback flags; DownloadFragment resets both to false whenever it reloads the list.
     */
    private Boolean playing = false;
    private Boolean preparing = false;
    /**
     * Defaults to 1; setViewType returns this so a call can be chained right after construction.
     */
    private int viewType = 1;

    /**
     * The path of the downloaded file; DownloadFragment checks it with new
     * File(getLocal()).exists() to decide whether to keep the entry.
     */
    private String local;

    public Ringtone() {
    }

    /**
     * Leaves id at 0 and category_image, download and local null.
     */
    public Ringtone(String category_id, String ringtone, String ringtone_name, String status, Boolean premium) {
        this.category_id = category_id;
        this.ringtone = ringtone;
        this.ringtone_name = ringtone_name;
        this.status = status;
        this.premium = premium;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getRingtone() {
        if (ringtone == null)
            return "";

        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getRingtone_name() {
        return ringtone_name;
    }

    public void setRingtone_name(String ringtone_name) {
        this.ringtone_name = ringtone_name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPlaying(Boolean playing) {
        this.playing = playing;
    }

    public void setPreparing(Boolean preparing) {
        this.preparing = preparing;
    }

    public Ringtone setViewType(int viewType) {
        this.viewType = viewType;
        return this;
    }

    public Boolean getPlaying() {
        return playing;
    }

    public Boolean getPreparing() {
        return preparing;
    }

    public int getViewType() {
        return viewType;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getLocal() {
        return local == null ? "" : local;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
