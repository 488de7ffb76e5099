/*
 * Lists image files from the app's wallpaper folder in a three-column grid through
 * DownloadAdapter. loadFiles builds the folder path and reads its plain files, sorted newest first
 * by modification time. It hands them to the adapter as arrayAdapter entries and switches between
 * the grid and the empty image. It runs on every onFragmentResume once the view exists, on
 * pull-to-refresh and on the retry button.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.DownloadAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.arrayAdapter;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wallpapers saved by the viewers, read from the folder they write to, newest first.
 */
public class DownloadFragment extends Fragment implements FragmentLifecycle {

    private SwipeRefreshLayout swipe_refreshl_download_fragment;
    private RecyclerView recycle_view_download_fragment;
    private ImageView image_view_empty;
    private Button button_try_again;
    private View view;
    private DownloadAdapter downloadAdapter;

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

        // Starts with an empty list; nothing is read from disk until the first loadFiles call.
        downloadAdapter = new DownloadAdapter(requireActivity(), new ArrayList<>());
        recycle_view_download_fragment.setHasFixedSize(true);
        recycle_view_download_fragment.setAdapter(downloadAdapter);
        recycle_view_download_fragment.setLayoutManager(new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false));

        swipe_refreshl_download_fragment.setOnRefreshListener(this::loadFiles);
        button_try_again.setOnClickListener(v -> loadFiles());
    }

    /**
     * Same root as WallpaperViewScreen's and WallpaperViewActivity's SaveImage.
     */
    private File getExternalFilesDir() {
        // Above Android 10 (API 29), the app-specific external files directory is used; on 10 and
        // below, the shared external storage root is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return requireActivity().getExternalFilesDir("");
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    private void loadFiles() {
        // Produces root/appFolderName/wallpaperFolderName. Concatenating a File with a string uses
        // the File's path.
        File folder = new File(getExternalFilesDir() + File.separator + Constant.appFolderName
                + File.separator + Constant.wallpaperFolderName);
        // listFiles returns null when the folder does not exist or cannot be read. That case
        // leaves items empty and shows the empty image.
        File[] files = folder.listFiles();
        ArrayList<Object> items = new ArrayList<>();
        if (files != null) {
            // The comparator compares b to a, which reverses the order, so later modification
            // times come first; files modified at 200 and 100 are listed 200, then 100.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                // Only plain files become entries, so subfolders are skipped.
                if (file.isFile()) {
                    items.add(new arrayAdapter(file.getAbsolutePath()));
                }
            }
        }
        // The adapter receives a newly built list on each load, followed by a full redraw.
        downloadAdapter.setArrayList(items);
        downloadAdapter.notifyDataSetChanged();
        if (items.isEmpty()) {
            image_view_empty.setVisibility(View.VISIBLE);
            recycle_view_download_fragment.setVisibility(View.GONE);
        } else {
            image_view_empty.setVisibility(View.GONE);
            recycle_view_download_fragment.setVisibility(View.VISIBLE);
        }
        // Stops any spinner that a swipe started.
        swipe_refreshl_download_fragment.setRefreshing(false);
    }

    @Override
    public void onFragmentResume() {
        // Reloads on every resume, so files saved while away appear; a resume before onViewCreated
        // is ignored.
        if (view != null) {
            loadFiles();
        }
    }

    @Override
    public void onFragmentPause() {

    }
}
