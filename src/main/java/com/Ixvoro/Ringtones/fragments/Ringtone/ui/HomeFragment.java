/*
 * Shows a paged feed of ringtones, optionally headed by a row of popular categories, and plays
 * previews through one ExoPlayer that the adapter shares. onViewCreated builds the player,
 * registers a favorites preference listener, binds the views and wires the scroll, refresh and
 * retry handlers. The first load runs only when the host reports this page resumed and nothing has
 * loaded yet: categories are fetched first, then the first ringtone page, and scrolling to the end
 * fetches further pages with the same offset and filter. The paging state (from, item, loading,
 * isLastPage) is shared by every load path and reset by a refresh or a filter change.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.RingtoneAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;
import com.Ixvoro.Ringtones.manager.OnFilterChangeListener;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list handed to the adapter mixes real ringtones with marker entries told apart by view type:
 * 5 is added only when categories arrived, 2 always comes right before the ringtones, and 4 is
 * inserted between ringtones when native ads are on.
 */
public class HomeFragment extends Fragment implements FragmentLifecycle, OnFilterChangeListener {

    /**
     * Master list built up by the loaders; the adapter only ever receives a copy, so edits here
     * show only after setRingtoneList.
     */
    private final List<Ringtone> ringtoneList = new ArrayList<>();
    /**
     * Non-empty only after a successful category call; onFilterChange reads it to decide whether
     * to put the type 5 entry back.
     */
    private final List<Category> categoryList = new ArrayList<>();
    private FavoritesStorage storage;
    private RecyclerView recycle_view_home_fragment;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipe_refreshl_home_fragment;
    private ImageView image_view_empty;
    private LinearLayout linear_layout_page_error;
    private Button button_try_again;
    private ImageButton button_return_to_top;
    /**
     * Kept in a field so onDestroy can unregister the same instance; SharedPreferences holds its
     * listeners weakly, so this reference also keeps the listener alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    private RelativeLayout relative_layout_load_more;
    private RingtoneAdapter ringtoneAdapter;
    private SimpleExoPlayer player;
    private Handler mainHandler;
    private DataSource.Factory dataSourceFactory;
    private View view;
    /**
     * Set by onFragmentResume and cleared by onFragmentPause.
     */
    private boolean isVisible;
    /**
     * Becomes true only after a first page with ringtones, which stops onFragmentResume from
     * reloading.
     */
    private Boolean loaded;
    /**
     * True means another page may be requested; the scroll listener clears it before requesting
     * and a successful page sets it again, so repeated scroll events do not start parallel
     * requests.
     */
    private boolean loading;
    /**
     * item counts ringtones added since the last ad entry and carries over from one page to the
     * next.
     */
    private Integer item, lines_beetween_ads;
    /**
     * Tracks whether the return-to-top button is shown, so each animation runs only on a change.
     */
    private Boolean native_ads_enabled, is_show;
    /**
     * from is the offset sent with the next request and grows by limit after each non-empty page.
     */
    private int from, visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Set when from passes the list size; with the type 5 and type 2 entries and no ads, a first
     * page of 10 leaves 12 entries and from at 15, so paging stops.
     */
    private boolean isLastPage;
    private final int limit;

    public HomeFragment() {

        // Required public no-argument constructor
        item = 0;
        // Spacing of view type 4 rows; initView replaces it when native ads are on, and it is unused
        // otherwise.
        lines_beetween_ads = 8;
        native_ads_enabled = is_show = false;
        isVisible = false;
        loaded = false;
        loading = true;
        from = 0;
        limit = 15;
        isLastPage = false;
    }

    private void initListener() {
        storage = new FavoritesStorage(getActivity());
        // Only the "favoritesList" key matters; the adapter is refreshed only while this page is
        // hidden and has entries, so changes made elsewhere show when the user returns.
        changeListener = (sharedPreferences, s) -> {
            if (s.equals("favoritesList")) {
                if (!isVisible && ringtoneAdapter != null && !ringtoneList.isEmpty())
                    ringtoneAdapter.notifyDataSetChanged();
            }
        };
        storage.getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // A new player is built for each view, and the adapter uses it for previews.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getActivity()).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireActivity(), videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Create the player
        player = new SimpleExoPlayer.Builder(requireActivity(), renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();

        dataSourceFactory = new DefaultDataSourceFactory(requireActivity(), "ExoplayerDemo");

        mainHandler = new Handler();
        // initListener creates the storage that initView hands to the adapter.
        initListener();
        initView();
        initAction();
    }

    private void initView() {

        if (getResources().getString(R.string.ADMOB_ADS_ENABLED_NATIVE).equals("true")) {
            native_ads_enabled = true;
            lines_beetween_ads = Integer.parseInt(getResources().getString(R.string.ADMOB_ADS_ITEM_BETWWEN_ADS));
        }

        button_return_to_top = view.findViewById(R.id.button_return_to_top);
        swipe_refreshl_home_fragment = view.findViewById(R.id.swipe_refreshl_home_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        recycle_view_home_fragment = view.findViewById(R.id.recycle_view_home_fragment);
        relative_layout_load_more = view.findViewById(R.id.relative_layout_load_more);
        linear_layout_page_error = view.findViewById(R.id.linear_layout_page_error);
        button_try_again = view.findViewById(R.id.button_try_again);

        // Tablets use two columns, and position 0 spans both so the first entry (type 5 or type 2)
        // fills the row while positions 1 and 2 share the next one.
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (position) {
                        case 0:
                            return 2;
                        default:
                            return 1;
                    }
                }
            });
        } else {
            // Phones use one column, so every item spans the full width.
            gridLayoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
        }

        // The adapter shares this player and data source factory, so stop() here halts whatever it
        // is playing.
        ringtoneAdapter = new RingtoneAdapter((MainActivity) getActivity(), player, dataSourceFactory, true);
        ringtoneAdapter.setStorageFavorites(this.storage);
        // The adapter reports filter changes back through onFilterChange.
        ringtoneAdapter.setOnFilterChangeListener(this);
        recycle_view_home_fragment.setHasFixedSize(true);
        recycle_view_home_fragment.setAdapter(ringtoneAdapter);
        recycle_view_home_fragment.setLayoutManager(gridLayoutManager);
    }

    private void showButton() {
        if (!is_show) {
            button_return_to_top.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
            is_show = true;
        }
    }

    private void hideButton() {
        if (is_show) {
            // Moves the button up by its bottom coordinate, which places it just above the top
            // edge of its parent.
            button_return_to_top.animate().translationY(-button_return_to_top.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            is_show = false;
        }
    }


    private void initAction() {

        recycle_view_home_fragment.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The button appears once the first visible position passes 10 and hides again
                // near the top.
                if (gridLayoutManager.findFirstVisibleItemPosition() > 10) {
                    showButton();
                } else {
                    hideButton();
                }

                // Paging is checked only on downward scrolls.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    if (loading && !isLastPage) {
                        // Fires when the last item is visible; for example 4 visible children,
                        // first visible 13 and 17 items in total give 17 >= 17.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared before the call so the next scroll events do not request the
                            // same page again.
                            loading = false;
                            loadNextRingtones();
                        }
                    }
                }
            }
        });

        // Refresh and retry both stop playback and then rebuild the whole feed from offset 0.
        swipe_refreshl_home_fragment.setOnRefreshListener(() -> {
            stop();
            LoadCategories();
        });
        button_try_again.setOnClickListener(view -> {
            stop();
            LoadCategories();
        });

        button_return_to_top.setOnClickListener(v -> {
            recycle_view_home_fragment.smoothScrollToPosition(0);
        });
    }

    /**
     * Shows the footer spinner and appends the next page; the empty and error views are left as
     * they are.
     */
    private void loadNextRingtones() {
        relative_layout_load_more.setVisibility(View.VISIBLE);
        Call<List<Ringtone>> callBacks = apiClient.getClient()
                .create(apiRest.class)
                .getRingtone(from, limit, storage.getRingtoneFilter());
        callBacks.enqueue(new Callback<List<Ringtone>>() {
            @Override
            public void onResponse(@NonNull Call<List<Ringtone>> call, @NonNull Response<List<Ringtone>> response) {
                if (response.isSuccessful()) {
                    if (!(response.body() == null || response.body().size() == 0)) {
                        for (int i = 0; i < response.body().size(); i++) {
                            ringtoneList.add(response.body().get(i));
                            // With a spacing of 8, a type 4 entry follows every 8th ringtone; a
                            // first page of 15 leaves item at 7, so the next page places its first
                            // ad after its first ringtone.
                            if (native_ads_enabled) {
                                item++;
                                if (item.equals(lines_beetween_ads)) {
                                    item = 0;
                                    ringtoneList.add(new Ringtone().setViewType(4));
                                }
                            }
                        }
                        // A fresh copy goes to the adapter so later changes to ringtoneList do not
                        // reach it until the next set.
                        ringtoneAdapter.setRingtoneList(new ArrayList<>(ringtoneList));
                        ringtoneAdapter.notifyDataSetChanged();
                        from += limit;
                        loading = true;
                        if (from > ringtoneList.size()) {
                            isLastPage = true;
                        }
                    }
                }
                relative_layout_load_more.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<List<Ringtone>> call, @NonNull Throwable t) {
                relative_layout_load_more.setVisibility(View.GONE);
            }
        });
    }

    private void LoadCategories() {

        // Resets paging and clears both lists before the request, so a reload starts from offset 0
        // with no stale entries.
        item = from = 0;
        loading = true;
        isLastPage = false;
        ringtoneList.clear();
        categoryList.clear();
        recycle_view_home_fragment.setVisibility(View.GONE);
        image_view_empty.setVisibility(View.GONE);
        linear_layout_page_error.setVisibility(View.GONE);
        swipe_refreshl_home_fragment.setRefreshing(true);

        Call<List<Category>> callBacks = apiClient.getClient()
                .create(apiRest.class)
                .categoriesPopular();

        // The ringtone load runs whatever the category outcome, so a failed category call only
        // drops the category row.
        callBacks.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(@NonNull Call<List<Category>> call, @NonNull Response<List<Category>> response) {

                if (response.isSuccessful() && response.body().size() != 0) {
                    // The received order is reversed before the categories are stored and passed
                    // to the adapter.
                    Collections.reverse(response.body());
                    categoryList.addAll(response.body());
                    ringtoneAdapter.setCategoryList(new ArrayList<>(categoryList));
                    // Added only here, so the category row exists only when categories arrived;
                    // the type 2 entry below always follows it.
                    ringtoneList.add(new Ringtone().setViewType(5));

                }
                ringtoneList.add(new Ringtone().setViewType(2));
                loadRingtones();
            }

            @Override
            public void onFailure(@NonNull Call<List<Category>> call, @NonNull Throwable t) {
                ringtoneList.add(new Ringtone().setViewType(2));
                loadRingtones();
            }
        });
    }


    /**
     * Loads the first page after the marker entries and picks one of three screens: the list, the
     * empty image when the page has no ringtones, or the error layout with the retry button when
     * the response is unsuccessful or the call fails.
     */
    private void loadRingtones() {

        Call<List<Ringtone>> callBacks = apiClient.getClient()
                .create(apiRest.class)
                .getRingtone(from, limit, storage.getRingtoneFilter());
        callBacks.enqueue(new Callback<List<Ringtone>>() {
            @Override
            public void onResponse(@NonNull Call<List<Ringtone>> call, @NonNull Response<List<Ringtone>> response) {

                if (response.isSuccessful()) {

                    if (!(response.body() == null || response.body().size() == 0)) {

                        for (int i = 0; i < response.body().size(); i++) {
                            ringtoneList.add(response.body().get(i));
                            if (native_ads_enabled) {
                                item++;
                                if (item.equals(lines_beetween_ads)) {
                                    item = 0;
                                    ringtoneList.add(new Ringtone().setViewType(4));
                                }
                            }
                        }

                        ringtoneAdapter.setRingtoneList(new ArrayList<>(ringtoneList));
                        ringtoneAdapter.notifyDataSetChanged();

                        from += limit;
                        loading = true;
                        if (from > ringtoneList.size()) {
                            isLastPage = true;
                        }
                        // Only a non-empty first page marks the feed loaded, so after an empty or
                        // failed result the next onFragmentResume tries again.
                        loaded = true;
                        recycle_view_home_fragment.setVisibility(View.VISIBLE);
                        image_view_empty.setVisibility(View.GONE);
                        linear_layout_page_error.setVisibility(View.GONE);

                    } else {
                        recycle_view_home_fragment.setVisibility(View.GONE);
                        image_view_empty.setVisibility(View.VISIBLE);
                        linear_layout_page_error.setVisibility(View.GONE);
                    }

                } else {

                    recycle_view_home_fragment.setVisibility(View.GONE);
                    image_view_empty.setVisibility(View.GONE);
                    linear_layout_page_error.setVisibility(View.VISIBLE);
                }

                // Both spinners are turned off on every response, since this path is reached from
                // a refresh, a retry or a filter change.
                swipe_refreshl_home_fragment.setRefreshing(false);
                relative_layout_load_more.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<List<Ringtone>> call, @NonNull Throwable t) {

                recycle_view_home_fragment.setVisibility(View.GONE);
                image_view_empty.setVisibility(View.GONE);
                linear_layout_page_error.setVisibility(View.VISIBLE);
                swipe_refreshl_home_fragment.setRefreshing(false);
                relative_layout_load_more.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment pauses.
        stop();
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
        // Removes the same listener instance registered in initListener.
        storage.getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    private void stop() {
        // The adapter exists only after initView, and pause callbacks can arrive before that.
        if (ringtoneAdapter != null)
            ringtoneAdapter.stop();
    }

    @Override
    public void onFragmentResume() {
        isVisible = true;
        // view is set in onViewCreated, so this waits until the views are bound before the first
        // load.
        if (!loaded && view != null) {
            LoadCategories();
        }
    }

    @Override
    public void onFragmentPause() {
        isVisible = false;
        stop();
    }

    /**
     * Resets paging, keeps only the marker entries and reloads the first page with the filter now
     * stored in storage.
     */
    @Override
    public void onFilterChange() {
        stop();
        item = from = 0;
        loading = true;
        isLastPage = false;
        ringtoneList.clear();
        if (!categoryList.isEmpty())
            ringtoneList.add(new Ringtone().setViewType(5));
        ringtoneList.add(new Ringtone().setViewType(2));
        // The old size is read before replacing the list; with 42 old entries and 2 markers left,
        // 40 items are reported removed starting at position 2.
        int size = ringtoneAdapter.getRingtoneList().size();
        ringtoneAdapter.setRingtoneList(new ArrayList<>(ringtoneList));
        // Notify only the tail that was dropped from the old list
        ringtoneAdapter.notifyItemRangeRemoved(ringtoneList.size(), size - ringtoneList.size());
        // The footer spinner stays up until loadRingtones finishes and hides it.
        relative_layout_load_more.setVisibility(View.VISIBLE);
        loadRingtones();
    }

}
