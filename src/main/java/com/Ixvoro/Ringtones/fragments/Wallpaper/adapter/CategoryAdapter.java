/*
 * Shows wallpaper categories as cards in a RecyclerView; each holder binds one CategoryResult and,
 * on a tap, opens CatWiseWallpaperActivity for that category. The list is swapped in through
 * setCategoryList. The BaseActivity given at construction supplies fonts and image loading, and
 * runs the interstitial-ad check before navigation.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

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
import com.Ixvoro.Ringtones.activities.CatWiseWallpaperActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.CategoryResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

   /**
    * Starts empty so getItemCount is 0 before any list is set.
    */
   private List<CategoryResult> categoryList = new ArrayList<>();
   private final BaseActivity activity;


    public CategoryAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the reference without notifying; the RecyclerView shows the new list only after the
     * caller signals a data change.
     */
    public void setCategoryList(List<CategoryResult> categoryList) {
        this.categoryList = categoryList;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new CategoryHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        holder.bindCategory(categoryList.get(position),activity);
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


        CategoryHolder(@NonNull View itemView) {
            super(itemView);
            card_view_item_category = itemView.findViewById(R.id.card_view_item_category);
            text_view_item_category_title = itemView.findViewById(R.id.text_view_item_category_title);
            image_view_item_category_image = itemView.findViewById(R.id.image_view_item_category_image);
            text_view_item_ringtone_downloads = itemView.findViewById(R.id.text_view_item_ringtone_downloads);
            download_layout= itemView.findViewById(R.id.download_layout);

        }

        /**
         * Fills every view of the holder from one category and wires its click. A null category or
         * activity returns before touching the views, so a recycled holder then keeps its previous
         * row's content.
         */
        void bindCategory(CategoryResult category, final BaseActivity activity) {


            if (category == null || activity == null) {
                return;
            }

            // The typeface is read from assets again on every bind.
            Typeface typefaceBold = Typeface.createFromAsset(activity.getAssets(), "OpenSans-SemiBold.ttf");

            text_view_item_category_title.setTypeface(typefaceBold);

            // The download row shows only for a non-empty count string, which must be numeric: a
            // value such as "12k" makes Long.parseLong throw NumberFormatException, and nothing
            // here catches it.
            if (category.getDownload() != null && !category.getDownload().isEmpty()) {
                text_view_item_ringtone_downloads.setText(Constant.format(Long.parseLong(category.getDownload())));
                download_layout.setVisibility(View.VISIBLE);
            } else {
                download_layout.setVisibility(View.GONE);
            }
            getTextView().setText(category.getCategory_name());
            // The image URL is Constant.image_url with the category's image name appended; the
            // placeholder shows until Glide finishes.
            Glide.with(activity).load(Constant.image_url + category.getImage()).placeholder(R.drawable.placeholder).into(image_view_item_category_image);


            card_view_item_category.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(activity, CatWiseWallpaperActivity.class);
                    intent.putExtra("catname",category.getCategory_name());
                    // The id travels as a String extra, built by concatenation, alongside the
                    // category name.
                    intent.putExtra("cat_id","" + category.getId());
                    // Both branches call setCount. When the activity says an interstitial is due,
                    // the intent is handed to it through setmIntent and the ad is shown instead of
                    // starting the activity here.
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

        TextView getTextView() {
            return text_view_item_category_title;
        }

    }



}
