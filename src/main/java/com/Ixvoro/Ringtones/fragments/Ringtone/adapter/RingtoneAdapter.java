/*
 * Drives inline previews for a list of ringtones through one caller-owned SimpleExoPlayer. play
 * stops any earlier preview, keeps the chosen ringtone in current, marks it preparing and starts
 * loading. The player listener flips it to playing when ready and calls stop when playback ends.
 * Every change is drawn by notifyDataSetChanged, and each RingtoneHolder rebinds its icons from
 * the Ringtone's preparing and playing flags, which are the only display state. Row kinds come
 * from each item's view type, and the filter row reads and writes the stored filter.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.adapter;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.OnFilterChangeListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone rows (view type 1) that play a preview through the shared player and open
 * RingtoneViewScreen on a tap, plus the category row (5), the filter row (2) and ad rows (4) of the
 * latest list.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BaseActivity activity;
    /**
     * Owned and released by the caller; the adapter only adds a listener and controls playback.
     */
    private final SimpleExoPlayer player;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Downloaded rows play their local file instead of the server's.
     */
    private final boolean downloads;
    /**
     * Like downloads, makes rows play their local file, and it is passed to the viewer when a row
     * opens.
     */
    private final boolean maker;
    /**
     * Kept by reference as given to setRingtoneList; the item count and each row's view type come
     * from it.
     */
    private List<Ringtone> ringtoneList = new ArrayList<>();
    private List<Category> categoryList = new ArrayList<>();
    /**
     * Must be set before any filter row binds, since FilterHolder reads the stored filter from it.
     */
    private FavoritesStorage storage;
    private OnFilterChangeListener onFilterChangeListener;
    /**
     * The one ringtone whose preview is loading or playing, or null when none is.
     */
    private Ringtone current;

    public RingtoneAdapter(BaseActivity activity, SimpleExoPlayer player, DataSource.Factory dataSourceFactory, boolean home) {
        this(activity, player, dataSourceFactory, home, false, false);
    }

    public RingtoneAdapter(BaseActivity activity, SimpleExoPlayer player, DataSource.Factory dataSourceFactory, boolean home, boolean downloads) {
        this(activity, player, dataSourceFactory, home, downloads, false);
    }

    public RingtoneAdapter(BaseActivity activity, SimpleExoPlayer player, DataSource.Factory dataSourceFactory, boolean home, boolean downloads, boolean maker) {
        this.activity = activity;
        this.player = player;
        this.dataSourceFactory = dataSourceFactory;
        this.downloads = downloads;
        this.maker = maker;
        // Each constructed adapter adds one listener to the given player.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Player events that arrive while no ringtone is selected change no row.
                if (current == null) {
                    return;
                }
                // READY means the preview can start, so the spinner gives way to the stop icon.
                if (state == Player.STATE_READY) {
                    current.setPreparing(false);
                    current.setPlaying(true);
                    notifyDataSetChanged();
                } else if (state == Player.STATE_ENDED) {
                    // At the end of the sound, the row goes back to its play icon.
                    stop();
                }
            }
        });
    }

    public void setStorageFavorites(FavoritesStorage storage) {
        this.storage = storage;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener onFilterChangeListener) {
        this.onFilterChangeListener = onFilterChangeListener;
    }

    public void setRingtoneList(List<Ringtone> ringtoneList) {
        this.ringtoneList = ringtoneList;
    }

    public List<Ringtone> getRingtoneList() {
        return ringtoneList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item names its own row kind: 5 is categories, 2 is filter, 4 is ad, and 1 or any
        // other value is a ringtone row.
        return ringtoneList.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return ringtoneList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 5: {
                // The category row layout's root must be a RecyclerView, because it is cast and
                // given a horizontal layout manager here.
                RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.item_categories_row, parent, false);
                recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                return new RecyclerView.ViewHolder(recyclerView) {
                };
            }
            case 2:
                return new FilterHolder(inflater.inflate(R.layout.item_filter, parent, false));
            case 4: {
                FrameLayout container = (FrameLayout) inflater.inflate(R.layout.item_ad, parent, false);
                // A new banner is built and its ad requested when the holder is created, not on
                // bind, so a recycled ad row keeps its loaded ad.
                AdView adView = new AdView(activity);
                adView.setAdSize(new AdSize(320, 50));
                adView.setAdUnitId(Constant.admob_banner_ad_id);
                container.addView(adView);
                AdRequest adRequest;
                // Non-personalized consent sends npa=1, as every other ad request in the app does.
                if (ConsentInformation.getInstance(activity).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                } else {
                    adRequest = new AdRequest.Builder().build();
                }
                adView.loadAd(adRequest);
                return new RecyclerView.ViewHolder(container) {
                };
            }
            default:
                return new RingtoneHolder(inflater.inflate(R.layout.item_ringtone, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are told apart by class. The category row uses a plain holder, so it is found by
        // view type, and ad rows need nothing on bind.
        if (holder instanceof RingtoneHolder) {
            ((RingtoneHolder) holder).bind(ringtoneList.get(position));
        } else if (holder instanceof FilterHolder) {
            ((FilterHolder) holder).bind();
        } else if (getItemViewType(position) == 5) {
            ((RecyclerView) holder.itemView).setAdapter(new CategoryMiniAdapter(categoryList, activity));
        }
    }

    /**
     * Stops the preview and clears every row's playing state.
     */
    public void stop() {
        // Resets the flags before the redraw, so no row keeps a spinner or stop icon; the redraw
        // runs even when nothing was playing.
        player.stop();
        if (current != null) {
            current.setPlaying(false);
            current.setPreparing(false);
            current = null;
        }
        notifyDataSetChanged();
    }

    private void play(Ringtone ringtone) {
        // Stopping first keeps at most one ringtone flagged as preparing or playing.
        stop();
        current = ringtone;
        ringtone.setPreparing(true);
        // For example, a downloads adapter plays getLocal(), the local file, while a category list
        // plays getRingtone(), the server URL.
        String source = downloads || maker ? ringtone.getLocal() : ringtone.getRingtone();
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(source))));
        player.prepare();
        // Playback starts on its own once the player is ready, which is the READY event the
        // listener turns into the playing state.
        player.setPlayWhenReady(true);
        notifyDataSetChanged();
    }

    class RingtoneHolder extends RecyclerView.ViewHolder {

        private final TextView text_view_item_ringtone_title;
        private final ImageView image_view_item_ringtone_play;
        private final ImageView image_view_item_ringtone_stop;
        private final ProgressBar progress_bar_item_ringtone;
        private final ImageView image_view_item_ringtone_premium;

        RingtoneHolder(View itemView) {
            super(itemView);
            text_view_item_ringtone_title = itemView.findViewById(R.id.text_view_item_ringtone_title);
            image_view_item_ringtone_play = itemView.findViewById(R.id.image_view_item_ringtone_play);
            image_view_item_ringtone_stop = itemView.findViewById(R.id.image_view_item_ringtone_stop);
            progress_bar_item_ringtone = itemView.findViewById(R.id.progress_bar_item_ringtone);
            image_view_item_ringtone_premium = itemView.findViewById(R.id.image_view_item_ringtone_premium);
        }

        void bind(Ringtone ringtone) {
            text_view_item_ringtone_title.setText(ringtone.getRingtone_name());
            // A null premium value counts as not premium.
            image_view_item_ringtone_premium.setVisibility(ringtone.getPremium() != null && ringtone.getPremium() ? View.VISIBLE : View.GONE);
            progress_bar_item_ringtone.setVisibility(ringtone.getPreparing() ? View.VISIBLE : View.GONE);
            image_view_item_ringtone_stop.setVisibility(ringtone.getPlaying() ? View.VISIBLE : View.GONE);
            // The play icon shows only when the row is neither preparing nor playing, so a
            // preparing row shows just the spinner.
            image_view_item_ringtone_play.setVisibility(ringtone.getPlaying() || ringtone.getPreparing() ? View.GONE : View.VISIBLE);
            // Listeners are set on every bind, so a recycled holder acts on the ringtone it now
            // shows.
            image_view_item_ringtone_play.setOnClickListener(v -> play(ringtone));
            image_view_item_ringtone_stop.setOnClickListener(v -> stop());
            // The viewer opens on the item with this id (BaseActivity.onOpenRingtone).
            itemView.setOnClickListener(v -> {
                // Stops the preview before handing the whole list to the viewer.
                stop();
                activity.onOpenRingtone(ringtoneList, ringtone.getId(), maker);
            });
        }
    }

    class FilterHolder extends RecyclerView.ViewHolder {

        private final TextView latest;
        private final TextView popular;

        FilterHolder(View itemView) {
            super(itemView);
            latest = itemView.findViewById(R.id.text_view_filter_latest);
            popular = itemView.findViewById(R.id.text_view_filter_popular);
            // Set once per holder; both clicks go through select.
            latest.setOnClickListener(v -> select(FavoritesStorage.FILTER_LATEST));
            popular.setOnClickListener(v -> select(FavoritesStorage.FILTER_POPULAR));
        }

        void bind() {
            // If the stored filter matches neither constant, neither label is selected.
            latest.setSelected(FavoritesStorage.FILTER_LATEST.equals(storage.getRingtoneFilter()));
            popular.setSelected(FavoritesStorage.FILTER_POPULAR.equals(storage.getRingtoneFilter()));
        }

        private void select(String filter) {
            // Tapping the filter already chosen does nothing, so no reload is asked for.
            if (!filter.equals(storage.getRingtoneFilter())) {
                storage.setRingtoneFilter(filter);
                bind();
                // The listener is optional; without one, the stored filter still changes.
                if (onFilterChangeListener != null) {
                    onFilterChangeListener.onFilterChange();
                }
            }
        }
    }
}
