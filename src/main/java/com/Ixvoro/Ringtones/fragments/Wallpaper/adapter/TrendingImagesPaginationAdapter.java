/*
 * Feeds the wallpaper home RecyclerView from one list of ImagesResult entries, where each entry's
 * viewType picks its row layout. The list is replaced wholesale through addAll, and the caller
 * must notify. Category rows get a fresh horizontal CategoryMiniAdapter over categoryResults at
 * each bind. Filter rows show and change the filter stored in FavoritesStorage and then tell
 * onFilterChangeListener. Wallpaper rows load their image through Glide, and ad rows build and
 * load a banner once, when the holder is created. Storage and listeners are set after
 * construction; storage must be set before a filter row binds or is tapped, since both read it.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.CategoryResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.OnFilterChangeListener;
import com.Ixvoro.Ringtones.manager.WallpaperCallbackListener;
import com.bumptech.glide.Glide;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home list of the wallpaper tab. Rows are picked by view type: 5 categories, 2 filters,
 * 1 wallpaper, 4 ad. Clicks report the adapter position, so the listener maps it itself.
 */
public class TrendingImagesPaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes that match ImagesResult.viewType. Any other value, including 1, falls
     * through to the wallpaper layout.
     */
    private static final int CATEGORIES = 5;
    private static final int FILTER = 2;
    private static final int AD = 4;

    private final BaseActivity activity;
    private final WallpaperCallbackListener listener;
    /**
     * Held by reference, so getImagesResults returns this same list, not a copy.
     */
    private List<ImagesResult> imagesResults = new ArrayList<>();
    private List<CategoryResult> categoryResults = new ArrayList<>();
    private FavoritesStorage storage;
    private OnFilterChangeListener onFilterChangeListener;

    public TrendingImagesPaginationAdapter(BaseActivity activity, WallpaperCallbackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setStorageFavorites(FavoritesStorage storage) {
        this.storage = storage;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener onFilterChangeListener) {
        this.onFilterChangeListener = onFilterChangeListener;
    }

    /**
     * Only stores the list. It takes effect the next time a category row binds, because no notify
     * is sent here.
     */
    public void setCategoryResults(List<CategoryResult> categoryResults) {
        this.categoryResults = categoryResults;
    }

    /**
     * Replaces the list (callers hand in the whole list) without notifying.
     */
    public void addAll(List<ImagesResult> imagesResults) {
        this.imagesResults = imagesResults;
    }

    public List<ImagesResult> getImagesResults() {
        return imagesResults;
    }

    @Override
    public int getItemViewType(int position) {
        // Each entry supplies its own type, so a filter, category or ad row is placed by putting
        // an entry with that type into the list.
        return imagesResults.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return imagesResults.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The default branch covers type 1 and any unrecognised type.
        switch (viewType) {
            case CATEGORIES:
                return new CategoriesHolder(inflater.inflate(R.layout.item_categories_row, parent, false));
            case FILTER:
                return new FilterHolder(inflater.inflate(R.layout.item_filter, parent, false));
            case AD:
                return new AdHolder(inflater.inflate(R.layout.item_ad, parent, false));
            default:
                return new ImageHolder(inflater.inflate(R.layout.single_image, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, not view type. A new CategoryMiniAdapter is built over the
        // current categoryResults on every bind of the category row. AdHolder needs no binding
        // because its banner loaded in the constructor.
        if (holder instanceof CategoriesHolder) {
            ((CategoriesHolder) holder).recycle_view_categories_row
                    .setAdapter(new CategoryMiniAdapter(categoryResults, activity));
        } else if (holder instanceof FilterHolder) {
            ((FilterHolder) holder).showFilter(storage.getWallpaperFilter());
        } else if (holder instanceof ImageHolder) {
            ImageHolder imageHolder = (ImageHolder) holder;
            ImagesResult result = imagesResults.get(position);
            // Both branches set the badge's visibility, so a recycled holder never keeps a badge
            // from an earlier row. INVISIBLE keeps the badge's layout space, so rows do not shift.
            imageHolder.iv_premium.setVisibility(result.getPremium() ? View.VISIBLE : View.INVISIBLE);
            // centerCrop fills the view; the loading drawable shows until the image arrives.
            Glide.with(activity).load(Constant.image_url + result.getImage())
                    .placeholder(R.drawable.loading).centerCrop().into(imageHolder.wallpaperimage);
        }
    }

    private class CategoriesHolder extends RecyclerView.ViewHolder {

        private final RecyclerView recycle_view_categories_row;

        CategoriesHolder(@NonNull View itemView) {
            super(itemView);
            recycle_view_categories_row = itemView.findViewById(R.id.recycle_view_categories_row);
            // The layout manager is set once per holder, while the adapter on it is replaced at
            // each bind.
            recycle_view_categories_row.setLayoutManager(
                    new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    private class FilterHolder extends RecyclerView.ViewHolder {

        private final TextView text_view_filter_latest;
        private final TextView text_view_filter_popular;

        FilterHolder(@NonNull View itemView) {
            super(itemView);
            text_view_filter_latest = itemView.findViewById(R.id.text_view_filter_latest);
            text_view_filter_popular = itemView.findViewById(R.id.text_view_filter_popular);
            // Listeners are attached once per holder and read storage only when tapped.
            text_view_filter_latest.setOnClickListener(v -> select(FavoritesStorage.FILTER_LATEST));
            text_view_filter_popular.setOnClickListener(v -> select(FavoritesStorage.FILTER_POPULAR));
        }

        void showFilter(String filter) {
            // Exactly one label is selected when the filter equals one of the two constants. An
            // unknown or null filter selects neither.
            text_view_filter_latest.setSelected(FavoritesStorage.FILTER_LATEST.equals(filter));
            text_view_filter_popular.setSelected(FavoritesStorage.FILTER_POPULAR.equals(filter));
        }

        // Tapping the filter already chosen changes nothing and reloads nothing.
        private void select(String filter) {
            if (filter.equals(storage.getWallpaperFilter())) {
                return;
            }
            // Order matters: the filter is saved first, then the highlight is updated, then the
            // listener is called, so a listener that reloads reads the new filter from storage.
            storage.setWallpaperFilter(filter);
            showFilter(filter);
            if (onFilterChangeListener != null) {
                onFilterChangeListener.onFilterChange();
            }
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {

        private final ImageView wallpaperimage;
        private final ImageView iv_premium;

        ImageHolder(@NonNull View itemView) {
            super(itemView);
            wallpaperimage = itemView.findViewById(R.id.wallpaperimage);
            iv_premium = itemView.findViewById(R.id.iv_premium);
            wallpaperimage.setOnClickListener(v -> {
                // The position is read at click time, since the row may have moved since it was
                // bound. NO_POSITION occurs while the row is being removed or changes are pending,
                // and such clicks are dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onWallpaperClick(position);
                }
            });
        }
    }

    private class AdHolder extends RecyclerView.ViewHolder {

        AdHolder(@NonNull View itemView) {
            super(itemView);
            FrameLayout ad_container = itemView.findViewById(R.id.ad_container);
            // Each AdHolder owns a new AdView. Because RecyclerView reuses holders, the banner
            // loads once per holder rather than on each bind.
            AdView adView = new AdView(activity);
            // Fixed banner size of 320 by 50 density-independent pixels.
            adView.setAdSize(new AdSize(320, 50));
            adView.setAdUnitId(Constant.admob_banner_ad_id);
            AdRequest adRequest;
            // Non-personalized consent sends npa=1, as every other ad request in the app does.
            if (ConsentInformation.getInstance(activity).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            // The request is started before the view is attached to the container.
            adView.loadAd(adRequest);
            ad_container.addView(adView);
        }
    }
}
