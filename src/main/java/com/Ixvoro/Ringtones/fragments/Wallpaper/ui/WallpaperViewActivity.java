/*
 * Shows a swipeable full-screen viewer over the wallpaper list held in the static
 * ImagesPaginationAdapter.mCardAdapter1, opened at the card given by the intent's "position"
 * extra. Buttons and popup menus read the pager's current card. For premium cards they open a
 * rewarded-video dialog, and free cards run completeAction at once. completeAction dispatches on
 * the shared actiontype and position fields to an AsyncTask that fetches the image URL off the UI
 * thread, then saves, offers or applies the bitmap on the UI thread. Those two fields must be set
 * before completeAction runs, because the reward callbacks call it later and rely on them still
 * naming the chosen action. Favorites are read and rewritten as a whole list through
 * FavoritesStorage and matched by id.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.ImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.PrefManager;
import com.Ixvoro.Ringtones.manager.ShadowTransformer;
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

/**
 * The "type" extra picks the menu: 1 shows the menu with add-to-favorites, 2 shows the menu with
 * remove-from-favorites, and any other value leaves the menu button doing nothing on tap.
 */
public class WallpaperViewActivity extends AppCompatActivity {

    ImageView bgimageiv;
    ProgressBar wallpaper_progress;
    ImageView downloadiv;
    ImageView closeiv;
    ImageView menuiv;
    /**
     * Index into mCardAdapter1.mData. It starts from the intent and is reset to the pager's
     * current item by each gated action. completeAction reads it, possibly only after a rewarded
     * ad has played.
     */
    int position;
    /**
     * Read once in onCreate from the intent, defaulting to 1; only the menu button listener
     * consults it.
     */
    int type;
    LinearLayout layoutwallpaper;
    LinearLayout layoutlock;
    LinearLayout layoutboth;
    public ShadowTransformer mCardShadowTransformer1;
    private ViewPager mViewPager;
    ImageView setaswallpaper;
    FrameLayout fabFrame;
    TextView imagenametv;
    TextView downloadtv;
    LinearLayout bottomll;
    RelativeLayout toprl;
    ImageView editwallpaper;

    ImageView downloadwallpaper;

    private static final String TAG = "WallpaperViewScreen";
    FavoritesStorage wallpaperSharedPreference;

    /**
     * True while the home and lock sub-buttons are visible; only openSubMenusFab and
     * closeSubMenusFab change it.
     */
    private boolean fabExpanded = false;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Set when the user taps watch before an ad has loaded. The load callback then shows the ad as
     * soon as it arrives, and the failure callback completes the action without a reward.
     */
    private Boolean autoDisplay = false;
    /**
     * onRewarded sets this just before calling completeAction, which clears it straight away, so
     * one reward pays for exactly one action.
     */
    boolean isRewardReceived = false;
    /**
     * Rebuilt by each showDialog() call; the reward callbacks dismiss whichever dialog was built
     * last.
     */
    private Dialog rewardDialog;

    /**
     * Chosen by the tapped control and read by completeAction's switch; it stays set until another
     * gated action overwrites it.
     */
    WallpaperViewScreen.ACTIONTYPE actiontype;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_view);

        // initRewarded must run first, because loadRewardedVideoAd uses mRewardedVideoAd and the
        // listener has to be attached before a load can finish. Loading now means an ad is often
        // ready by the time a premium card is chosen.
        initRewarded();
        loadRewardedVideoAd();

        // Any failure while building the banner is only logged, and the screen carries on without
        // an ad.
        try {
            LinearLayout adLayout = findViewById(R.id.ad_layout);
            AdView adView = new AdView(WallpaperViewActivity.this);
            // The banner takes the adaptive width computed by getAdSize for the current
            // orientation.
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(Constant.admob_banner_ad_id);
            AdRequest adRequest;
            // With non-personalized consent, the "npa" extra set to "1" asks AdMob for
            // non-personalized ads; any other status sends a plain request.
            if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            adView.loadAd(adRequest);
            adLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must exist before the menus can run, since add and remove both read and write favorites
        // through it.
        wallpaperSharedPreference = new FavoritesStorage(this);

        // Asks for storage permission whenever the viewer opens without it; the answer arrives in
        // onRequestPermissionsResult.
        check();

        wallpaper_progress = findViewById(R.id.wallpaper_progress);

        // Missing extras fall back to type 1 (full menu) and position 0 (first card).
        type = getIntent().getIntExtra("type", 1);
        position = getIntent().getIntExtra("position", 0);

        downloadiv = findViewById(R.id.downloadiv);
        closeiv = findViewById(R.id.closeiv);
        menuiv = findViewById(R.id.menuiv);
        mViewPager = findViewById(R.id.viewPager1);
        setaswallpaper = findViewById(R.id.setaswallpaper);
        imagenametv = findViewById(R.id.imagenametv);
        bgimageiv = findViewById(R.id.bgimageiv);
        downloadwallpaper = findViewById(R.id.downloadwallpaper);
        editwallpaper = findViewById(R.id.editwallpaper);
        downloadtv = findViewById(R.id.downloadtv);
        bottomll = findViewById(R.id.bottomll);
        toprl = findViewById(R.id.toprl);
        layoutwallpaper = findViewById(R.id.layoutwallpaper);
        layoutlock = findViewById(R.id.layoutlock);
        layoutboth = findViewById(R.id.layoutboth);

        fabFrame = findViewById(R.id.fabFrame);

        // Tapping the frame behind the expanded sub-buttons collapses them.
        fabFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSubMenusFab();
            }
        });

        downloadwallpaper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Taken from the pager, not the opening index, so the action applies to the card
                // now on screen.
                position = mViewPager.getCurrentItem();
                actiontype = WallpaperViewScreen.ACTIONTYPE.DOWNLOAD;

                // A free card acts at once. A premium card acts at once only if a reward is
                // pending; otherwise the reward dialog opens and onRewarded later calls
                // completeAction with the actiontype set here.
                if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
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

        menuiv.setOnClickListener(view -> {

            if (type == 1) {

                PopupMenu mPopupMenu = new PopupMenu(this, menuiv);
                mPopupMenu.inflate(R.menu.popupmenu);
                mPopupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_share:
                            // Sharing uses a local index and leaves the position field and
                            // actiontype alone, and it runs for premium cards without the reward
                            // step.
                            int position1 = mViewPager.getCurrentItem();

                            new ShareImage().execute(Constant.image_url+ ImagesPaginationAdapter.mCardAdapter1.mData.get(position1).getImage());

                            return true;
                        case R.id.menu_setas:
                            // Same gating as the download button, with SETAS so completeAction
                            // opens the system "set as" chooser.
                            position = mViewPager.getCurrentItem();
                            actiontype = WallpaperViewScreen.ACTIONTYPE.SETAS;

                            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }

                            return true;
                        case R.id.menu_download:
                            position = mViewPager.getCurrentItem();
                            actiontype = WallpaperViewScreen.ACTIONTYPE.DOWNLOAD;

                            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }

                            return true;
                        case R.id.menu_add_fav:
                            int position2 = mViewPager.getCurrentItem();
                            // Duplicates are detected by id, so a card already stored only shows a
                            // toast.
                            if (checkFavoriteItem(ImagesPaginationAdapter.mCardAdapter1.mData.get(position2))) {
                                Toast.makeText(this, getString(R.string.already_added_in_collection), Toast.LENGTH_SHORT).show();
                            } else {
                                // The whole stored list is loaded, appended to and written back; a
                                // null result means nothing has been stored yet.
                                ArrayList<ImagesResult> favorites = wallpaperSharedPreference.loadFavoriteWallpaper();

                                if (favorites == null)
                                    favorites = new ArrayList<>();

                                favorites.add(ImagesPaginationAdapter.mCardAdapter1.mData.get(position2));
                                wallpaperSharedPreference.storeFavoriteWallpaper(favorites);

                                Toast.makeText(this, getString(R.string.add_to_favorites), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        default:
                            return false;
                    }
                });
                mPopupMenu.show();
            } else if (type == 2) {

                PopupMenu mPopupMenu = new PopupMenu(this, menuiv);
                mPopupMenu.inflate(R.menu.popupmenu_remove);
                mPopupMenu.setOnMenuItemClickListener(item -> {
                    // In the remove menu the field is refreshed before the switch, so every case,
                    // including share, works on the visible card.
                    position = mViewPager.getCurrentItem();
                    switch (item.getItemId()) {
                        case R.id.menu_share:
                            new ShareImage().execute(Constant.image_url+ ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                            return true;
                        case R.id.menu_setas:
                            actiontype = WallpaperViewScreen.ACTIONTYPE.SETAS;
                            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }
                            return true;
                        case R.id.menu_download:
                            actiontype = WallpaperViewScreen.ACTIONTYPE.DOWNLOAD;
                            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                                if (isRewardReceived) {
                                    completeAction();
                                } else {
                                    showDialog();
                                }
                            } else {
                                completeAction();
                            }
                            return true;
                        case R.id.menu_remove_fav:
                            ImagesResult removefevwall = ImagesPaginationAdapter.mCardAdapter1.mData.get(position);

                            ArrayList<ImagesResult> favorites1 = wallpaperSharedPreference.loadFavoriteWallpaper();

                            if (favorites1 == null)
                                favorites1 = new ArrayList<>();

                            // Only the first entry with a matching id is removed, then the loop
                            // stops; the list is saved even when no entry matched.
                            for (int i = 0; i < favorites1.size(); i++) {
                                ImagesResult favwallpaperItem = favorites1.get(i);

                                if (favwallpaperItem.getId() == removefevwall.getId()) {
                                    favorites1.remove(i);
                                    break;
                                }
                            }

                            wallpaperSharedPreference.storeFavoriteWallpaper(favorites1);
                          // The viewer closes after the shortened list is stored.
                          finish();
                            Toast.makeText(this, getString(R.string.remove_from_favorites), Toast.LENGTH_SHORT).show();
                            return true;
                        default:
                            return false;
                    }
                });
                mPopupMenu.show();
            }
        });

        closeiv.setOnClickListener(view -> onBackPressed());

        // The transformer and the pager share the same static adapter, so both see the same cards.
        mCardShadowTransformer1 = new ShadowTransformer(mViewPager, ImagesPaginationAdapter.mCardAdapter1);

        mViewPager.setAdapter(ImagesPaginationAdapter.mCardAdapter1);
        mViewPager.setPageTransformer(false, mCardShadowTransformer1);
        // Keeps three pages on each side of the current one alive while swiping.
        mViewPager.setOffscreenPageLimit(3);

        // A failure to enable card scaling is ignored and the pager still works.
        try {
            mCardShadowTransformer1.enableScaling(true);
        } catch (Exception e) {

        }

        // The page listener is attached only after this call, so the header for the first card is
        // filled in by hand below; onPageSelected covers later swipes.
        mViewPager.setCurrentItem(position);
        imagenametv.setText(String.valueOf(ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage_name()));
        downloadtv.setText(Constant.format(ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getDownload()));

        // The blurred backdrop loads the same image URL as the card, built from Constant.image_url
        // plus the card's image path.
        Glide.with(WallpaperViewActivity.this).load(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage()).into(bgimageiv);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The parameter shadows the position field, and the field is not updated here; gated
            // actions read the pager again when tapped.
            @Override
            public void onPageSelected(int position) {

                // view type 4 marks an ad page
                if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getViewType() == 4) {

                    // Ad pages hide the action bar, the menu and the download count so no action
                    // can target an ad entry.
                    bottomll.setVisibility(View.GONE);
                    menuiv.setVisibility(View.GONE);
                    Glide.with(WallpaperViewActivity.this).load(R.drawable.bg_dark_color).into(bgimageiv);
                    imagenametv.setText(getString(R.string.advertisement));

                    downloadtv.setVisibility(View.GONE);
                    downloadiv.setVisibility(View.GONE);

                } else {
                    // A wallpaper page refreshes the backdrop, name and formatted download count,
                    // and the lines below restore the views an ad page hid.
                    Glide.with(WallpaperViewActivity.this).load(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage()).into(bgimageiv);
                    imagenametv.setText(String.valueOf(ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage_name()));
                    downloadtv.setText(Constant.format(ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getDownload()));

                    bottomll.setVisibility(View.VISIBLE);
                    menuiv.setVisibility(View.VISIBLE);

                    downloadtv.setVisibility(View.VISIBLE);
                    downloadiv.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The set-as button toggles the home and lock sub-buttons.
        setaswallpaper.setOnClickListener(v -> {
            if (fabExpanded) {
                closeSubMenusFab();
            } else {
                openSubMenusFab();
            }
        });

        // Starts collapsed whatever visibility the layout declares.
        closeSubMenusFab();

        // Home-screen only: collapses the menu, then gates as WALLPAPER so completeAction runs
        // SetAsWallOnly.
        layoutwallpaper.setOnClickListener(view -> {

            closeSubMenusFab();
            position = mViewPager.getCurrentItem();
            actiontype = WallpaperViewScreen.ACTIONTYPE.WALLPAPER;

            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                if (isRewardReceived) {
                    completeAction();
                } else {
                    showDialog();
                }
            } else {
                completeAction();
            }
        });
        // Lock-screen only: gates as LOCKSCREEN so completeAction runs SetAsLockOnly.
        layoutlock.setOnClickListener(view -> {

            closeSubMenusFab();
            position = mViewPager.getCurrentItem();
            actiontype = WallpaperViewScreen.ACTIONTYPE.LOCKSCREEN;

            if (ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getPremium()) {
                if (isRewardReceived) {
                    completeAction();
                } else {
                    showDialog();
                }
            } else {
                completeAction();
            }
        });

        // Runs SetAsBoth directly rather than through completeAction. It uses a local index and
        // leaves the position, actiontype and reward fields untouched.
        layoutboth.setOnClickListener(view -> {

            closeSubMenusFab();
            int position = mViewPager.getCurrentItem();
            Log.e("Downloadd", Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
            downloadWallpaperCount("" + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getId());
            new SetAsBoth().execute(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
        });
    }


    /**
     * Clears the reward flag first, so a reward covers only this call. Every branch reports the
     * download count before its task starts, so the count is sent even when the later fetch fails.
     */
    private void completeAction() {
        isRewardReceived = false;

        switch (actiontype) {
            case DOWNLOAD:
                Log.e("Downloadd", Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                downloadWallpaperCount("" + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getId());
                new DownloadImage().execute(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                break;
            case SETAS:
                downloadWallpaperCount("" + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getId());
                new SetAs().execute(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                break;
            case WALLPAPER:
                Log.e("Downloadd", Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                downloadWallpaperCount("" + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getId());
                new SetAsWallOnly().execute(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                break;
            case LOCKSCREEN:
                Log.e("Downloadd", Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                downloadWallpaperCount("" + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getId());
                new SetAsLockOnly().execute(Constant.image_url + ImagesPaginationAdapter.mCardAdapter1.mData.get(position).getImage());
                break;
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
     * density 3.0 gives a 360 dp wide banner.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Hides the home and lock sub-buttons and their backdrop frame. layoutboth is not touched
     * here, so its visibility comes from the layout alone.
     */
    private void closeSubMenusFab() {
        layoutwallpaper.setVisibility(View.INVISIBLE);
        layoutlock.setVisibility(View.INVISIBLE);
        fabFrame.setVisibility(View.INVISIBLE);
        setaswallpaper.setImageResource(R.drawable.setas);
        fabExpanded = false;
    }

    private void openSubMenusFab() {
        layoutwallpaper.setVisibility(View.VISIBLE);
        layoutlock.setVisibility(View.VISIBLE);
        fabFrame.setVisibility(View.VISIBLE);
        setaswallpaper.setImageResource(R.drawable.setas);
        fabExpanded = true;
    }

    /**
     * Above Q, this is the root of the app-specific external files directory, since the "" type
     * adds no subfolder; on Q and below it is the shared external storage root. Q itself takes the
     * shared root because the test is strictly greater.
     */
    private File getExternalFilesDir() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return getExternalFilesDir("");
        } else {
            return Environment.getExternalStorageDirectory();
        }

    }

    /**
     * Builds the path base/appFolderName/wallpaperFolderName, creating any missing level with
     * mkdirs, then writes the bitmap there as a JPEG at quality 90.
     */
    private void SaveImage(Activity context, Bitmap ImageToSave) {
        File folderapp = new File(getExternalFilesDir() + File.separator + Constant.appFolderName);
        if (!folderapp.exists()) {
            new File(getExternalFilesDir() + File.separator + Constant.appFolderName).mkdirs();
        }

        File dir = new File(getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.wallpaperFolderName);
        if (!dir.exists()) {
            // mkdirs also creates the app folder if the earlier step did not.
            new File(getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.wallpaperFolderName).mkdirs();
        }

        // nextInt(10000) yields 0 to 9999, so names run from Image-0.jpg to Image-9999.jpg. A
        // number drawn again is drawn anew, so the earlier file of that name stays.
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";

        File file = new File(dir, fname);
        while (file.exists()) file = new File(dir, "Image-" + generator.nextInt(10000) + ".jpg");

        try {
            FileOutputStream out = new FileOutputStream(file);
            ImageToSave.compress(Bitmap.CompressFormat.JPEG, 90, out);

            // The saved toast is shown once compress returns, before the stream is flushed and
            // closed.
            Toast.makeText(context, getString(R.string.image_saved_to_gallery), Toast.LENGTH_SHORT).show();

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only starts a request when WRITE_EXTERNAL_STORAGE is not already granted.
     */
    public void check() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    /**
     * Both branches send the same request with code 0, which onRequestPermissionsResult handles;
     * the rationale branch also shows a toast explaining the need.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            Toast.makeText(WallpaperViewActivity.this, getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 0: {
                // Anything but a single granted result counts as denial, including an empty array
                // from an interrupted request. It asks again only while the system still offers its
                // dialog, not once the user has refused for good.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(WallpaperViewActivity.this, getString(R.string.storage_permission_granted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WallpaperViewActivity.this, getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestStoragePermission();
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Linear scan of the stored favorites, matching by id through check(); a null list counts as
     * not found.
     */
    public boolean checkFavoriteItem(ImagesResult checkFavoriteItem) {
        boolean check = false;
        List<ImagesResult> favorites = wallpaperSharedPreference.loadFavoriteWallpaper();

        if (favorites != null) {
            for (ImagesResult objFavoriteWallpaper : favorites) {
                if (check(objFavoriteWallpaper, checkFavoriteItem)) {
                    check = true;
                    Log.d("Check", "" + objFavoriteWallpaper);
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Two items match when their getId() values compare equal with ==; no other field is compared.
     */
    public boolean check(ImagesResult fwp1, ImagesResult fwp2) {
        return fwp1.getId() == fwp2.getId();
    }

    /**
     * Fire-and-forget Retrofit call that reports one download for the given id; the response or
     * failure is only logged and nothing on screen depends on it.
     */
    public void downloadWallpaperCount(String wallpaperId) {
        apiRest request = apiClient.getClient().create(apiRest.class);

        Call<RequestBody> downloadCall = request.downloadWallpaperCount(wallpaperId);
        downloadCall.enqueue(new Callback<RequestBody>() {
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
     * Rating prompt shown after a wallpaper is applied. Once the user picks rate, NOT_RATE_APP is
     * stored as "TRUE" and the prompt never shows again; "not now" only dismisses, so it reappears
     * after the next apply.
     */
    private void showDialog(Context activity) {
        if (activity != null) {
            final PrefManager prefManager = new PrefManager(WallpaperViewActivity.this);
            if (prefManager.getString("NOT_RATE_APP").equals("TRUE")) {
                return;
            }
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom);

            TextView rateMessage = dialog.findViewById(R.id.rate_message);
            // The message joins the applied text and the rating request into one string.
            rateMessage.setText(getText(R.string.wallpaper_set_successfully).toString() + getText(R.string.rating_message).toString());

            TextView tv_dialog_not_now = dialog.findViewById(R.id.tv_dialog_not_now);
            tv_dialog_not_now.setOnClickListener(view -> dialog.dismiss());

            TextView tv_dialog_yes_sure = dialog.findViewById(R.id.tv_dialog_yes_sure);
            tv_dialog_yes_sure.setOnClickListener(view -> {
                prefManager.setString("NOT_RATE_APP", "TRUE");

                try {
                    // Tries the store app's market scheme first and falls back to the web page
                    // when no activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Creates the single rewarded-ad instance. Its listener drives the premium flow: show when
     * loaded on demand, dismiss the dialog, grant the reward and reload after each ad.
     */
    public void initRewarded() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // autoDisplay is cleared before showing, so a later background load does not pop
                // up an ad.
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
                // Each closed ad triggers a fresh load so the next premium action has one ready;
                // the dialog is dismissed whether or not the reward was earned.
                loadRewardedVideoAd();
                rewardDialog.dismiss();

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The order matters: the flag is set before completeAction, which reads the action
                // fields and then clears the flag.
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
                // When the user is waiting on the dialog, a failed load dismisses it, retries the
                // load and completes the action without a reward; when no one is waiting, the
                // failure is only logged.
                if (autoDisplay) {
                    rewardDialog.dismiss();
                    loadRewardedVideoAd();
                    autoDisplay = false;
                    completeAction();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
    }

    /**
     * Same consent rule as the banner: non-personalized consent adds the "npa" extra, and any
     * other status sends a plain request.
     */
    private void loadRewardedVideoAd() {
        AdRequest adRequest;

        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        mRewardedVideoAd.loadAd(Constant.admob_reward_ad_id, adRequest);
    }

    /**
     * Reward dialog for premium cards. Its watch button either shows a loaded ad or asks for one
     * and waits via autoDisplay.
     */
    public void showDialog() {
        rewardDialog = new Dialog(this, R.style.Theme_Dialog);
        rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rewardDialog.setCancelable(true);
        rewardDialog.setContentView(R.layout.dialog_subscribe);

        Window window = rewardDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes its content width and the full screen height on a transparent
            // background.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setAttributes(layoutParams);
        }

        TextView watchAdsView = rewardDialog.findViewById(R.id.text_view_watch_ads);
        watchAdsView.setOnClickListener(v -> {
            // When no ad is ready, the label changes to the loading text and the ad appears from
            // onRewardedVideoAdLoaded once it arrives.
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                autoDisplay = true;
                loadRewardedVideoAd();
                watchAdsView.setText(R.string.ad_loading);
            }
        });

        // Returning true consumes every key while the dialog is open; only back does anything,
        // dismissing the dialog.
        rewardDialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                rewardDialog.dismiss();
            }
            return true;
        });
        rewardDialog.show();
    }

    @Override
    public void onResume() {
        // The rewarded-ad instance is told about resume and pause so playback follows the activity
        // lifecycle.
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    /**
     * Fetches the image, adds it to MediaStore and opens the system chooser for
     * ACTION_ATTACH_DATA, letting another app set it as a wallpaper or contact photo.
     */
    private class SetAs extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            // The stream is closed by try-with-resources. Any exception leaves the bitmap null,
            // and decodeStream also returns null for data it cannot decode; onPostExecute shows
            // either case as a server error.
            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // insertImage stores a new gallery entry with an empty title on every call and
                // returns its content URI as a string.
                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), result, "", null));

                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "image/jpg");
                intent.putExtra("mimeType", "image/jpg");
                // Uses request code 200 and grants read access to the inserted image's URI.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 200);

            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ShareImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // Each share adds another gallery entry, since the bitmap is inserted anew every
                // time.
                Uri screenshotUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), result, "", null));
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

                sharingIntent.setType("image/*");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the image, writes it at JPEG quality 100 to toshare.jpg in the external cache,
     * decodes that file again and hands the result to SaveImage, which re-encodes it at quality
     * 90.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                File myDir = WallpaperViewActivity.this.getExternalCacheDir();

                // The cache file name is fixed, so each download overwrites the previous one.
                File file = new File(myDir, "toshare.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // A write failure is only logged, and the file is still decoded below.
                    Log.d("Exceptionforshare", "" + e);
                }

                Bitmap bitmapForShare = BitmapFactory.decodeFile(String.valueOf(file));
                SaveImage(WallpaperViewActivity.this, bitmapForShare);
            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the image and applies it to the lock and home screens. The progress bar shows from
     * onPreExecute until the task finishes.
     */
    private class SetAsBoth extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            // The progress bar shows from onPreExecute until onPostExecute hides it, in both the
            // success and the error branch.
            super.onPreExecute();

            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperViewActivity.this);
                    // On N (API 24) and later the lock screen is set first with FLAG_LOCK, then
                    // the plain setBitmap call sets the wallpaper; below N only the plain call
                    // runs, since there is no separate lock screen wallpaper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(result, null, true, WallpaperManager.FLAG_LOCK);
                    }
                    wallpaperManager.setBitmap(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Toast.makeText(WallpaperViewActivity.this, getString(R.string.wallpaper_applied), Toast.LENGTH_SHORT).show();
                // The rating prompt follows the applied toast unless the user already chose to
                // rate.
                showDialog(WallpaperViewActivity.this);
            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the image and sets it as the lock-screen wallpaper with FLAG_LOCK, shown with the
     * same progress bar as the other apply tasks.
     */
    private class SetAsLockOnly extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperViewActivity.this);
                    // FLAG_LOCK needs N (API 24); below N the branch is skipped and no setBitmap
                    // call is made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(result, null, true, WallpaperManager.FLAG_LOCK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Toast.makeText(WallpaperViewActivity.this, getString(R.string.wallpaper_applied), Toast.LENGTH_SHORT).show();
                showDialog(WallpaperViewActivity.this);
            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }

            // Hidden after both outcomes, so a failed fetch does not leave the spinner showing.
            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the image and applies it to the home screen only.
     */
    private class SetAsWallOnly extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            // Same fetch as the other tasks: any exception or undecodable data yields null, which
            // is shown as a server error.
            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperViewActivity.this);
                    // FLAG_SYSTEM needs N (API 24); below N there is no separate lock screen
                    // wallpaper and the plain setBitmap() sets the home screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(result, null, true, WallpaperManager.FLAG_SYSTEM);
                    } else {
                        wallpaperManager.setBitmap(result);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Toast.makeText(WallpaperViewActivity.this, getString(R.string.wallpaper_applied), Toast.LENGTH_SHORT).show();
                showDialog(WallpaperViewActivity.this);
            } else {
                Toast.makeText(WallpaperViewActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
            // Hidden after both outcomes, matching the other apply tasks.
            if (wallpaper_progress != null)
                wallpaper_progress.setVisibility(View.GONE);
        }
    }

}
