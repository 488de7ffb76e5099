/*
 * Supplies pages to a ViewPager. Each page is inflated fresh in instantiateItem and shows either
 * an image that Glide loads from Constant.image_url plus the entry's file name or, for view type
 * 4, an advertisement label; destroyItem removes it again. addCardItem swaps in the entry list and
 * a parallel CardView list together. instantiateItem fills a page's slot in that second list and
 * destroyItem clears it, so getCardViewAt returns a card only while its page is live. The first
 * card inflated fixes mBaseElevation, which then sets every card's maximum elevation.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Card pages for WallpaperViewActivity's ViewPager. mViews holds the CardView of each
 * instantiated page (null otherwise) so ShadowTransformer can scale and lift them.
 */
public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

    /**
     * Public, and getCount reads its size, so this list alone decides how many pages exist.
     */
    public List<ImagesResult> mData = new ArrayList<>();
    private List<CardView> mViews = new ArrayList<>();
    private final Context context;
    /**
     * Zero until the first page is instantiated, then the elevation the card layout declares.
     */
    private float mBaseElevation;

    public CardPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces both lists; cardViews must be as long as items (ImagesPaginationAdapter passes
     * nulls).
     */
    public void addCardItem(List<ImagesResult> items, List<CardView> cardViews) {
        // Both lists are stored as handed in, not copied. If cardViews is shorter than items,
        // positions past its end simply have no tracked CardView.
        mData = items;
        mViews = cardViews;
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Out-of-range positions give null instead of throwing; for example, position 5 with a
        // 3-entry list returns null.
        return position >= 0 && position < mViews.size() ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so an identity
        // check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_wallpaper_card, container, false);
        container.addView(view);
        CardView cardView = view.findViewById(R.id.card_view_wallpaper);
        ImageView image_view_wallpaper = view.findViewById(R.id.image_view_wallpaper);
        TextView text_view_advertisement = view.findViewById(R.id.text_view_advertisement);

        ImagesResult result = mData.get(position);
        // Ad entries hide the image and show the label, and no image request is made for them.
        if (result.getViewType() == 4) {
            image_view_wallpaper.setVisibility(View.GONE);
            text_view_advertisement.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context).load(Constant.image_url + result.getImage())
                    .placeholder(R.drawable.placeholder).into(image_view_wallpaper);
        }

        // Zero means "not read yet", so the layout's elevation is captured from the first card and
        // reused for later ones.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        // Lays the card out for elevations up to the base value times MAX_ELEVATION_FACTOR,
        // leaving room for a transformer to raise it later.
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        // Guards against a cardViews list shorter than mData, where the slot cannot be set.
        if (position < mViews.size()) {
            mViews.set(position, cardView);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The slot is nulled after removal so getCardViewAt stops returning a card that is no
        // longer attached.
        container.removeView((View) object);
        if (position < mViews.size()) {
            mViews.set(position, null);
        }
    }
}
