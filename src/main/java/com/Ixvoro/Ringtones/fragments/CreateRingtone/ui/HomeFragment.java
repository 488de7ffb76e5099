/*
 * Shows the ringtones the user has made, as stored by DownloadStorage, in a one- or two-column
 * list that plays through an ExoPlayer handed to RingtoneAdapter. onViewCreated builds the player
 * first, because the adapter created in initView needs it, and initView must run before
 * initAction, whose refresh and retry handlers attach to the views it looks up. loadRingtones
 * drops entries whose local file is gone, writes the pruned list back and switches between the
 * list and an empty image. The isLoaded flag, cleared by the preference listeners, makes
 * onFragmentResume reload only when the stored list may have changed, and every reload path stops
 * playback first.
 */
package com.Ixvoro.Ringtones.fragments.CreateRingtone.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.RingtoneAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements FragmentLifecycle {

    private View view;
    /**
     * Working copy of the filtered ringtones; the adapter only ever receives copies of it, so
     * changes here reach the screen only through setRingtoneList.
     */
    private final List<Ringtone> ringtoneList = new ArrayList<> ();

    private RingtoneAdapter ringtoneAdapter;
    private DownloadStorage storage;
    private FavoritesStorage favoritesStorage;
    /**
     * False until the first loadRingtones finishes; either preference listener resets it so the
     * next onFragmentResume reloads.
     */
    private boolean isLoaded = false;
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    /**
     * Unlike changeListener, this one only clears isLoaded without reloading, so favorite changes
     * show up on the next onFragmentResume.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener1;

    private SwipeRefreshLayout swipe_refreshl_download_fragment;
    private ImageView image_view_empty;
    private RecyclerView recycle_view_download_fragment;
    private Button button_try_again;

    //Player Initilizing
    private Handler mainHandler;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        this.view = view;

        //Player Initilizing
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory (requireActivity ());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder (getActivity ()).build ();

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory ();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector (getActivity (), trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl ();

        player = new SimpleExoPlayer.Builder (getActivity (), renderersFactory)
                .setBandwidthMeter (bandwidthMeter)
                .setLoadControl (loadControl)
                .setTrackSelector (trackSelector)
                .build ();
        // The string is passed to DefaultDataSourceFactory as the user agent for HTTP requests
        // made by the player.
        dataSourceFactory = new DefaultDataSourceFactory (requireActivity (), "ExoplayerDemo");
        // A no-argument Handler binds to the calling thread's looper, which in onViewCreated is
        // the main thread.
        mainHandler = new Handler ();

        initView ();
        initAction ();
        initListener ();
    }

    private void initListener() {
        storage = new DownloadStorage (getActivity ());
        changeListener = (sharedPreferences, s) -> {
            if (s.equals ("maker_ringtone_list")) {
                isLoaded = false;
                // Reloads at once when the download list key changes; onFragmentResume still skips
                // the load while no view exists.
                onFragmentResume ();
            }
        };
        // SharedPreferences keeps only weak references to listeners, so the fields hold them alive
        // until onDestroyView unregisters them.
        storage.getPreferences ().registerOnSharedPreferenceChangeListener (changeListener);

        favoritesStorage = new FavoritesStorage (getActivity ());
        changeListener1 = (sharedPreferences, s) -> {
            if (s.equals ("favorite_maker_ringtone_list")) {
                isLoaded = false;
            }
        };
        favoritesStorage.getPreferences ().registerOnSharedPreferenceChangeListener (changeListener1);
    }

    private void initAction() {
        swipe_refreshl_download_fragment.setOnRefreshListener (() -> {
            // Playback is stopped before the list is cleared so the adapter is not left playing an
            // item about to be replaced.
            stop ();
            ringtoneList.clear ();
            loadRingtones ();
        });

        button_try_again.setOnClickListener (view -> {
            stop ();
            ringtoneList.clear ();
            loadRingtones ();
        });
    }

    public void initView() {
        swipe_refreshl_download_fragment = view.findViewById (R.id.swipe_refreshl_download_fragment);
        image_view_empty = view.findViewById (R.id.image_view_empty);
        recycle_view_download_fragment = view.findViewById (R.id.recycle_view_download_fragment);
        button_try_again = view.findViewById (R.id.button_try_again);

        // The isTablet boolean resource picks two columns on tablets and one elsewhere.
        GridLayoutManager gridLayoutManager = getResources ().getBoolean (R.bool.isTablet) ? new GridLayoutManager (getActivity (), 2, GridLayoutManager.VERTICAL, false) : new GridLayoutManager (getActivity (), 1, GridLayoutManager.VERTICAL, false);

        ringtoneAdapter = new RingtoneAdapter ((MainActivity) getActivity (), player, dataSourceFactory, false, false, true);
        recycle_view_download_fragment.setHasFixedSize (true);
        recycle_view_download_fragment.setAdapter (ringtoneAdapter);
        recycle_view_download_fragment.setLayoutManager (gridLayoutManager);
    }

    private void loadRingtones() {
        swipe_refreshl_download_fragment.setRefreshing (true);
        List<Ringtone> ringtones = storage.loadMakerRingtone ();
        // A null result from storage is treated as an empty list, which ends in the empty-image
        // branch below.
        if (ringtones == null) ringtones = new ArrayList<> ();

        ringtoneList.clear ();

        // Keep only ringtones whose local file still exists
        for (int i = 0; i < ringtones.size (); i++) {
            // Each stored entry needs a non-null local path, since new File(null) throws. Example:
            // stored [A, B missing, C] yields [A with id 0, C with id 2], so ids keep the original
            // index and can have gaps.
            if (new File (ringtones.get (i).getLocal ()).exists ()) {
                Ringtone ringtone = ringtones.get (i);
                ringtone.setId (i);
                // Stale playing or preparing flags from a previous session are cleared so no row
                // shows as active.
                ringtone.setPlaying (false);
                ringtone.setPreparing (false);
                ringtoneList.add (ringtone);

            }
        }

        // The pruned list is persisted so missing files are dropped from storage as well as from
        // the screen.
        storage.storeMakerRingtone (new ArrayList<> (ringtoneList));

        if (ringtoneList.size () != 0) {
            ringtoneAdapter.setRingtoneList (new ArrayList<> (ringtoneList));
            ringtoneAdapter.notifyDataSetChanged ();
            image_view_empty.setVisibility (View.GONE);
            recycle_view_download_fragment.setVisibility (View.VISIBLE);
        } else {
            image_view_empty.setVisibility (View.VISIBLE);
            recycle_view_download_fragment.setVisibility (View.GONE);
        }

        isLoaded = true;
        swipe_refreshl_download_fragment.setRefreshing (false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView ();
        // Releases the player built in onViewCreated and unregisters the listeners added in
        // initListener, pairing setup and teardown to the view's lifetime.
        player.release ();
        storage.getPreferences ().unregisterOnSharedPreferenceChangeListener (changeListener);
        favoritesStorage.getPreferences ().unregisterOnSharedPreferenceChangeListener (changeListener1);
    }

    @Override
    public void onPause() {
        super.onPause ();
        stop ();
    }

    private void stop() {
        // The adapter is null until initView runs, and onFragmentPause can be called by the parent
        // pager before this fragment's view exists.
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stop ();
        }
    }

    @Override
    public void onFragmentResume() {
        // view is null until onViewCreated, so a resume call made before the view exists is
        // ignored.
        if (!isLoaded && view != null) loadRingtones ();
    }

    @Override
    public void onFragmentPause() {
        stop ();
    }
}
