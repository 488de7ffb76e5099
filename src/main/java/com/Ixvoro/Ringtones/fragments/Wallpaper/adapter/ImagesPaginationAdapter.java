/*
 * Feeds a wallpaper grid from movieResults and, through addAll, fills a shared CardPagerAdapter
 * with the same images plus an extra view-type-4 entry before every fifth one. A tap on a
 * thumbnail turns its grid position into the matching index in that padded pager list. It then
 * opens WallpaperViewActivity with that index and the adapter's type. The mapping lines up only
 * while both lists come from the same addAll call.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.WallpaperViewActivity;
import com.Ixvoro.Ringtones.manager.Constant;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ImagesPaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * addAll sets this to the caller's list itself, not a copy.
     */
    public List<ImagesResult> movieResults;


    private static final int ITEM = 0;
    private static final int LOADING = 1;

    private final Context context;


    private final int type;


    /**
     * Only clear writes this, resetting it to false; while true, getItemViewType reports the last
     * position as LOADING.
     */
    private boolean isLoadingAdded = false;
    /**
     * Static: each constructor call replaces it, so every instance and every click handler works
     * with the pager built by the latest construction.
     */
    public static CardPagerAdapter mCardAdapter1;

    public ImagesPaginationAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
        movieResults = new ArrayList<>();
        mCardAdapter1 = new CardPagerAdapter(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both view types get the same single_image holder, which onBindViewHolder relies on when
        // it casts every holder to MovieVH.
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            default:
                viewHolder = getViewHolder(parent, inflater);
                break;
        }
        return viewHolder;
    }

    @NonNull
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.single_image, parent, false);
        viewHolder = new MovieVH(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ImagesResult result = movieResults.get(position);
        final MovieVH mMovieVH = (MovieVH) holder;
        // INVISIBLE rather than GONE keeps the badge's space in the layout either way.
        mMovieVH.image_premium.setVisibility(result.getPremium() ? View.VISIBLE : View.INVISIBLE);
        // Images are requested at 130x230, with a 30% thumbnail first and all variants cached on
        // disk.
        Glide.with(context).load(Constant.image_url + result.getImage()).
                placeholder(R.drawable.loading).thumbnail(0.3f).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(130, 230).into(mMovieVH.wallpaperimage);
        mMovieVH.wallpaperimage.setOnClickListener(view -> {
            int newpos = position;
            // Nothing opens until the pager holds data. A first grid entry of view type 5 shifts
            // every position down by one, then each padding entry before the image is added: grid
            // position 4 becomes 4 + 5/5 = 5 and 9 becomes 9 + 10/5 = 11, their indexes in the
            // padded list 0,1,2,3,P,4,5,6,7,8,P,9.
            if (mCardAdapter1.mData != null && mCardAdapter1.mData.size() > 0) {
                if (movieResults.size() > 0 && movieResults.get(0).getViewType() == 5)
                    newpos = newpos - 1;
                // skip the extra entries inserted after every fourth image
                newpos = newpos + (newpos + 1) / 5;

                if (type == 2) {

                    Intent intent = new Intent(context, WallpaperViewActivity.class);
                    intent.putExtra("position", newpos);
                    intent.putExtra("type", type);
                    context.startActivity(intent);
                } else {

                    Intent intent = new Intent(context, WallpaperViewActivity.class);
                    intent.putExtra("position", newpos);
                    intent.putExtra("type", type);
                    context.startActivity(intent);

                }
            }

        });
    }

    @Override
    public int getItemCount() {
        return movieResults == null ? 0 : movieResults.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == movieResults.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /*
   Helpers
   _________________________________________________________________________________________________
    */

    public void add(ImagesResult r) {
        movieResults.add(r);
        notifyItemInserted(movieResults.size() - 1);
    }

    /**
     * Builds the padded pager list: for ten images, i runs 1 to 10 and a view-type-4 entry goes in
     * before the images at i = 5 and i = 10, giving 12 entries, each with a null CardView slot
     * kept alongside. The grid list is then set to mc without any change notification.
     */
    public void addAll(List<ImagesResult> mc) {


        ArrayList<ImagesResult> result = new ArrayList<>();
        ArrayList<CardView> view = new ArrayList<>();


        for (int i = 1; i <= mc.size(); i++) {
            if (i % 5 == 0) {
                result.add(new ImagesResult().setViewType(4));
                view.add(null);
            }
            result.add(mc.get(i - 1));
            view.add(null);
        }

        mCardAdapter1.addCardItem(result, view);
        movieResults = mc;
    }

    /**
     * Uses indexOf, so only the first equal entry is removed and an absent one is ignored.
     */
    public void remove(ImagesResult r) {
        int position = movieResults.indexOf(r);
        if (position > -1) {
            movieResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes from the front one by one, notifying each removal; the pager list is left as it is.
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }



    public ImagesResult getItem(int position) {
        return movieResults.get(position);
    }


    /*
    View Holders
    _________________________________________________________________________________________________
     */

    /**
     * Main list's content ViewHolder
     */
    protected static class MovieVH extends RecyclerView.ViewHolder {

        private final ImageView image_premium;
        private final ImageView wallpaperimage;

        MovieVH(View itemView) {
            super(itemView);

            wallpaperimage = itemView.findViewById(R.id.wallpaperimage);
            image_premium = itemView.findViewById(R.id.iv_premium);

        }
    }


}
