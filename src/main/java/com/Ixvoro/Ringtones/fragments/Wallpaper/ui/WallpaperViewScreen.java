/*
 * A full-screen dialog that pages horizontally through wallpaper items and shows the current
 * page's image as a backdrop, with its name and download count. It offers download, share,
 * favorite, "set as" and home/lock-screen actions for that page. The field position tracks the
 * page on screen, and every action handler reads it through adapter.getItem. The chosen action is
 * stored in actiontype so that completeAction can run it later: at once for free items, or after a
 * rewarded video grants the reward for premium ones. Each action fetches the image in an AsyncTask
 * and applies it in onPostExecute, guarded by isShowing because the dialog may already be gone.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.WallpaperViewAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.LoadMoreCallbackListener;
import com.Ixvoro.Ringtones.manager.PagerSnapHelperListenable;
import com.Ixvoro.Ringtones.manager.PagerStateListener;
import com.Ixvoro.Ringtones.manager.PrefManager;
import com.bumptech.glide.Glide;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WallpaperViewScreen extends DialogFragment {

    /**
     * The pending action, set by each click handler before the premium check. completeAction
     * switches on it, and a switch on a null enum throws, so every path that reaches
     * completeAction sets it first.
     */
    ACTIONTYPE actiontype;

    /**
     * The four actions completeAction dispatches on; the "both screens" option is handled directly
     * by its own click listener and has no entry here.
     */
    enum ACTIONTYPE {
        LOCKSCREEN,
        WALLPAPER,
        SETAS,
        DOWNLOAD,
    }

    /**
     * Created in onViewCreated; the favorites menu entry and checkFavoriteItem read and write the
     * stored favorites through it.
     */
    FavoritesStorage wallpaperSharedPreference;
    private static final String TAG = "WallpaperViewScreen";
    WallpaperViewAdapter adapter;
    /**
     * The host activity, captured at the start of onViewCreated and null before that; isShowing
     * checks it because the async callbacks use it.
     */
    Activity context;
    /**
     * Defaults to an empty list, so the pager stays empty if setImagesResults is not called before
     * the view is created.
     */
    private ArrayList<ImagesResult> imagesResults = new ArrayList<>();
    private RecyclerView mViewPager;
    /**
     * Mirrors whether the wallpaper/lock sub-options are shown; only openSubMenusFab and
     * closeSubMenusFab change it, and the setaswallpaper toggle reads it.
     */
    private boolean fabExpanded = false;
    LinearLayout layoutwallpaper, layoutlock, layoutboth;
    FrameLayout fabFrame;

    ImageView closeiv, setaswallpaper, menuiv, downloadwallpaper, editwallpaper, downloadiv;
    RelativeLayout toprl;
    LinearLayout bottomll;
    TextView imagenametv, downloadtv;
    ImageView bgimageiv;
    /**
     * Index of the page on screen. The value from setPosition is used once for the initial scroll;
     * after that onPageSelected overwrites it. Every action looks up its item with this index.
     */
    int position = 0;

    ProgressBar wallpaper_progress;

    public WallpaperViewScreen() {
    }

    /**
     * Null when the no-argument constructor is used, which is also what the system uses when it
     * recreates the fragment; onLoadMore checks for null and then does nothing.
     */
    LoadMoreCallbackListener moreCallbackListener;

    public WallpaperViewScreen(LoadMoreCallbackListener moreCallbackListener) {
        this.moreCallbackListener = moreCallbackListener;
    }

    /**
     * Only stores the reference; onViewCreated hands it to the adapter, so a call after the view
     * exists does not reach the pager — use updateImagesResults then.
     */
    public void setImagesResults(ArrayList<ImagesResult> imagesResults) {
        this.imagesResults = imagesResults;
    }

    /**
     * adapter exists only after onViewCreated, so calling this earlier throws. The passed list
     * replaces the pager's list through addCardItem, so callers pass the whole list.
     */
    public void updateImagesResults(ArrayList<ImagesResult> imagesResults) {
        this.imagesResults = imagesResults;
        adapter.addCardItem(imagesResults);
    }

    /**
     * Must be called before the view is created to choose the first page shown; a later call only
     * changes which item later actions use until the next page change.
     */
    public void setPosition(int pos) {
        position = pos;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view to its dialog
        // itself.
        View view = inflater.inflate(R.layout.activity_wallpaper_view_trending, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come first: initRewarded and loadRewardedVideoAd both use context, and
        // loadRewardedVideoAd needs the instance that initRewarded creates.
        context = this.getActivity();
        initRewarded();
        loadRewardedVideoAd();
        downloadiv = view.findViewById(R.id.downloadiv);
        wallpaper_progress = view.findViewById(R.id.wallpaper_progress);
        mViewPager = view.findViewById(R.id.viewPager1);
        setaswallpaper = view.findViewById(R.id.setaswallpaper);
        editwallpaper = view.findViewById(R.id.editwallpaper);
        imagenametv = view.findViewById(R.id.imagenametv);
        downloadtv = view.findViewById(R.id.downloadtv);
        downloadwallpaper = view.findViewById(R.id.downloadwallpaper);
        closeiv = view.findViewById(R.id.closeiv);
        menuiv = view.findViewById(R.id.menuiv);
        bgimageiv = view.findViewById(R.id.bgimageiv);
        bottomll = view.findViewById(R.id.bottomll);
        toprl = view.findViewById(R.id.toprl);
        ImageView iv2 = view.findViewById(R.id.blurbgiv);
        // 200 out of 255 makes the overlay background about 78% opaque (200 / 255 ≈ 0.78), letting
        // some of the backdrop show through.
        int intAlpha = 200;
        iv2.getBackground().setAlpha(intAlpha);

        layoutwallpaper = view.findViewById(R.id.layoutwallpaper);
        layoutlock = view.findViewById(R.id.layoutlock);
        layoutboth = view.findViewById(R.id.layoutboth);
        fabFrame = view.findViewById(R.id.fabFrame);

        // Ad
        try {
            LinearLayout ad_layout = view.findViewById(R.id.ad_layout);

            AdView adView = new AdView(context);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(Constant.admob_banner_ad_id);

            AdRequest adRequest;
            // With non-personalized consent the request carries the "npa" = "1" extra, which asks
            // the ad network for non-personalized ads; otherwise a plain request is sent.
            if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            adView.loadAd(adRequest);

            ad_layout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is built before any listener is attached, because the click handlers and
        // onPageSelected all read it.
        adapter = new WallpaperViewAdapter(getActivity());
        adapter.addCardItem(imagesResults);
        // Asks for storage write permission when the viewer opens, ahead of any download.
        check();
        wallpaperSharedPreference = new FavoritesStorage(context);

        Log.e("clickedposIN", position + "");
        fabFrame.setOnClickListener(view1 -> closeSubMenusFab());
        // Free items run the action at once. For premium items the action runs at once only if a
        // reward is already pending; otherwise showDialog offers the rewarded video, and
        // onRewarded later calls completeAction with the actiontype set here. A null item (for
        // example a position with no data) does nothing.
        downloadwallpaper.setOnClickListener(view1 -> {
            actiontype = ACTIONTYPE.DOWNLOAD;

            ImagesResult Result = adapter.getItem(position);

            if (Result != null) {
                if (Result.getPremium()) {
                    if (isRewardReceived) {
                        completeAction();
                    } else {
                        showDialog();
                    }
                } else {
                    completeAction();
                }
            }
        });
        menuiv.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, menuiv);
            //inflating menu from xml resource
            popup.inflate(R.menu.popupmenu);
            //adding click listener
            popup.setOnMenuItemClickListener(item -> {
                ImagesResult Result = adapter.getItem(position);
                if (Result != null) {
                    switch (item.getItemId()) {
                        case R.id.menu_add_fav:
                            // Favorites are matched by id, so adding the same wallpaper twice only
                            // shows the "already added" toast.
                            if (checkFavoriteItem(Result)) {
                                showToast(getString(R.string.already_added_in_collection));
                            } else {
                                ArrayList<ImagesResult> favorites = wallpaperSharedPreference.loadFavoriteWallpaper();
                                // A missing favorites list is treated as empty.
                                if (favorites == null)
                                    favorites = new ArrayList<ImagesResult>();
                                favorites.add(Result);

                                wallpaperSharedPreference.storeFavoriteWallpaper(favorites);
                                showToast(getString(R.string.add_to_favorites));
                            }
                            break;
                        case R.id.menu_share:
                            // The share URL is built the same way as for all other actions: the
                            // base image URL followed by the item's image path.
                            new ShareImage().execute(Constant.image_url + Result.getImage());
                            break;
                        case R.id.menu_download:
                            // Same premium gating as the download button: free items or a pending
                            // reward run the action, otherwise the reward dialog is shown.
                            actiontype = ACTIONTYPE.DOWNLOAD;
                            if (Result.getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }
                            break;
                        case R.id.menu_setas:
                            // "Set as" goes through the same gating; completeAction then starts
                            // SetAs, which hands the image to another app.
                            actiontype = ACTIONTYPE.SETAS;
                            if (Result.getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }
                            break;
                        default:
                            // Returning false tells the popup this item was not handled here;
                            // handled items, and every item when the page has no data, fall
                            // through to return true.
                            return false;
                    }
                }
                return true;
            });
            //displaying the popup
            popup.show();
        });
        closeiv.setOnClickListener(view12 -> dismiss());

        // The adapter must be attached before scrollToPosition, which then jumps straight to the
        // requested page without animation.
        mViewPager.setAdapter(adapter);
        if (mViewPager != null && position >= 0) {
            mViewPager.scrollToPosition(position);
        }
        // The listener keeps the shared position in step with the visible page and forwards
        // load-more requests to the optional listener.
        new PagerSnapHelperListenable().attachToRecyclerView(mViewPager, new PagerStateListener() {
            @Override
            public void onPageSelected(int position) {
                // The qualifier is needed because the parameter named position shadows the field.
                WallpaperViewScreen.this.position = position;
                ImagesResult data = adapter.getItem(WallpaperViewScreen.this.position);
                if (data != null) {
                    // view type 4 is an advertisement page
                    if (data.getViewType() == 4) {
                        // On advertisement pages the download count, menu and bottom bar are
                        // hidden and the backdrop becomes a plain dark image, so no item actions
                        // are offered there.
                        bottomll.setVisibility(View.GONE);
                        menuiv.setVisibility(View.GONE);
                        Glide.with(context).load(R.drawable.bg_dark_color).into(bgimageiv);
                        imagenametv.setText(getString(R.string.advertisement));
                        downloadtv.setVisibility(View.GONE);
                        downloadiv.setVisibility(View.GONE);
                    } else {
                        // The backdrop uses the same URL pattern as the actions, so it shows
                        // exactly the image that would be set or downloaded.
                        Glide.with(context).load(Constant.image_url + data.getImage()).into(bgimageiv);
                        imagenametv.setText(String.valueOf(data.getImage_name()));
                        downloadtv.setText(Constant.format(data.getDownload()));
                        bottomll.setVisibility(View.VISIBLE);
                        menuiv.setVisibility(View.VISIBLE);
                        downloadtv.setVisibility(View.VISIBLE);
                        downloadiv.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onLoadMore(boolean islast) {
                if (moreCallbackListener != null) {
                    moreCallbackListener.loadMore(islast);
                }
            }
        });
        // Tapping the button toggles the sub-options according to fabExpanded.
        setaswallpaper.setOnClickListener(view13 -> {
            if (fabExpanded) {
                closeSubMenusFab();
            } else {
                openSubMenusFab();
            }
        });
        // Starts collapsed so the visible state matches fabExpanded being false.
        closeSubMenusFab();
        // The sub-options collapse before the action starts, then the same premium gating as the
        // other buttons applies.
        layoutwallpaper.setOnClickListener(view14 -> {
            actiontype = ACTIONTYPE.WALLPAPER;
            closeSubMenusFab();
            ImagesResult Result = adapter.getItem(position);
            if (Result != null) {
                if (Result.getPremium()) {
                    if (isRewardReceived) {
                        completeAction();
                    } else {
                        showDialog();
                    }
                } else {
                    completeAction();
                }
            }
        });
        layoutlock.setOnClickListener(view14 -> {
            actiontype = ACTIONTYPE.LOCKSCREEN;
            closeSubMenusFab();
            ImagesResult Result = adapter.getItem(position);
            if (Result != null) {
                if (Result.getPremium()) {
                    if (isRewardReceived) {
                        completeAction();
                    } else {
                        showDialog();
                    }
                } else {
                    completeAction();
                }
            }
        });
        // Unlike the other two options, this one sets no actiontype and does no premium check: it
        // records the download and starts SetAsBoth directly.
        layoutboth.setOnClickListener(view14 -> {
            closeSubMenusFab();
            ImagesResult Result = adapter.getItem(position);
            if (Result != null) {
                downloadWallpaperCount("" + Result.getId());
                new SetAsBoth().execute(Constant.image_url + Result.getImage());
            }
        });

    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 1080 / 2.75 ≈ 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getContext(), adWidth);
    }

    /**
     * Hides the wallpaper and lock options and the frame behind them; layoutboth is not touched
     * here or in openSubMenusFab.
     */
    private void closeSubMenusFab() {
        layoutwallpaper.setVisibility(View.INVISIBLE);
        layoutlock.setVisibility(View.INVISIBLE);
        fabFrame.setVisibility(View.INVISIBLE);
        setaswallpaper.setImageResource(R.drawable.setas);
        fabExpanded = false;
    }

    /**
     * Shows the wallpaper and lock options together with the frame, whose own click listener
     * collapses them again.
     */
    private void openSubMenusFab() {
        layoutwallpaper.setVisibility(View.VISIBLE);
        layoutlock.setVisibility(View.VISIBLE);
        fabFrame.setVisibility(View.VISIBLE);
        setaswallpaper.setImageResource(R.drawable.setas);
        fabExpanded = true;
    }


    /**
     * On API 30 and above the app-specific external directory is used; on API 29 and below the
     * shared external storage root is used. requireActivity throws if the fragment is no longer
     * attached.
     */
    private File getExternalFilesDir() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return requireActivity().getExternalFilesDir("");
        }else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Saves into root/app folder/wallpaper folder, creating any folder that is missing, then
     * writes the bitmap as a JPEG at quality 90. Any exception, including a null bitmap, is only
     * logged, and the success toast is then not shown.
     */
    private void SaveImage(Bitmap finalBitmap) {
        try {
            File myAppDir;

            // Creates the app folder first; the wallpaper folder's mkdirs below would also create
            // it if this step were skipped.
            if (!new File(getExternalFilesDir() + File.separator + Constant.appFolderName).exists()) {
                myAppDir = new File(getExternalFilesDir() + File.separator + Constant.appFolderName);
                myAppDir.mkdirs();
            }

            File myProworkDir = new File(getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.wallpaperFolderName);

            if (!myProworkDir.exists()) {
                myProworkDir = new File(getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.wallpaperFolderName);
                myProworkDir.mkdirs();
            }

            // The name is "Image-" plus a number from 0 to 9999, for example Image-4821.jpg. If an
            // earlier save drew the same number, another number is drawn, so no saved file is lost.
            Random generator = new Random();
            int n = 10000;
            n = generator.nextInt(n);
            String fname = "Image-" + n + ".jpg";
            File file = new File(myProworkDir, fname);
            while (file.exists()) {
                file = new File(myProworkDir, "Image-" + generator.nextInt(10000) + ".jpg");
            }
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            showToast(getString(R.string.image_saved_to_gallery));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the permission is already granted; otherwise it asks for it, and the
     * result comes back in onRequestPermissionsResult.
     */
    public void check() {
        int permissionCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        // Both branches send the same request; when the system says a rationale should be shown, a
        // toast explaining the need is added.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            showToast(getString(R.string.storage_permission_needed));
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Request code 0 matches the one used in requestStoragePermission. On denial a toast is
        // shown, and the request is made again only while the system still offers its dialog.
        if (requestCode == 0) {
            // Only one permission is requested, so exactly one result is expected; an empty array,
            // which is what an interrupted request returns, is treated as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast(getString(R.string.storage_permission_granted));
            } else {
                showToast(getString(R.string.storage_permission_needed));
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A linear scan over the stored favorites that stops at the first id match; a null stored list
     * means the item is not a favorite.
     */
    public boolean checkFavoriteItem(ImagesResult checkFavoriteItem) {
        boolean check = false;
        List<ImagesResult> favorites = wallpaperSharedPreference.loadFavoriteWallpaper();
        if (favorites != null) {
            for (ImagesResult Result : favorites) {
                if (check(Result, checkFavoriteItem)) {
                    check = true;
                    Log.d("Check", "" + Result);
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Two items count as the same favorite when their ids are equal; no other field is compared.
     */
    public boolean check(ImagesResult album1, ImagesResult album2) {
        return album1.getId() == album2.getId();
    }

    /**
     * Sends the download-count request asynchronously and only logs the outcome, so the action
     * that called it goes ahead whether or not the request succeeds.
     */
    public void downloadWallpaperCount(String wallpaperId) {
        apiRest service = apiClient.getClient().create(apiRest.class);
        Call<RequestBody> downcall = service.downloadWallpaperCount(wallpaperId);
        downcall.enqueue(new Callback<RequestBody>() {
            @Override
            public void onResponse(Call<RequestBody> call, Response<RequestBody> response) {

                Log.e("meessage", response.message());
            }

            @Override
            public void onFailure(Call<RequestBody> call, Throwable t) {
                Log.e("meessage", t.getMessage());
            }
        });
    }

    /**
     * Fetches the image off the main thread, then sets it as the home-screen wallpaper in
     * onPostExecute and offers the rating prompt.
     */
    private class SetAsWallOnly extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.VISIBLE);
            }
        }


        @Override
        protected Bitmap doInBackground(String... strings) {
            // decodeStream returns null for data it cannot decode, and any exception leaves image
            // null; onPostExecute then shows the server-error toast. The try-with-resources closes
            // the stream in every case.
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                WallpaperManager wMan;
                try {
                    // If the dialog has been dismissed by the time the download finishes, the
                    // wallpaper is not applied.
                    if (isShowing()) {
                        wMan = WallpaperManager.getInstance(context.getApplicationContext());
                        // FLAG_SYSTEM exists only from API 24. Below that there is no separate lock
                        // screen wallpaper, and the plain call sets the home screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wMan.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wMan.setBitmap(bitmap);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isShowing()) {
                    showToast(getString(R.string.wallpaper_applied));
                }
                // Called without a guard because showDialog(Context) checks isShowing itself.
                showDialog(context);
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
            // The progress bar is hidden after both success and failure.
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same flow as SetAsWallOnly, but targets the lock screen. Below API 24 there is no
     * lock-screen flag, so no wallpaper is set there, yet the toast and prompt still follow.
     */
    private class SetAsLockOnly extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                WallpaperManager wMan;
                try {
                    if (isShowing()) {
                        wMan = WallpaperManager.getInstance(context.getApplicationContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wMan.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isShowing()) {
                    showToast(getString(R.string.wallpaper_applied));
                }
                showDialog(context);
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On API 24 and above the lock screen is set first with FLAG_LOCK, then the plain setBitmap
     * call runs; below API 24 only the plain call runs. An IOException from the first call skips
     * the second.
     */
    private class SetAsBoth extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                WallpaperManager wMan;
                try {
                    if (isShowing()) {
                        wMan = WallpaperManager.getInstance(context.getApplicationContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wMan.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        }
                        wMan.setBitmap(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isShowing()) {
                    showToast(getString(R.string.wallpaper_applied));
                }
                showDialog(context);
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
            if (wallpaper_progress != null) {
                wallpaper_progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the fetched bitmap to "toshare.jpg" in the external cache at quality 100, decodes it
     * back from that file and passes it to SaveImage, which stores a quality-90 copy under a
     * random name. Each download overwrites the same cache file. No progress bar is shown for this
     * task.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                File cachePath = context.getExternalCacheDir();
                File newFile = new File(cachePath, "toshare.jpg");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(newFile);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        Bitmap shareImage = BitmapFactory.decodeFile(newFile.toString());
                        SaveImage(shareImage);
                    } else {
                        if (isShowing()) {
                            showToast(getString(R.string.went_wrong));
                        }
                    }
                } catch (IOException e) {
                    Log.d("Exceptionforshare", "" + e);
                }
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
        }
    }

    /**
     * Inserts the bitmap into the device's image collection, which adds a new entry each time, and
     * sends that content URI through a share chooser.
     */
    private class ShareImage extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (isShowing()) {
                    Intent shareintent = new Intent(Intent.ACTION_SEND);
                    shareintent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    bitmap, "", null)));
                    shareintent.setType("image/*");
                    startActivity(Intent.createChooser(shareintent, getString(R.string.share_via)));
                }
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
        }
    }

    /**
     * Adds the image to the device's image collection, then offers it through an
     * ACTION_ATTACH_DATA chooser so the user picks which app uses it. The read-permission flag
     * lets the chosen app open the content URI.
     */
    private class SetAs extends AsyncTask<String, Void, Bitmap> {
        Bitmap image = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageurl = strings[0];
            try (InputStream stream = new URL(imageurl).openStream()) {
                image = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (isShowing()) {
                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "", null));
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "image/jpg");
                    intent.putExtra("mimeType", "image/jpg");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 200);
                }
            } else {
                if (isShowing()) {
                    showToast(getString(R.string.error_server));
                }
            }
        }
    }

    /**
     * Rebuilt on every showDialog() call; the rewarded-ad callbacks dismiss it, so the ad listener
     * relies on it having been created first.
     */
    private Dialog rewardDialog;

    /**
     * The prompt keeps appearing after each successful set until "sure" is tapped here or in another
     * viewer's prompt, which sets NOT_RATE_APP to "TRUE". "Not now" only closes the dialog.
     */
    private void showDialog(Context context) {
        if (isShowing()) {
            PrefManager prefManager = new PrefManager(context.getApplicationContext());
            // The prompt is skipped once NOT_RATE_APP holds "TRUE", which only the "sure" button
            // below writes.
            if (!prefManager.getString("NOT_RATE_APP").equals("TRUE")) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom);
                dialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(Color.TRANSPARENT));
                TextView tv = dialog.findViewById(R.id.rate_message);
                // The success text and the rating request are joined directly into a single
                // message.
                tv.setText(getText(R.string.wallpaper_set_successfully).toString() + getText(R.string.rating_message).toString());
                TextView tv_not_now = dialog.findViewById(R.id.tv_dialog_not_now);
                tv_not_now.setOnClickListener(v -> dialog.dismiss());
                TextView tv_sure = dialog.findViewById(R.id.tv_dialog_yes_sure);
                tv_sure.setOnClickListener(v -> {
                    prefManager.setString("NOT_RATE_APP", "TRUE");
                    // Opens the store app's page for this package; if no app handles that scheme,
                    // the ActivityNotFoundException leads to the web page instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }
        }
    }

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set when the user taps "watch" before an ad has loaded, so the load callback shows the ad as
     * soon as it arrives, and the failure callback runs the action anyway.
     */
    private Boolean autoDisplay = false;
    /**
     * onRewarded sets this and calls completeAction, which clears it at once, so one reward pays
     * for exactly the one pending action.
     */
    boolean isRewardReceived = false;

    /**
     * Wires the listener that links ad events to the reward dialog and the pending action. It must
     * run before loadRewardedVideoAd, which uses mRewardedVideoAd.
     */
    public void initRewarded() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // autoDisplay is cleared before showing, so the reload that follows each close
                // does not pop the next ad up by itself.
                if (autoDisplay) {
                    autoDisplay = false;
                    mRewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Starts loading the next ad right away, so it is ready for the next premium
                // action, and closes the reward dialog.
                loadRewardedVideoAd();
                rewardDialog.dismiss();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The reward unlocks the action the user chose earlier, whose type is still stored
                // in actiontype.
                rewardDialog.dismiss();
                isRewardReceived = true;
                completeAction();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.e(TAG, "onRewardedVideoAdFailedToLoad " + i);
                // Only when the user asked for the ad and it failed to load: the dialog closes,
                // another load is started and the action runs without a reward, so the user is not
                // left stuck.
                if (autoDisplay) {
                    if (isShowing()) {
                        rewardDialog.dismiss();
                        loadRewardedVideoAd();
                        autoDisplay = false;
                        completeAction();
                    }
                }

            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });


    }

    /**
     * Uses the same consent rule as the banner: non-personalized consent adds the "npa" extra.
     */
    private void loadRewardedVideoAd() {
        AdRequest adRequest;
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        mRewardedVideoAd.loadAd(Constant.admob_reward_ad_id,
                adRequest);
    }

    /**
     * Builds a fresh reward dialog each time it is called. Its "watch" text either shows a loaded
     * ad or starts a load and waits for the listener callbacks.
     */
    public void showDialog() {
        rewardDialog = new Dialog(context, R.style.Theme_Dialog);
        rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rewardDialog.setCancelable(true);
        rewardDialog.setContentView(R.layout.dialog_subscribe);
        final Window window = rewardDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp = window.getAttributes();
            // wlp is the same attributes object, so setting it back keeps this layout.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setAttributes(wlp);

        }
        TextView tv = rewardDialog.findViewById(R.id.text_view_watch_ads);
        tv.setOnClickListener(v -> {
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                // The label change tells the user the ad is still loading. onRewardedVideoAdLoaded
                // then shows it, or onRewardedVideoAdFailedToLoad runs the action without it.
                autoDisplay = true;
                loadRewardedVideoAd();
                tv.setText(R.string.ad_loading);
            }
        });
        // Returning true consumes every key event; back is handled here by dismissing, and all
        // other keys are ignored while the dialog is open.
        rewardDialog.setOnKeyListener((arg0, keyCode, arg2) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                rewardDialog.dismiss();
            }
            return true;
        });
        rewardDialog.show();
    }

    @Override
    public int getTheme() {
        // DialogFragment applies this style to the dialog it creates for this screen.
        return R.style.DialogTheme;
    }

    /**
     * The toast is skipped once the fragment is detached or hidden, which can happen before an
     * async callback arrives.
     */
    private void showToast(String message) {
        if (isShowing()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the reward flag first, so a pending reward is used up even when the current item is
     * null. Each case records the download and then starts a new task, since an AsyncTask instance
     * can run only once.
     */
    private void completeAction() {
        isRewardReceived = false;
        ImagesResult Result = adapter.getItem(position);
        if (Result != null) {
            switch (actiontype) {
                case LOCKSCREEN: {
                    downloadWallpaperCount("" + Result.getId());
                    new SetAsLockOnly().execute(Constant.image_url + Result.getImage());
                    break;
                }
                case WALLPAPER: {
                    downloadWallpaperCount("" + Result.getId());
                    new SetAsWallOnly().execute(Constant.image_url + Result.getImage());
                    break;
                }
                case SETAS: {
                    downloadWallpaperCount("" + Result.getId());
                    new SetAs().execute(Constant.image_url + Result.getImage());
                    break;
                }
                case DOWNLOAD: {
                    Log.e("Downloadd", Constant.image_url + Result.getImage());
                    downloadWallpaperCount("" + Result.getId());
                    new DownloadImage().execute(Constant.image_url + Result.getImage());
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The rewarded ad instance is told about resume and pause so it stays in step with the
        // fragment's lifecycle.
        mRewardedVideoAd.resume(context);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(context);
        super.onPause();
    }

    /**
     * True only while the fragment is attached, not being removed, visible and has both a
     * framework context and the captured activity. Every UI step taken from an async or ad
     * callback is gated on this.
     */
    private boolean isShowing() {
        return isAdded() && !isRemoving() && isVisible() && getContext() != null && context != null;
    }

}
