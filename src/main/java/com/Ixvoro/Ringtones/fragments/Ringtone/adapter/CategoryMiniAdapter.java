/*
 * A compact variant of CategoryAdapter: it gets its list once, through a package-private
 * constructor, and binds each row directly in onBindViewHolder, with no download row. Each bind
 * sets the title font, the name and a Glide image, and attaches a click listener. On click the
 * listener reads the category at the bound position again and opens CategoryActivity with its id
 * and title. It uses the same ad-or-direct branch on BaseActivity as CategoryAdapter.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.adapter;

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
import com.Ixvoro.Ringtones.activities.CategoryActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.bumptech.glide.Glide;

import java.util.List;

public class CategoryMiniAdapter extends RecyclerView.Adapter<CategoryMiniAdapter.CategoryHolder> {

    /**
     * Held by reference and never changed here; any change the caller makes shows up only after it
     * notifies the adapter.
     */
    private final List<Category> categoryList;
    private final BaseActivity activity;

    /**
     * Package-private, so only code in this package can create the adapter.
     */
    CategoryMiniAdapter(List<Category> categoryList, BaseActivity activity) {
        this.categoryList = categoryList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_mini, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        // The font is read from the assets on every bind; a missing font file makes
        // createFromAsset throw.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "OpenSans-SemiBold.ttf");
        holder.text_view_item_category_title.setTypeface(typeface);

        holder.getTextView().setText(categoryList.get(position).getCategory_name());

        Glide.with(activity)
                .load(categoryList.get(position).getCat_image())
                .placeholder(R.drawable.placeholder)
                .into(holder.image_view_item_category_image);

        // The lambda captures position at bind time and reads categoryList when clicked; if the
        // list has shrunk so that this index no longer exists, get throws
        // IndexOutOfBoundsException, which the catch prints.
        holder.card_view_item_category.setOnClickListener(view -> {
            try {
                // The context here only supplies the package for the component; the launch still
                // goes through activity.startActivity or the stored intent.
                Intent intent = new Intent(activity.getApplicationContext(), CategoryActivity.class);
                intent.putExtra("id", categoryList.get(position).getCategory_id());
                intent.putExtra("title", categoryList.get(position).getCategory_name());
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

    /**
     * Holds the three views found once in the item_category_mini layout, so binding does not
     * search for them again.
     */
    static class CategoryHolder extends RecyclerView.ViewHolder {

        private final CardView card_view_item_category;
        private final TextView text_view_item_category_title;
        private final ImageView image_view_item_category_image;

        CategoryHolder(View itemView) {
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
