/*
 * Declares how a card pager exposes its cards, their count and base elevation.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import androidx.cardview.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    CardView getCardViewAt(int position);

    int getCount();

}
