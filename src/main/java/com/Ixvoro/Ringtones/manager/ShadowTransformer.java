package com.Ixvoro.Ringtones.manager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.CardAdapter;

/**
 * Lifts (and, with scaling on, enlarges) the card in front while the pager scrolls. A card's
 * weight is 1 when it is the current page and falls to 0 as it moves one page away.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float MAX_SCALE = 1.1f;

    private final ViewPager viewPager;
    private final CardAdapter cardAdapter;
    private boolean scalingEnabled = false;

    public ShadowTransformer(ViewPager viewPager, CardAdapter cardAdapter) {
        this.viewPager = viewPager;
        this.cardAdapter = cardAdapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
        CardView current = cardAdapter.getCardViewAt(viewPager.getCurrentItem());
        if (current != null) {
            current.setScaleX(enable ? MAX_SCALE : 1f);
            current.setScaleY(enable ? MAX_SCALE : 1f);
        }
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
    }

    /**
     * position is the page at the left edge and positionOffset how far it has moved out, so it
     * weighs 1 - positionOffset and the page after it positionOffset.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        applyWeight(position - 1, 0f);
        applyWeight(position, 1f - positionOffset);
        applyWeight(position + 1, positionOffset);
    }

    private void applyWeight(int position, float weight) {
        CardView cardView = cardAdapter.getCardViewAt(position);
        if (cardView == null) {
            return;
        }
        if (scalingEnabled) {
            float scale = 1f + (MAX_SCALE - 1f) * weight;
            cardView.setScaleX(scale);
            cardView.setScaleY(scale);
        }
        cardView.setCardElevation(cardAdapter.getBaseElevation()
                * (1 + (CardAdapter.MAX_ELEVATION_FACTOR - 1) * weight));
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
