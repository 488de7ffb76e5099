/*
 * Lists one category's ringtones with inline previews. onCreate builds a player owned by this
 * activity, hands it to RingtoneAdapter and then loads. Each load stops any preview, fetches the
 * category's ringtones and puts the returned list straight into the adapter. The preview stops in
 * onPause and the player is released in onDestroy, so the adapter must not play after that.
 */
package com.Ixvoro.Ringtones.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.RingtoneAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The ringtones of one category: extras "id" (category id) and "title".
 */
public class CategoryActivity extends BaseActivity {

    /**
     * Owned here and shared with the adapter for every row's preview; it is released in onDestroy.
     */
    private SimpleExoPlayer player;
    private RingtoneAdapter ringtoneAdapter;
    private SwipeRefreshLayout swipe_refresh_category;
    private TextView text_view_empty;
    /**
     * Category id from the "id" extra, sent as the category query of the ringtone list request.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        id = getIntent().getStringExtra("id");

        player = new SimpleExoPlayer.Builder(this).build();
        // With downloads and maker both false, the adapter plays each ringtone's server URL; the
        // string is the user agent given to the data source factory.
        ringtoneAdapter = new RingtoneAdapter(this, player, new DefaultDataSourceFactory(this, "ExoplayerDemo"), false);
        RecyclerView recyclerView = findViewById(R.id.recycle_view_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(ringtoneAdapter);
        text_view_empty = findViewById(R.id.text_view_empty);
        swipe_refresh_category = findViewById(R.id.swipe_refresh_category);
        swipe_refresh_category.setOnRefreshListener(this::loadRingtones);
        loadRingtones();
    }

    private void loadRingtones() {
        // Stops the preview and clears its state first, since the list that preview belongs to may
        // be replaced by this load.
        ringtoneAdapter.stop();
        swipe_refresh_category.setRefreshing(true);
        apiClient.getClient().create(apiRest.class).getRingtoneByCategory(id).enqueue(new Callback<List<Ringtone>>() {
            @Override
            public void onResponse(@NonNull Call<List<Ringtone>> call, @NonNull Response<List<Ringtone>> response) {
                // A non-2xx reply or a null body counts as no ringtones.
                List<Ringtone> ringtones = response.isSuccessful() && response.body() != null ? response.body() : new ArrayList<>();
                // The adapter keeps this list object itself rather than a copy.
                ringtoneAdapter.setRingtoneList(ringtones);
                ringtoneAdapter.notifyDataSetChanged();
                text_view_empty.setVisibility(ringtones.isEmpty() ? View.VISIBLE : View.GONE);
                swipe_refresh_category.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<Ringtone>> call, @NonNull Throwable t) {
                // The previous list is not cleared, while the empty text is made visible.
                text_view_empty.setVisibility(View.VISIBLE);
                swipe_refresh_category.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the preview and resets the playing row.
        ringtoneAdapter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
