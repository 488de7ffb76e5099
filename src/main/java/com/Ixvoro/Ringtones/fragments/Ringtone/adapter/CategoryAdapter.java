/*
 * Shows category cards in a RecyclerView and opens CategoryActivity for the card that is tapped.
 * setCategoryList only swaps the list reference, so the caller must call notifyDataSetChanged
 * afterwards, as CategoriesFragment does. Each CategoryHolder binds a title set in the asset font,
 * an optional download count, a Glide image and a click listener. The click builds an intent
 * carrying the category id and title. It then either stores that intent on the BaseActivity and
 * shows the interstitial ad, or starts the activity directly with the enter and exit animations;
 * setCount is called on both paths.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.activities.CategoryActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.Ixvoro.Ringtones.manager.Constant;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setCategoryList is called.
     */
    private List<Category> categoryList = new ArrayList<>();
    private final BaseActivity activity;

    public CategoryAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the given list by reference and does not notify the RecyclerView; CategoriesFragment
     * passes its own new ArrayList, so its later clears do not reach this list.
     */
    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {

        holder.bindCategory(categoryList.get(position), activity);
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {

        private final CardView card_view_item_category;
        private final TextView text_view_item_category_title;
        private final ImageView image_view_item_category_image;
        private final TextView text_view_item_ringtone_downloads;
        private final LinearLayout download_layout;

        CategoryHolder(View itemView) {
            super(itemView);
            card_view_item_category = itemView.findViewById(R.id.card_view_item_category);
            text_view_item_category_title = itemView.findViewById(R.id.text_view_item_category_title);
            image_view_item_category_image = itemView.findViewById(R.id.image_view_item_category_image);
            text_view_item_ringtone_downloads = itemView.findViewById(R.id.text_view_item_ringtone_downloads);
            download_layout = itemView.findViewById(R.id.download_layout);
        }

        @SuppressLint("CheckResult")
        void bindCategory(Category category, BaseActivity activity) {
            // When either argument is null nothing is set, so a recycled holder keeps the text,
            // image and click listener of the row it showed before.
            if (category != null && activity != null) {
                // Typeface.createFromAsset throws a RuntimeException if the font file is not in
                // the app's assets.
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "OpenSans-SemiBold.ttf");
                text_view_item_category_title.setTypeface(typeface);

                // The download text must be a decimal integer: Long.parseLong throws
                // NumberFormatException on anything else. A null or empty value hides the
                // download row.
                if (category.getDownload() != null && !category.getDownload().isEmpty()) {
                    text_view_item_ringtone_downloads.setText(Constant.format(Long.parseLong(category.getDownload())));
                    download_layout.setVisibility(View.VISIBLE);
                } else {
                    download_layout.setVisibility(View.GONE);
                }

                getTextView().setText(category.getCategory_name());
                // Passing the activity to Glide ties the request to that activity's lifecycle; the
                // placeholder shows until the image has loaded.
                Glide.with(activity)
                        .load(category.getCat_image())
                        .placeholder(R.drawable.placeholder)
                        .into(image_view_item_category_image);

                // The listener captures this bound category and is replaced on every bind, so a
                // recycled card opens the category it currently shows.
                card_view_item_category.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(activity, CategoryActivity.class);
                        intent.putExtra("id", category.getCategory_id());
                        intent.putExtra("title", category.getCategory_name());

                        // On the ad path the intent is not started here; it is handed to the
                        // activity with setmIntent before the ad is shown.
                        if (activity.shouldShowInterstitialAd()) {
                            activity.setCount();
                            activity.setmIntent(intent);
                            activity.mInterstitialAd.show();
                        } else {
                            activity.setCount();
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                });

            }
        }

        /**
         * Used by bindCategory to set the category name on the title view.
         */
        TextView getTextView() {
            return text_view_item_category_title;
        }
    }
}
