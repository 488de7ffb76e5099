/*
 * Shows a paged three-column grid of wallpapers fetched with Retrofit, with one or two header
 * entries above them and ad entries mixed in. LoadCategories fetches popular categories first and
 * then calls loadWallpapers for the first page. Each further page comes from loadNextWallpapers,
 * which runs when the user scrolls to the end or when the adapter calls loadMore. Every page is
 * appended to imagesList, which feeds the grid, and wallpaperList is then rebuilt from it with its
 * own ad spacing for the full-screen viewer. The fields from, loading and isLastPage gate paging
 * and are reset together by LoadCategories and onFilterChange, and a wallpaper click may show an
 * interstitial ad before onOpenWallpaper maps the grid position into wallpaperList.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.ui;

import android.os.Bundle;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.TrendingImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.Categories;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.CategoryResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;
import com.Ixvoro.Ringtones.manager.LoadMoreCallbackListener;
import com.Ixvoro.Ringtones.manager.OnFilterChangeListener;
import com.Ixvoro.Ringtones.manager.WallpaperCallbackListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives callbacks from its adapter, which is given this fragment as its click, load-more and
 * filter listener in initView.
 */
public class HomeFragment extends Fragment implements
        FragmentLifecycle,
        WallpaperCallbackListener,
        LoadMoreCallbackListener,
        OnFilterChangeListener {

    private View view;
    private Button button_try_again;
    private ImageView image_view_empty;
    private ImageButton button_return_to_top;
    private RecyclerView recycle_view_home_fragment;
    private SwipeRefreshLayout swipe_refreshl_home_fragment;
    private RelativeLayout relative_layout_load_more;
    private LinearLayout linear_layout_page_error;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set once a page leaves the next offset beyond the list size, and cleared only by
     * LoadCategories or onFilterChange.
     */
    private boolean isLastPage =false;
    /**
     * Tracks whether the return-to-top button is shown, so that a slide animation starts only when
     * this state changes and not on every scroll event.
     */
    private Boolean is_show =false;
    /**
     * Counts wallpapers added since the last ad entry and is kept across pages, so the ad spacing
     * carries over from one page to the next.
     */
    private Integer item =0;
    /**
     * After every 15 wallpapers, imagesList gets one ad entry with view type 4.
     */
    private final Integer lines_beetween_ads=15;
    public InterstitialAd mInterstitialAd;
    private FavoritesStorage storage;
    private boolean isVisible =false;
    /**
     * Becomes true only after loadWallpapers gets a non-empty page, and onFragmentResume uses it
     * to skip reloading.
     */
    private Boolean loaded=false;

    private TrendingImagesPaginationAdapter wallpaperAdapter;
    /**
     * Grid contents in display order: header entries first, then wallpapers with an ad entry after
     * every 15 of them.
     */
    private final List<ImagesResult> imagesList = new ArrayList<>();
    /**
     * Viewer contents: wallpapers only, with no header entries, and an ad entry before every
     * fourth wallpaper.
     */
    private final List<ImagesResult> wallpaperList = new ArrayList<>();
    private final List<CategoryResult> categoryList = new ArrayList<>();

    /**
     * True while a new page may be requested. It is cleared before each next-page request.
     */
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    /**
     * Offset sent to the API. It grows by limit after each non-empty page, so it counts requested
     * wallpapers and does not count header or ad entries.
     */
    private int from = 0;
    private final int limit = 15;

    /**
     * Starts at 4, so the very first wallpaper click already meets the count % 4 == 0 check for an
     * interstitial.
     */
    private int count =4;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view=view;

        // The ad is prepared first, the views are then looked up, and only then are listeners
        // attached, because initAction uses the fields that initView sets.
        initInterstitialAdPrepare();
        initView();
        initAction();

    }

    private void initView() {
        storage=new FavoritesStorage(getActivity());
        button_return_to_top = view.findViewById(R.id.button_return_to_top);
        swipe_refreshl_home_fragment= view.findViewById(R.id.swipe_refreshl_home_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        recycle_view_home_fragment =view.findViewById(R.id.recycle_view_home_fragment);
        relative_layout_load_more=view.findViewById(R.id.relative_layout_load_more);
        linear_layout_page_error=view.findViewById(R.id.linear_layout_page_error);
        button_try_again = view.findViewById(R.id.button_try_again);

        // Sets up a three-column vertical grid. The span lookup reads wallpaperAdapter only during
        // layout, which happens after the adapter is assigned below.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3,
                GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When the adapter has no entries, one column is returned. Entries of view type 1
                // take one of the three columns, and every other view type spans the full width.
                if (wallpaperAdapter.getImagesResults().size()==0){
                    return 1;
                }else if(wallpaperAdapter.getImagesResults().get(position).getViewType()==1){
                    return 1;
                }else {
                    return 3;
                }
            }
        });
        wallpaperAdapter = new TrendingImagesPaginationAdapter((BaseActivity) getActivity(), this);
        wallpaperAdapter.setStorageFavorites(storage);
        wallpaperAdapter.setOnFilterChangeListener(this);
        recycle_view_home_fragment.setHasFixedSize(true);
        recycle_view_home_fragment.setAdapter(wallpaperAdapter);
        recycle_view_home_fragment.setLayoutManager(gridLayoutManager);
    }


    private void showButton(){
        if (!is_show){
            button_return_to_top.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
            is_show =true;
        }

    }
    private void hideButton(){
        if (is_show){
            // Moves the button upward by its bottom coordinate, which pushes it just above its top
            // edge.
            button_return_to_top.animate().translationY(-button_return_to_top.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            is_show =false;
        }

    }
    private void initAction() {
    recycle_view_home_fragment.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // The button appears once the first visible item is past position 10 and hides again
            // nearer the top.
            if (gridLayoutManager.findFirstVisibleItemPosition()>10){
                showButton();
            }else{
                hideButton();
            }
            // Paging is checked only while scrolling down.
            if (dy > 0) {
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                // Example: 12 children shown from position 40 in a list of 52 gives 12 + 40 >= 52,
                // so the next page is requested.
                pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();
                // loading is cleared before a request and set again only after a non-empty
                // successful page or a network failure. This stops the scroll listener and loadMore
                // from starting overlapping requests.
                if (loading && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                    if (!isLastPage) {
                        loading = false;
                        loadNextWallpapers();
                    }
                }
            }
        }
    });
        // A pull-to-refresh and the error screen's retry button both restart from the category
        // request.
        swipe_refreshl_home_fragment.setOnRefreshListener(this::LoadCategories);
        button_try_again.setOnClickListener(view -> LoadCategories());
        button_return_to_top.setOnClickListener(view -> recycle_view_home_fragment.smoothScrollToPosition(0));
    }
    private void loadNextWallpapers() {
        // The footer spinner stays visible until the request returns, whatever the result.
        relative_layout_load_more.setVisibility(View.VISIBLE);
        apiRest apiRest = apiClient.getClient().create(apiRest.class);
        // Uses the same stored filter as loadWallpapers, so every page matches the filter in
        // force.
        Call<List<ImagesResult>> getWallpapers = apiRest.getWallpaper(from, limit, storage.getWallpaperFilter());
        getWallpapers.enqueue(new Callback<List<ImagesResult>>() {
            @Override
            public void onResponse(Call<List<ImagesResult>> call, Response<List<ImagesResult>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().size() !=0){
                    for (int i=0;i<response.body().size();i++){
                        imagesList.add(response.body().get(i));

                        item++;

                        // Example: after a reset, item reaches 15 on the 15th wallpaper, so one ad
                        // entry follows it and item returns to 0.
                        if (item.equals(lines_beetween_ads)){
                            item =0;
                            imagesList.add(new ImagesResult().setViewType(4));
                        }
                    }

                    // The adapter gets a new copy of the whole accumulated list, not only this
                    // page.
                    wallpaperAdapter.addAll(new ArrayList<>(imagesList));
                    wallpaperAdapter.notifyDataSetChanged();
                    from = from + limit;
                    loading = true;
                    // imagesList also counts header and ad entries, so this compares the next
                    // offset with a size that includes them.
                    if (from>imagesList.size()){
                        isLastPage = true;
                    }
                    // wallpaperList is rebuilt from scratch on each page and is not appended to.
                    wallpaperList.clear();
                    int index=1;
                    int start_index;
                    // Skips the header entries: two when the category header of view type 5 is
                    // first, otherwise one.
                    if (imagesList.size()>0 && imagesList.get(0).getViewType()==5){
                        start_index=2;
                    }else {
                        start_index=1;
                    }
                    for (int i=start_index;i<imagesList.size();i++){
                        if (imagesList.get(i).getViewType() !=4){
                            // index counts wallpapers from 1, so an ad goes before the 4th, 8th,
                            // 12th and so on. The first group therefore has 3 wallpapers and later
                            // groups have 4, which is what onOpenWallpaper's offset formula
                            // expects.
                            if (index%4 ==0){
                                wallpaperList.add(new ImagesResult().setViewType(4));
                            }
                            wallpaperList.add(imagesList.get(i));
                            index++;
                        }
                    }
                    // The viewer is given the longer list only while its dialog is showing.
                    // Otherwise it receives the list the next time it opens.
                    if (wallpaperViewScreen!=null && wallpaperViewScreen.getDialog()!=null && wallpaperViewScreen.getDialog().isShowing()){
                        wallpaperViewScreen.updateImagesResults(new ArrayList<>(wallpaperList));
                    }
                }
                // Hides the footer spinner after any response, including unsuccessful and empty
                // ones.
                relative_layout_load_more.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<ImagesResult>> call, Throwable t) {
                // Sets loading again after a network failure, so the next scroll to the end can
                // retry the same offset.
                loading = true;
                relative_layout_load_more.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets paging and ad spacing and empties both lists before the reload. The recycler stays
     * hidden until loadWallpapers reports a result.
     */
    private void LoadCategories() {
        item=0;
        from = 0;
        loading = true;
        isLastPage = false;
        imagesList.clear();
        categoryList.clear();
        recycle_view_home_fragment.setVisibility(View.GONE);
        image_view_empty.setVisibility(View.GONE);
        linear_layout_page_error.setVisibility(View.GONE);
        swipe_refreshl_home_fragment.setRefreshing(true);
        apiRest apiRest = apiClient.getClient().create(apiRest.class);
        Call<Categories> getCategories = apiRest.categoriesPopular("YOUR_API_TOKEN");
        getCategories.enqueue(new Callback<Categories>() {
            @Override
            public void onResponse(Call<Categories> call, Response<Categories> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResults().size() !=0){
                    // The category results are reversed in place before they are stored and passed
                    // to the adapter.
                    Collections.reverse(response.body().getResults());
                    categoryList.addAll(response.body().getResults());
                    wallpaperAdapter.setCategoryResults(new ArrayList<>(categoryList));
                    // The category header is added only when categories arrive. The view type 2
                    // entry is always added, so the list starts as [5, 2] or [2], which is what
                    // start_index of 2 or 1 relies on.
                    imagesList.add(new ImagesResult().setViewType(5));
                }
                imagesList.add(new ImagesResult().setViewType(2));
                loadWallpapers();
            }

            @Override
            public void onFailure(Call<Categories> call, Throwable t) {
                imagesList.add(new ImagesResult().setViewType(2));
                // A failed category request still goes on to load wallpapers, only without the
                // category header.
                loadWallpapers();
            }
        });
    }

    private void loadWallpapers() {
        apiRest apiRest = apiClient.getClient().create(apiRest.class);
        Call<List<ImagesResult>> getWallpapers = apiRest.getWallpaper(from, limit, storage.getWallpaperFilter());
        getWallpapers.enqueue(new Callback<List<ImagesResult>>() {
            @Override
            public void onResponse(Call<List<ImagesResult>> call, Response<List<ImagesResult>> response) {
                // There are three outcomes: a non-empty page shows the grid, an empty successful
                // page shows the empty image, and an unsuccessful response shows the error layout.
                if (response.isSuccessful() && response.body() != null){
                    if (response.body().size() !=0){

                        for (int i=0;i<response.body().size();i++){
                            imagesList.add(response.body().get(i));

                            item++;

                            if (item.equals(lines_beetween_ads)){
                                item =0;
                                imagesList.add(new ImagesResult().setViewType(4));
                            }
                        }


                        // The first page's entries are appended after the header entries that
                        // LoadCategories or onFilterChange placed in imagesList.
                        wallpaperAdapter.addAll(new ArrayList<>(imagesList));
                        wallpaperAdapter.notifyDataSetChanged();
                        loaded=true;
                        from = from + limit;
                        loading = true;
                        // Example: with both headers and only 10 wallpapers returned, the list
                        // holds 12 entries and from becomes 15, so 15 > 12 marks the last page.
                        if (from>imagesList.size()){
                            isLastPage = true;
                        }
                        // Rebuilds wallpaperList with the same header skipping and ad spacing as
                        // loadNextWallpapers.
                        wallpaperList.clear();
                        int index=1;
                        int start_index;
                        if (imagesList.size()>0 && imagesList.get(0).getViewType()==5){
                            start_index=2;
                        }else {
                            start_index=1;
                        }
                        for (int i=start_index;i<imagesList.size();i++){
                            if (imagesList.get(i).getViewType() !=4){
                                if (index%4 ==0){
                                    wallpaperList.add(new ImagesResult().setViewType(4));
                                }
                                wallpaperList.add(imagesList.get(i));
                                index++;
                            }
                        }

                        recycle_view_home_fragment.setVisibility(View.VISIBLE);
                        image_view_empty.setVisibility(View.GONE);
                        linear_layout_page_error.setVisibility(View.GONE);
                    }else {
                        // A successful but empty result shows the empty image and hides the grid
                        // and the error layout.
                        recycle_view_home_fragment.setVisibility(View.GONE);
                        image_view_empty.setVisibility(View.VISIBLE);
                        linear_layout_page_error.setVisibility(View.GONE);
                    }                }
                else {
                    // An unsuccessful response shows the error layout, whose retry button calls
                    // LoadCategories.
                    recycle_view_home_fragment.setVisibility(View.GONE);
                    image_view_empty.setVisibility(View.GONE);
                    linear_layout_page_error.setVisibility(View.VISIBLE);
                }
                // Stops the pull-to-refresh indicator in every response case, matching the
                // setRefreshing(true) in LoadCategories.
                swipe_refreshl_home_fragment.setRefreshing(false);
                relative_layout_load_more.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<ImagesResult>> call, Throwable t) {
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
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentResume() {
        isVisible=true;
        // Loads until a load has brought wallpapers, and only after onViewCreated has stored the
        // view. Later resumes keep the loaded list.
        if (!loaded && view !=null){
            LoadCategories();
        }
    }

    @Override
    public void onFragmentPause() {
        isVisible=false;
    }

    //implement Interstitial Ad
    public void setCount() {
        // Called after every wallpaper click, whether or not an ad was shown.
        this.count++;
    }
    public boolean shouldShowInterstitialAd() {
        // An ad is shown only on clicks where count is a multiple of 4 and an ad has finished
        // loading. Example: if no ad is ready when count is 4, count moves to 5 and the next
        // chance is at 8.
        return count % 4 == 0 && mInterstitialAd.isLoaded();
    }
    private void initInterstitialAdPrepare() {
        // Created in onViewCreated, so mInterstitialAd exists before any click reaches
        // shouldShowInterstitialAd.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Constant.admob_interstital_ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads a fresh ad after each one closes, so one is ready for the next eligible
                // click.
                requestNewInterstitial();
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Opens the viewer when the ad opens, using the position stored by
                // onWallpaperClick, because show() takes no position.
                onOpenWallpaper(position);
            }
        });
        requestNewInterstitial(); }

    private void requestNewInterstitial() {
        AdRequest adRequest;
        // With non-personalized consent, the request carries the AdMob "npa" extra set to "1",
        // which asks for non-personalized ads.
        if (ConsentInformation.getInstance(getActivity()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        mInterstitialAd.loadAd(adRequest); }
    /**
     * Holds the last clicked grid position for the ad listener in initInterstitialAdPrepare.
     */
    private int position=0;

    @Override
    public void onWallpaperClick(int position) {
        this.position=position;
        if (shouldShowInterstitialAd()) {
            // On this path the wallpaper opens from onAdOpened and not from here.
            mInterstitialAd.show();
        } else {
            onOpenWallpaper(position);
        }
        setCount();
    }

    private WallpaperViewScreen wallpaperViewScreen;

    public void onOpenWallpaper(int position) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // A viewer left under the same tag is removed in this transaction and reused rather than
        // rebuilt.
        wallpaperViewScreen = (WallpaperViewScreen) getChildFragmentManager().findFragmentByTag("wallpaperViewScreen");
        if (wallpaperViewScreen!=null){
            fragmentTransaction.remove(wallpaperViewScreen);
        }
        if (wallpaperViewScreen == null) {
            wallpaperViewScreen = new WallpaperViewScreen(this);
        }
        int safePosition;
        // Reads the first entry to tell whether the category header is present, which decides how
        // many header rows to subtract.
        int start_index=imagesList.get(0).getViewType() == 5 ? 2:1;
            // imagesList holds one ad entry after every 15 wallpapers, so each block is 16
            // entries. This subtracts the ads before the click and the header rows to get a
            // zero-based wallpaper index. Example: with both headers (start 2), position 18 gives
            // (18-2)/16 = 1 ad, so 18-1-2 = 15.
            int wallpaperIndex=position-((position-start_index)/16)-start_index; // Calculate the wallpaper index without ad items
            // Example: wallpaperIndex 15 gives (15 + 1) / 4 = 4 ads placed before the 4th, 8th,
            // 12th and 16th wallpapers, so safePosition is 19.
            int offset = ((wallpaperIndex+1) / 4); // Calculate how many ViewType 4 items are in front of the clicked item
            safePosition=wallpaperIndex+offset; // Adjust the position by adding the offset
        wallpaperViewScreen.setPosition(safePosition);
        // The viewer gets a copy, so later rebuilds of wallpaperList do not change it. New pages
        // reach it through updateImagesResults.
        wallpaperViewScreen.setImagesResults(new ArrayList<>(wallpaperList));
        wallpaperViewScreen.show(fragmentTransaction, "wallpaperViewScreen");
    }
    @Override
    public void loadMore(boolean isLoading) {
        // Uses the same loading and isLastPage gate as the scroll listener and ignores the
        // isLoading argument.
        if (loading && !isLastPage){
                loading =false;
                loadNextWallpapers();
        }
    }

    @Override
    public void onFilterChange() {
        item=0;
        from = 0;
        loading = true;
        isLastPage = false;
        imagesList.clear();
        // categoryList is not cleared here, so the category header stays if the last category
        // request returned results.
        if(!categoryList.isEmpty()){
            imagesList.add(new ImagesResult().setViewType(5));
        }
        imagesList.add(new ImagesResult().setViewType(2));
        // Example: if the adapter held 50 entries and only the 2 header entries remain, the range
        // removed starts at 2 and covers 48 items.
        int size = wallpaperAdapter.getImagesResults().size();
        wallpaperAdapter.addAll(new ArrayList<>(imagesList));
        wallpaperAdapter.notifyItemRangeRemoved(imagesList.size(),size-imagesList.size());
        // The footer spinner shows while loadWallpapers fetches the first filtered page, and that
        // method hides it again.
        relative_layout_load_more.setVisibility(View.VISIBLE);
        loadWallpapers();
    }
}
