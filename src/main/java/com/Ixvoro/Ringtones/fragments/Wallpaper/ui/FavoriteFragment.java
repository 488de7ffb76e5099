/*
 * Shows the favourite wallpapers held in FavoritesStorage in a three-column grid through
 * ImagesPaginationAdapter. loadFavorites copies the stored list into the adapter, replaces the
 * shared static card adapter, and switches between the grid and the empty image. A
 * SharedPreferences listener, registered in onCreate and removed in onDestroy, marks the list
 * stale when the favourites key changes. onResume then reloads only if a load has already happened
 * and the list is stale. Tab switches reload through onFragmentResume, while pull-to-refresh and
 * the retry button reload directly.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.ui;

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
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.CardPagerAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.ImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite wallpapers in a three-column grid. Tapping one opens WallpaperViewActivity with
 * type 2, whose menu can remove it.
 */
public class FavoriteFragment extends Fragment implements FragmentLifecycle {

    // FavoritesStorage's key for the favourite wallpapers.
    private static final String FAVORITES_KEY = "favoriteWallpaperList";

    private SwipeRefreshLayout swipe_refreshl_download_fragment;
    private RecyclerView recycle_view_download_fragment;
    private ImageView image_view_empty;
    private Button button_try_again;
    private View view;
    private ImagesPaginationAdapter imagesAdapter;
    private FavoritesStorage storage;
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    /**
     * loadedOnce becomes true at the first load and is never reset, which stops onResume from
     * loading before the tab has been shown. isLoaded is cleared by the preference listener
     * whenever the favourites change.
     */
    private boolean loadedOnce = false;
    private boolean isLoaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view exists, so the listener covers the fragment's whole
        // life rather than only its view's.
        storage = new FavoritesStorage(requireActivity());
        // Only marks the list stale; onResume reloads it. The field keeps the listener alive,
        // since SharedPreferences holds listeners weakly.
        changeListener = (prefs, key) -> {
            if (FAVORITES_KEY.equals(key)) {
                isLoaded = false;
            }
        };
        // The storage's preferences must be the ones that hold FAVORITES_KEY for this listener to
        // fire.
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
        swipe_refreshl_download_fragment = view.findViewById(R.id.swipe_refreshl_download_fragment);
        recycle_view_download_fragment = view.findViewById(R.id.recycle_view_download_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        button_try_again = view.findViewById(R.id.button_try_again);

        imagesAdapter = new ImagesPaginationAdapter(getActivity(), 2);
        recycle_view_download_fragment.setHasFixedSize(true);
        recycle_view_download_fragment.setAdapter(imagesAdapter);
        recycle_view_download_fragment.setLayoutManager(new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false));

        swipe_refreshl_download_fragment.setOnRefreshListener(this::loadFavorites);
        button_try_again.setOnClickListener(v -> loadFavorites());
    }

    private void loadFavorites() {
        List<ImagesResult> favorites = storage.loadFavoriteWallpaper();
        // A null result from storage counts as no favourites, so the empty image shows.
        if (favorites == null) {
            favorites = new ArrayList<>();
        }
        // A category screen may have replaced the shared card adapter with one bound to itself,
        // and it may be closed by now; the viewer needs one bound to this activity.
        ImagesPaginationAdapter.mCardAdapter1 = new CardPagerAdapter(requireActivity());
        // A copy is handed over, so later changes to the list storage returned do not reach the
        // adapter directly.
        imagesAdapter.addAll(new ArrayList<>(favorites));
        imagesAdapter.notifyDataSetChanged();
        if (favorites.isEmpty()) {
            image_view_empty.setVisibility(View.VISIBLE);
            recycle_view_download_fragment.setVisibility(View.GONE);
        } else {
            image_view_empty.setVisibility(View.GONE);
            recycle_view_download_fragment.setVisibility(View.VISIBLE);
        }
        // Setting both flags marks the list as current and allows onResume to reload from now on.
        loadedOnce = true;
        isLoaded = true;
        swipe_refreshl_download_fragment.setRefreshing(false);
    }

    /**
     * Coming back from WallpaperViewActivity does not change tabs, so no onFragmentResume
     * arrives; a removal made there is picked up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // For example, after the first tab visit loadedOnce is true. Removing a favourite in the
        // viewer fires the listener and sets isLoaded to false, so returning here reloads once.
        if (loadedOnce && !isLoaded) {
            loadFavorites();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate, so preference changes stop reaching a
        // destroyed fragment.
        if (storage != null) {
            storage.getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }

    @Override
    public void onFragmentResume() {
        // Reloads on every switch to this tab regardless of isLoaded; a call before onViewCreated
        // is ignored.
        if (view != null) {
            loadFavorites();
        }
    }

    @Override
    public void onFragmentPause() {

    }
}
