/*
 * Shows one category's wallpapers in a three-column grid and reloads them on pull-to-refresh.
 * onCreate reads the category id and title from the intent, wires up the grid and the refresh
 * layout, then starts the first load. loadWallpapers asks the wallpaper list endpoint for that
 * category. Its callback runs on the main thread, fills the adapter and switches between the grid
 * and the empty text.
 */
package com.Ixvoro.Ringtones.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.ImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The wallpapers of one category: extras "cat_id" and "catname". Tapping one opens
 * WallpaperViewActivity through ImagesPaginationAdapter.
 */
public class CatWiseWallpaperActivity extends BaseActivity {

    private ImagesPaginationAdapter imagesAdapter;
    private SwipeRefreshLayout swipe_refresh_category;
    private RecyclerView recycle_view_category;
    private TextView text_view_empty;
    /**
     * Category id from the "cat_id" extra, sent as the category query of every load; it is null if
     * the extra is missing.
     */
    private String catId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("catname"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        catId = getIntent().getStringExtra("cat_id");

        imagesAdapter = new ImagesPaginationAdapter(this, 1);
        recycle_view_category = findViewById(R.id.recycle_view_category);
        recycle_view_category.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        recycle_view_category.setAdapter(imagesAdapter);
        text_view_empty = findViewById(R.id.text_view_empty);
        swipe_refresh_category = findViewById(R.id.swipe_refresh_category);
        // A pull calls the same loader as the first load, so both show the spinner and hit the
        // same endpoint.
        swipe_refresh_category.setOnRefreshListener(this::loadWallpapers);
        loadWallpapers();
    }

    private void loadWallpapers() {
        // The pull gesture sets this too, but setting it here also shows the spinner during the
        // first load started from onCreate.
        swipe_refresh_category.setRefreshing(true);
        apiClient.getClient().create(apiRest.class).getWallpaperByCategory(catId).enqueue(new Callback<List<ImagesResult>>() {
            @Override
            public void onResponse(@NonNull Call<List<ImagesResult>> call, @NonNull Response<List<ImagesResult>> response) {
                // A non-2xx reply or a null body is handled as an empty list, so the screen shows
                // the empty text rather than failing.
                List<ImagesResult> wallpapers = response.isSuccessful() && response.body() != null ? response.body() : new ArrayList<>();
                // The adapter's addAll gets a copy of the list, never the response body itself.
                imagesAdapter.addAll(new ArrayList<>(wallpapers));
                imagesAdapter.notifyDataSetChanged();
                // After a reply, exactly one of the grid and the empty text is visible.
                recycle_view_category.setVisibility(wallpapers.isEmpty() ? View.GONE : View.VISIBLE);
                text_view_empty.setVisibility(wallpapers.isEmpty() ? View.VISIBLE : View.GONE);
                swipe_refresh_category.setRefreshing(false);
            }

            // The last list stays; the empty text only shows when nothing was loaded before.
            @Override
            public void onFailure(@NonNull Call<List<ImagesResult>> call, @NonNull Throwable t) {
                text_view_empty.setVisibility(imagesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                swipe_refresh_category.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home item is the up arrow enabled in onCreate, and it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
