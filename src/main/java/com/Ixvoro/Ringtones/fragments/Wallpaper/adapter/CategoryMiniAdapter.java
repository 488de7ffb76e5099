/*
 * Compact variant of the category list: it inflates item_category_mini, shows only the name and
 * image, and binds directly in onBindViewHolder rather than in the holder. A tap opens
 * CatWiseWallpaperActivity for the tapped category, going through the activity's interstitial
 * check first.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.List;

public class CategoryMiniAdapter extends RecyclerView.Adapter<CategoryMiniAdapter.CategoryHolder> {

    /**
     * Fixed at construction with no setter, so the content changes only if the passed list itself
     * is changed.
     */
    private final List<CategoryResult> categoryList;
    private final BaseActivity activity;

    /**
     * Package-private, so only code in this package can build it; both arguments are used later
     * without a null check.
     */
    CategoryMiniAdapter(List<CategoryResult> categoryList, BaseActivity activity) {
        this.categoryList = categoryList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_mini, parent, false);
        return new CategoryHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, final int position) {
        // Unlike CategoryAdapter there is no null guard, so a null activity or list entry fails
        // here on bind.
        Typeface typefaceBold = Typeface.createFromAsset(activity.getAssets(), "OpenSans-SemiBold.ttf");

        holder.text_view_item_category_title.setTypeface(typefaceBold);

        holder.getTextView().setText(categoryList.get(position).getCategory_name());
        Glide.with(activity).load(Constant.image_url + categoryList.get(position).getImage()).placeholder(R.drawable.placeholder).into(holder.image_view_item_category_image);


        // The lambda reads the list at the position captured at bind time. If items move without a
        // rebind, it opens whatever entry now sits there; a shorter list raises
        // IndexOutOfBoundsException, which is caught and only printed.
        holder.card_view_item_category.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(activity, CatWiseWallpaperActivity.class);
                intent.putExtra("catname",categoryList.get(position).getCategory_name());
                intent.putExtra("cat_id","" + categoryList.get(position).getId());
                // Same flow as CategoryAdapter: count first, then either pass the intent to the
                // activity and show the ad, or start it directly with the enter and exit
                // animation.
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

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {

        private final CardView card_view_item_category;
        private final TextView text_view_item_category_title;
        private final ImageView image_view_item_category_image;


        CategoryHolder(@NonNull View itemView) {
            super(itemView);
            card_view_item_category = itemView.findViewById(R.id.card_view_item_category);
            text_view_item_category_title = itemView.findViewById(R.id.text_view_item_category_title);
            image_view_item_category_image = itemView.findViewById(R.id.image_view_item_category_image);
        }


        TextView getTextView() {
            return text_view_item_category_title;
        }

    }
}
