/*
 * Binds one full-page layout per ImagesResult for a RecyclerView. Regular entries load their image
 * with Glide from Constant.image_url plus the file name, while type 4 entries show the
 * advertisement label instead. addCardItem swaps in the whole list and redraws every page. getItem
 * lets callers read the entry behind a page without risking an index error.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pages for WallpaperViewScreen's RecyclerView pager. Entries of view type 4 are ad
 * pages.
 */
public class WallpaperViewAdapter extends RecyclerView.Adapter<WallpaperViewAdapter.PageHolder> {

    private final Activity activity;
    /**
     * Holds whatever list addCardItem was given, by reference.
     */
    private List<ImagesResult> imagesResults = new ArrayList<>();

    public WallpaperViewAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the pages with the given list; callers always hand in the whole list.
     */
    public void addCardItem(List<ImagesResult> imagesResults) {
        this.imagesResults = imagesResults;
        notifyDataSetChanged();
    }

    /**
     * Null when position is outside the list.
     */
    public ImagesResult getItem(int position) {
        // For example, getItem(-1) or getItem(size) returns null, while getItem(0) on a non-empty
        // list returns the first entry.
        return position >= 0 && position < imagesResults.size() ? imagesResults.get(position) : null;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        ImagesResult result = imagesResults.get(position);
        boolean isAd = result.getViewType() == 4;
        // Both visibilities are set on every bind because holders are recycled; otherwise a holder
        // last used for an ad page would keep its image hidden.
        holder.image_view_wallpaper.setVisibility(isAd ? View.GONE : View.VISIBLE);
        holder.text_view_advertisement.setVisibility(isAd ? View.VISIBLE : View.GONE);
        // Ad pages make no image request.
        if (!isAd) {
            Glide.with(activity).load(Constant.image_url + result.getImage())
                    .placeholder(R.drawable.placeholder).into(holder.image_view_wallpaper);
        }
    }

    @Override
    public int getItemCount() {
        return imagesResults.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {

        private final ImageView image_view_wallpaper;
        private final TextView text_view_advertisement;

        PageHolder(@NonNull View itemView) {
            super(itemView);
            image_view_wallpaper = itemView.findViewById(R.id.image_view_wallpaper);
            text_view_advertisement = itemView.findViewById(R.id.text_view_advertisement);
        }
    }
}
