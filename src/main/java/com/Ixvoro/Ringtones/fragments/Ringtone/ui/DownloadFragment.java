/*
 * Lists the ringtones saved by DownloadStorage and plays them through one ExoPlayer shared with
 * RingtoneAdapter. onViewCreated builds the player and data source factory, then the views and
 * adapter (which need both), then the actions, then the storage and its preference listener.
 * loadRingtones drops entries whose local file is gone, writes the shorter list back and shows
 * either the rows or the empty image. A reload happens on swipe or retry, or on onFragmentResume
 * while isLoaded is false; the listener clears isLoaded when the downloads key changes. Playback
 * is stopped through the adapter on pause, on fragment pause and before each manual reload.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.RingtoneAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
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

public class DownloadFragment extends Fragment implements FragmentLifecycle {

    private SwipeRefreshLayout swipe_refreshl_download_fragment;
    private ImageView image_view_empty;
    private Button button_try_again;
    private RecyclerView recycle_view_download_fragment;
    private View view;
    /**
     * The fragment's working list; the adapter and the storage each get their own copy.
     */
    private final List<Ringtone> ringtoneList = new ArrayList<>();
    private SimpleExoPlayer player;
    private RingtoneAdapter ringtoneAdapter;
    /**
     * Set after every load, empty ones too, and cleared only by the preference listener; so the
     * list reloads on resume only after the stored downloads change.
     */
    private boolean isLoaded = false;
    private DownloadStorage storage;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, and because onDestroy
     * must unregister this same instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;

    private void initListener() {
        storage = new DownloadStorage(getActivity());
        changeListener = (prefs, key) -> {
            // Only a change to the downloads key forces a reload; changes to other keys in the
            // same preferences are ignored.
            if (key.equals("DownloadsListRintone")) {
                isLoaded = false;
            }
        };

        storage.getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getActivity()).build();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getActivity(), videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // The player is built here, before initView, because RingtoneAdapter's constructor takes
        // it together with dataSourceFactory.
        player = new SimpleExoPlayer.Builder(getActivity(), renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();

        // The second argument is the user-agent string sent by the HTTP data sources this factory
        // creates.
        dataSourceFactory = new DefaultDataSourceFactory(requireActivity(), "ExoplayerDemo");
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here.
        mainHandler = new Handler();

        initView();
        initAction();
        // Creates storage, which loadRingtones needs.
        initListener();
    }


    private void initAction() {
        swipe_refreshl_download_fragment.setOnRefreshListener(() -> {
            // Stops any current playback before the list it belongs to is cleared and rebuilt.
            stop();
            ringtoneList.clear();
            loadRingtones();
        });


        button_try_again.setOnClickListener(view -> {
            stop();
            ringtoneList.clear();
            loadRingtones();
        });
    }


    public void initView() {
        swipe_refreshl_download_fragment = view.findViewById(R.id.swipe_refreshl_download_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        recycle_view_download_fragment = view.findViewById(R.id.recycle_view_download_fragment);
        button_try_again = view.findViewById(R.id.button_try_again);

        // R.bool.isTablet picks two columns on tablets and one otherwise.
        GridLayoutManager layoutManager = getResources().getBoolean(R.bool.isTablet) ?
                new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false) :
                new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false);


        // The host must be a MainActivity, or this cast throws ClassCastException; player and
        // dataSourceFactory have already been set by onViewCreated.
        ringtoneAdapter = new RingtoneAdapter((MainActivity) getActivity(), player, dataSourceFactory, false, true);
        recycle_view_download_fragment.setHasFixedSize(true);
        recycle_view_download_fragment.setAdapter(ringtoneAdapter);
        recycle_view_download_fragment.setLayoutManager(layoutManager);
    }


    private void loadRingtones() {
        swipe_refreshl_download_fragment.setRefreshing(true);
        // A null result from storage is treated as an empty list.
        List<Ringtone> list = storage.loadRingtone();
        if (list == null)
            list = new ArrayList<>();

        // Keep only ringtones whose downloaded file still exists, and save the pruned list back
        ringtoneList.clear();
        // Worked case: 3 stored entries where the second one's file was deleted leave 2 in
        // ringtoneList, and those 2 are written back at once, so the missing file is not checked
        // again next time.
        for (int i = 0; i < list.size(); i++) {
            if (new File(list.get(i).getLocal()).exists()) {
                Ringtone ringtone = list.get(i);
                // Clears state left from an earlier session so that no row starts out shown as
                // playing or preparing.
                ringtone.setPlaying(false);
                ringtone.setPreparing(false);
                ringtoneList.add(ringtone);
            }
        }
        storage.storeRingtone(new ArrayList<>(ringtoneList));

        // An empty result shows the empty image but leaves the adapter's previous list in place,
        // hidden along with the RecyclerView.
        if (ringtoneList.size() != 0) {
            ringtoneAdapter.setRingtoneList(new ArrayList<>(ringtoneList));
            ringtoneAdapter.notifyDataSetChanged();
            image_view_empty.setVisibility(View.GONE);
            recycle_view_download_fragment.setVisibility(View.VISIBLE);
        } else {
            image_view_empty.setVisibility(View.VISIBLE);
            recycle_view_download_fragment.setVisibility(View.GONE);
        }

        isLoaded = true;
        // The load runs synchronously on the calling thread, so the spinner turned on at the start
        // stops before the method returns.
        swipe_refreshl_download_fragment.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player belongs to this view; onViewCreated builds a new one for the next view.
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initListener, so the preferences stop calling into this
        // fragment once it is gone.
        storage.getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback whenever the fragment leaves the foreground.
        stop();
    }

    /**
     * ringtoneAdapter is null until initView has run, so a pause that comes earlier does nothing.
     */
    private void stop() {
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stop();
        }
    }

    @Override
    public void onFragmentResume() {
        // view is null until onViewCreated has run, and storage is created there too, so this
        // guard also keeps loadRingtones from reaching a null storage.
        if (!isLoaded && view != null) {
            loadRingtones();
        }
    }

    @Override
    public void onFragmentPause() {
        // Called when the host switches away from this page, so playback stops even if the
        // fragment itself is not paused.
        stop();
    }
}
