/*
 * Shows the ringtones saved as favourites, read from FavoritesStorage rather than the network.
 * isLoaded lets onFragmentResume load only once. A preference listener clears it whenever the
 * favourites key changes and then reloads. Pausing stops the preview, the player lives from
 * onViewCreated to onDestroyView, and the listener is removed in onDestroy.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.RingtoneAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the favourite ringtones. A change to the stored favourites reloads the list at once.
 */
public class FavoriteFragment extends Fragment implements FragmentLifecycle {

    private SwipeRefreshLayout swipe_refreshl_download_fragment;
    private ImageView image_view_empty;
    private RecyclerView recycle_view_download_fragment;
    private View view;
    private RingtoneAdapter ringtoneAdapter;
    /**
     * False until a load finishes; it is cleared again when the stored favourites change, so the
     * next resume reloads.
     */
    private boolean isLoaded = false;
    private FavoritesStorage storage;
    private SimpleExoPlayer player;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
     * same instance is needed to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        player = new SimpleExoPlayer.Builder(requireActivity()).build();
        swipe_refreshl_download_fragment = view.findViewById(R.id.swipe_refreshl_download_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        recycle_view_download_fragment = view.findViewById(R.id.recycle_view_download_fragment);
        Button button_try_again = view.findViewById(R.id.button_try_again);

        // Not a downloads or maker adapter, so each favourite plays its server URL.
        ringtoneAdapter = new RingtoneAdapter((BaseActivity) getActivity(), player, new DefaultDataSourceFactory(requireActivity(), "ExoplayerDemo"), false);
        recycle_view_download_fragment.setAdapter(ringtoneAdapter);
        // Two columns when the isTablet resource is true, else one.
        recycle_view_download_fragment.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getBoolean(R.bool.isTablet) ? 2 : 1));

        // A pull and the try-again button both reread storage; no request is made.
        swipe_refreshl_download_fragment.setOnRefreshListener(this::loadRingtones);
        button_try_again.setOnClickListener(v -> loadRingtones());

        storage = new FavoritesStorage(getActivity());
        changeListener = (prefs, key) -> {
            if ("favoritesList".equals(key)) {
                isLoaded = false;
                // Reloads at once, since view is already set by the time this listener is
                // registered.
                onFragmentResume();
            }
        };
        storage.getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    private void loadRingtones() {
        // Stops the preview so no old row stays marked as playing.
        ringtoneAdapter.stop();
        List<Ringtone> list = storage.loadFavoriteRingtone();
        // Having no stored favourites is handled as an empty list.
        if (list == null) {
            list = new ArrayList<>();
        }
        // The adapter gets a copy, not the list returned by storage.
        ringtoneAdapter.setRingtoneList(new ArrayList<>(list));
        ringtoneAdapter.notifyDataSetChanged();
        image_view_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        recycle_view_download_fragment.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        isLoaded = true;
        swipe_refreshl_download_fragment.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player belongs to this view, and onViewCreated makes a new one when the view is
        // rebuilt.
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (storage != null) {
            // storage is null only if the view was never created.
            storage.getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        // view is null until onViewCreated, so nothing loads before the views exist.
        if (!isLoaded && view != null) {
            loadRingtones();
        }
    }

    @Override
    public void onFragmentPause() {
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stop();
        }
    }
}
