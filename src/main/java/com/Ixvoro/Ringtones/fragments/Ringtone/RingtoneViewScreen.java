/*
 * Shows a dialog that previews a list of ringtones and applies the selected one as the default
 * ringtone, notification sound or alarm, as a contact's ringtone, or saves it as a download. The
 * host supplies the list with setRingtoneResults and picks an item with setPosition, which copies
 * that item's url, name, id, cover image and premium flag into fields that the player, the menu
 * and every action read. An action button stores an ACTIONTYPE. For premium items it routes
 * through a rewarded-ad dialog, and then checkall checks permissions and folders. checkall then
 * either downloads the file (downloadFile, then DownloadRingtoneTask, then completeAction) or
 * calls completeAction at once when the file already exists. completeAction dispatches on the
 * stored ACTIONTYPE. The set methods scan the file, register it in MediaStore through
 * addNewRingtone, assign the resulting Uri and then offer a rating dialog.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;
import com.Ixvoro.Ringtones.manager.FileUtils;
import com.Ixvoro.Ringtones.manager.PrefManager;
import com.bumptech.glide.Glide;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the click listener of the four action buttons, so onClick receives their clicks.
 * The dialog style comes from getTheme.
 */
public class RingtoneViewScreen extends DialogFragment implements View.OnClickListener {

  /**
   * These views are bound in onViewCreated and stay null before it, so any method that touches
   * them must run after the view exists, which is why setRingtone and the native-ad helpers check
   * getView first.
   */
  ImageView btnsetRingtone, play, pause, iv_ford, iv_prev, closeiv, menuiv, btnsetnotification,
      btnsetalaram, btncontact, iv_cover_art, iv_pn_cover_art_shadow, iv_premium;
  TextView title;
  /**
   * The item at position is described by url, category_img, id, ringname and premium, all copied
   * by setRingtone. url is the download and share source and the de-duplication key in stored
   * lists, and ringname names the local .mp3 file and the MediaStore title.
   */
  String url;
  String category_img;
  /**
   * This is the hosting Activity, assigned at the start of onViewCreated. It is null before that,
   * which isShowing checks for.
   */
  Activity context;
  int id;

  /**
   * Built once per view in onViewCreated and reused for every track. play prepares a fresh
   * mediaSource each time, and onDestroy releases the player.
   */
  private SimpleExoPlayer player;
  private MediaSource mediaSource;
  private DataSource.Factory dataSourceFactory;

  /**
   * A new PopupMenu is built on every menu click, so the title change for maker mode is applied
   * each time it opens.
   */
  private PopupMenu popup;
  ProgressBar progressBar;
  ProgressBar progress_bar_item_ringtone_background;
  /**
   * Shown while a download is in progress. It is dismissed by downloadFile on an unsuccessful
   * response or failure, and by DownloadRingtoneTask when writing ends.
   */
  ProgressDialog pd;
  /**
   * When true, every action goes through the rewarded-ad dialog unless a reward is already pending
   * in isRewardReceived.
   */
  boolean premium;
  /**
   * In maker mode the native ad replaces the cover art, the menu's download entry becomes delete,
   * and setRingtone leaves the title and cover untouched.
   */
  private boolean maker = false;

  String ringname;
  /**
   * Must be set before checkall runs, because completeAction reads it only after the file is on
   * disk, which may be long after the click.
   */
  ACTIONTYPE actiontype;

  /**
   * Request code for the contact picker, matched in onActivityResult to start assigning the
   * ringtone to the chosen contact.
   */
  public final static int CONTACT_CHOOSER_ACTIVITY_CODE = 729;
  /**
   * Only this code is acted on in onRequestPermissionsResult. The storage and contact requests use
   * PERMISSION_REQUEST_CONTACT instead.
   */
  private final static int PERMISSION_REQUEST_CODE = 1;
  private final static int PERMISSION_REQUEST_CONTACT = 100;
  private static final int REQUEST_READ_CONTACTS = 200;
  private static final String TAG = "RingtoneViewScreen";


  /**
   * Counts forward moves made through next(). shouldShowInterstitialAd reads it to space
   * interstitials between track changes.
   */
  private int clicks = 0;
  public InterstitialAd mInterstitialAd;

  /**
   * The list whose entries position indexes. setRingtoneResults stores the caller's list
   * reference, so changes the caller makes to it later are seen here.
   */
  private ArrayList<Ringtone> ringtoneResults = new ArrayList<>();
  int position = 0;

  /**
   * Rebuilt from empty on each checkall call, holding only the storage permissions still missing.
   */
  List<String> permissions = new ArrayList<String>();

  // Rewarded Ad
  private RewardedVideoAd mRewardedVideoAd;
  /**
   * Created by showDialog and dismissed from the rewarded-ad callbacks. It is null until
   * showDialog has run once.
   */
  private Dialog rewardDialog;
  /**
   * Set when the user taps watch before an ad has loaded. The load callback then shows the ad
   * immediately, and the failure callback runs the action without a reward.
   */
  private Boolean autoDisplay = false;
  /**
   * Set by onRewarded and cleared by checkall just before the download or apply step, so one
   * watched ad unlocks one action.
   */
  boolean isRewardReceived = false;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them. All data
   * arrives through the setters instead.
   */
  public RingtoneViewScreen() {
  }

  /**
   * Only on Android Q and later: if a file named ringname.mp3 exists under the path built from
   * Environment.DIRECTORY_RINGTONES, it is copied over ringtoneFile and that path is rescanned. On
   * older versions it does nothing, and any copy error is only logged.
   */
  private void undoRemove(File ringtoneFile) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      File fdelete = new File(Environment.DIRECTORY_RINGTONES + File.separator, ringname + ".mp3");

      try {
        if (fdelete.exists()) {
          // File copy
          FileUtils.copyFile(fdelete, ringtoneFile);
          // Rescanning the copied file
          MediaScannerConnection.scanFile(getContext(), new String[]{ringtoneFile.getPath()}, new String[]{"mp3/*"}, null);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs once the ringtone file exists locally. The three default-sound cases go through
   * MediaStore, DOWNLOAD records the file in download storage, and CONTACT opens a picker whose
   * result continues in onActivityResult.
   */
  private void completeAction() {
    switch (actiontype) {
      case RINGTONE:
        setDefaultRingtone();
        break;
      case NOTIFICATION:
        setDefaultNotice();
        break;
      case ALARM:
        setDefaultAlarm();
        break;
      case DOWNLOAD: {
        try {
          // The download list is keyed by remote url. A missing list is treated as empty, so the
          // first download creates it.
          DownloadStorage downloadStorage = new DownloadStorage(context.getApplicationContext());
          List<Ringtone> ringtoneList = downloadStorage.loadRingtone();
          if (ringtoneList == null) {
            ringtoneList = new ArrayList<>();
          }
          boolean alreadyExist = false;
          // The scan does not stop at the first match. Any entry with the same url marks the item
          // as present, so duplicates are never appended.
          for (int k = 0; k < ringtoneList.size(); k++) {
            if (ringtoneList.get(k).getRingtone().equals(url)) {
              alreadyExist = true;
            }
          }

          if (!alreadyExist) {
            ArrayList<Ringtone> ringtones = new ArrayList<>(ringtoneList);

            Ringtone ringtoneFav = new Ringtone();
            ringtoneFav.setRingtone(url);
            ringtoneFav.setPlaying(false);
            ringtoneFav.setPreparing(false);
            ringtoneFav.setRingtone_name(ringname);
            ringtoneFav.setId(id);
            // getRingtoneFile returns the entry's stored local path when it has one; otherwise it
            // returns the computed default path, which is where the download task has just written
            // the file.
            ringtoneFav.setLocal(getRingtoneFile().getAbsolutePath());

            ringtones.add(ringtoneFav);
            downloadStorage.storeRingtone(ringtones);
          }
          // The same toast appears whether the entry was added or already present.
          showToast(getString(R.string.add_to_download));

        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case CONTACT: {
        // The result comes back to this fragment's onActivityResult because the fragment's own
        // startActivityForResult is used.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
        contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, CONTACT_CHOOSER_ACTIVITY_CODE);
        break;
      }
    }
  }

  /**
   * player is null if the view was never created, hence the checks. Stopping before release ends
   * any playback or loading still in progress.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (player != null && (player.isPlaying() || player.isLoading())) {
      player.stop();
    }
    if (player != null) {
      player.release();
    }
  }

  /**
   * Requires setRingtoneResults to have been called with a list in which position is valid;
   * otherwise the list get throws. Fields are always refreshed, but views are updated only when
   * they exist and the screen is not in maker mode.
   */
  public void setRingtone() {
    url = ringtoneResults.get(position).getRingtone();
    ringname = ringtoneResults.get(position).getRingtone_name();
    id = ringtoneResults.get(position).getId();
    category_img = ringtoneResults.get(position).getCategory_image();
    premium = ringtoneResults.get(position).getPremium();

    // Before onViewCreated there is no view to update. onViewCreated later applies these same
    // fields itself.
    if (getView() != null && !maker) {
      title.setText(ringname);
      Glide.with(context).load(category_img).into(iv_pn_cover_art_shadow);
      Glide.with(context).load(category_img).into(iv_cover_art);
      iv_premium.setVisibility(premium ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * When no view exists yet, showNativeAd and hideNativeAd do nothing, and onViewCreated applies
   * the maker value once the view is built.
   */
  public void setMaker(boolean maker) {
    this.maker = maker;
    if (maker) {
      showNativeAd();
    } else {
      hideNativeAd();
    }
  }

  /**
   * Call this before setPosition, since setPosition immediately reads the list at the new index.
   */
  public void setRingtoneResults(ArrayList<Ringtone> ringtoneResults) {
    this.ringtoneResults = ringtoneResults;
  }

  /**
   * Changes the current item and reloads every derived field. The prev and next handlers and
   * next() all go through here.
   */
  public void setPosition(int position) {
    this.position = position;
    setRingtone();
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ringtone_view_screen, container, false);
  }

  /**
   * context is assigned first because the ad setup, the player builders, the ProgressDialog and
   * the Glide calls all use it. The banner setup sits inside a try, so an ad failure does not stop
   * the player and listeners from being set up.
   */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    context = getActivity();

    initRewarded();
    loadRewardedVideoAd();

    // initInterstitialAdPrepare runs inside this try, so if it throws, mInterstitialAd may stay
    // null for shouldShowInterstitialAd.
    try {
      initInterstitialAdPrepare();
      LinearLayout adLayout = view.findViewById(R.id.ad_layout);
      AdView bannerAd = new AdView(context);
      bannerAd.setAdSize(getAdSize());
      bannerAd.setAdUnitId(Constant.admob_banner_ad_id);

      AdRequest adRequest;
      // With non-personalized consent, the AdMob extra npa=1 is attached so the request asks for
      // non-personalized ads. requestNewInterstitial and loadRewardedVideoAd repeat this choice.
      if (ConsentInformation.getInstance(context).getConsentStatus() ==
          ConsentStatus.NON_PERSONALIZED) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        adRequest = new AdRequest.Builder().
            addNetworkExtrasBundle(AdMobAdapter.class, extras)
            .build();

      } else {
        adRequest = new AdRequest.Builder()
            .build();
      }

      bannerAd.loadAd(adRequest);
      // The banner fills ad_layout. Its height comes from the adaptive size computed by getAdSize.
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT);
      adLayout.addView(bannerAd, params);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Player components are built explicitly: default renderers, a bandwidth meter, an adaptive
    // track selector and the default load control.
    RenderersFactory renderersFactory = new DefaultRenderersFactory(requireContext());
    DefaultBandwidthMeter bandwidthMeter =
        new DefaultBandwidthMeter.Builder(context).build();
    AdaptiveTrackSelection.Factory trackSelectionFactory =
        new AdaptiveTrackSelection.Factory();
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
    LoadControl loadControl = new DefaultLoadControl();
    player = new SimpleExoPlayer.Builder(context, renderersFactory).setBandwidthMeter(bandwidthMeter)
        .setLoadControl(loadControl).setTrackSelector(trackSelector)
        .build();

    // play uses this factory to build each track's media source from url. The string passed is the
    // user agent.
    dataSourceFactory = new DefaultDataSourceFactory(context, "ExoplayerDemo");

    play = view.findViewById(R.id.iv_pn_play_btn);
    pause = view.findViewById(R.id.iv_pn_pause_btn);
    progressBar = view.findViewById(R.id.progress_bar_item_ringtone_play);
    progress_bar_item_ringtone_background = view.findViewById(R.id.progressBar);
    title = view.findViewById(R.id.tv_panel_song_name);
    iv_premium = view.findViewById(R.id.iv_premium);
    btncontact = view.findViewById(R.id.setcontact);
    btnsetRingtone = view.findViewById(R.id.setringtone);
    btnsetalaram = view.findViewById(R.id.setalarm);
    btnsetnotification = view.findViewById(R.id.setnotification);
    closeiv = view.findViewById(R.id.iv_pn_close_btn);
    menuiv = view.findViewById(R.id.iv_pn_menu_btn);
    iv_cover_art = view.findViewById(R.id.iv_pn_cover_art);
    iv_pn_cover_art_shadow = view.findViewById(R.id.iv_pn_cover_art_shadow);
    iv_prev = view.findViewById(R.id.iv_pn_prev_btn);
    iv_ford = view.findViewById(R.id.iv_pn_next_btn);
    pd = new ProgressDialog(context);
    pd.setTitle(getString(R.string.setting_ringtone));

    // Reflects the premium flag loaded by setPosition before the view existed. Later changes go
    // through setRingtone.
    iv_premium.setVisibility(premium ? View.VISIBLE : View.INVISIBLE);
    pd.setCanceledOnTouchOutside(false);

    btnsetRingtone.setOnClickListener(this);
    btncontact.setOnClickListener(this);
    btnsetnotification.setOnClickListener(this);
    btnsetalaram.setOnClickListener(this);

    title.setText(ringname);

    // The same branch as setMaker, applied now that the view exists. Cover images load only
    // outside maker mode.
    if (maker) {
      showNativeAd();
    } else {
      hideNativeAd();
      Glide.with(context).load(category_img).into(iv_pn_cover_art_shadow);
      Glide.with(context).load(category_img).into(iv_cover_art);
    }

    // Captured by the menu lambda below, so favourites are read and written through this one
    // instance for the view's lifetime.
    FavoritesStorage favoriteStorage = new FavoritesStorage(context);

    // Every item handler reads the current url, ringname, id and position when the item is
    // clicked, so it acts on whichever ringtone is shown at that moment.
    menuiv.setOnClickListener(v -> {
      popup = new PopupMenu(context, menuiv);
      //Inflating the Popup using xml file
      popup.inflate(R.menu.popup_menu_ringtone);

      // The download branch below tells download from delete by comparing this title text with the
      // string resources, so the relabelled title is what selects the delete path.
      if (maker) {
        popup.getMenu().findItem(R.id.menu_download).setTitle(R.string.action_delete);
      }

      //registering popup with OnMenuItemClickListener
      popup.setOnMenuItemClickListener(item -> {
        switch (item.getItemId()) {
          // Favourites are de-duplicated by url. A missing list is treated as empty, and a new
          // entry is stored with its playing and preparing flags false.
          case R.id.menu_add_fav:
            List<Ringtone> ringtoneList = favoriteStorage.loadFavoriteRingtone();
            if (ringtoneList == null) {
              ringtoneList = new ArrayList<>();
            }
            boolean isFavAlready = false;
            for (int k = 0; k < ringtoneList.size(); k++) {
              if (ringtoneList.get(k).getRingtone().equals(url)) {
                isFavAlready = true;
              }
            }
            if (isFavAlready) {
              showToast(getString(R.string.already_added_in_collection));
            } else {
              ArrayList<Ringtone> ringtones = new ArrayList<>(ringtoneList);
              Ringtone ringtoneFav = new Ringtone();
              ringtoneFav.setRingtone(url);
              ringtoneFav.setPlaying(false);
              ringtoneFav.setPreparing(false);
              ringtoneFav.setRingtone_name(ringname);
              ringtoneFav.setId(id);

              ringtones.add(ringtoneFav);
              favoriteStorage.storeFavoriteRingtone(ringtones);
              showToast(getString(R.string.add_to_favorites));
            }
            return true;
          // Does nothing when the list is empty. Otherwise the item's current title decides
          // between downloading and deleting, and download is allowed only for entries with no
          // local path.
          case R.id.menu_download:
            if (ringtoneResults.size() > 0) {
              if (item.getTitle().toString().equals(getResources().getString(R.string.download))) {
                // A non-empty local path means the file is already downloaded, so it is reported
                // as already in the collection rather than downloaded again.
                if (ringtoneResults.get(position).getLocal().isEmpty()) {
                  actiontype = ACTIONTYPE.DOWNLOAD;
                  // The same premium gate as onClick: without a pending reward the rewarded-ad
                  // dialog opens, and its onRewarded callback later calls checkall.
                  if (premium) {
                    if (isRewardReceived) {
                      checkall();
                    } else {
                      showDialog();
                    }
                  } else {
                    checkall();
                  }
                } else {
                  showToast(getString(R.string.already_added_in_collection));
                }

              } else if (item.getTitle().toString().equals(getResources().getString(R.string.action_delete))) {

                // Delete path for maker ringtones: the entry is removed from maker favourites and
                // maker downloads by url, its local file is deleted, and the dialog closes.
                Ringtone ringtone = ringtoneResults.get(position);

                // Loading favroties
                List<Ringtone> favoriteRingtoneList = favoriteStorage.loadFavoriteMakerRingtone();
                // A missing list is treated as empty, so the filter below has nothing to remove.
                if (favoriteRingtoneList == null) {
                  favoriteRingtoneList = new ArrayList<>();
                }
                boolean exists = false;
                for (int k = 0; k < favoriteRingtoneList.size(); k++) {
                  if (favoriteRingtoneList.get(k).getRingtone().equals(ringtone.getRingtone())) {
                    exists = true;
                  }
                }

                // If any exists will removing it from fav
                if (exists) {
                  ArrayList<Ringtone> ringtones = new ArrayList<>();
                  for (int k = 0; k < favoriteRingtoneList.size(); k++) {
                    if (!favoriteRingtoneList.get(k).getRingtone().equals(ringtone.getRingtone())) {
                      ringtones.add(favoriteRingtoneList.get(k));
                    }
                  }
                  favoriteStorage.storeFavoriteMakerRingtone(ringtones);
                }

                // Download storage
                DownloadStorage downloadStorage = new DownloadStorage(context.getApplicationContext());

                // Download Ringtones
                List<Ringtone> ringtoneList2 = downloadStorage.loadMakerRingtone();
                // The local file is deleted only when the url is found in maker downloads. An
                // entry that exists only in favourites keeps its file.
                if (ringtoneList2 == null) {
                  ringtoneList2 = new ArrayList<>();
                }
                boolean alreadyExist = false;
                for (int k = 0; k < ringtoneList2.size(); k++) {
                  if (ringtoneList2.get(k).getRingtone().equals(ringtone.getRingtone())) {
                    alreadyExist = true;
                  }
                }

                // If any exists will removing it from download
                if (alreadyExist) {
                  // The local path is read from the entry before the list is rewritten without it.
                  String file = ringtone.getLocal();

                  ArrayList<Ringtone> ringtones = new ArrayList<>();
                  for (int k = 0; k < ringtoneList2.size(); k++) {
                    if (!ringtoneList2.get(k).getRingtone().equals(ringtone.getRingtone())) {
                      ringtones.add(ringtoneList2.get(k));
                    }
                  }
                  downloadStorage.storeMakerRingtone(ringtones);

                  // Broadcasting a scan of the deleted path lets the media index drop its record
                  // for the file.
                  File fileObj = new File(file);
                  if (fileObj.exists()) {
                    fileObj.delete();
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(fileObj)));
                  }
                }

                // The dialog closes whether or not anything was found to remove.
                dismiss();
              }
            }
            return true;
          case R.id.menu_share: {
            // Shares the remote url as plain text, with the url also appended to the subject line.
            String shareBody = url;
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_this_ringtone) + this.url);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share).toUpperCase()));
            return true;
          }
          default:
            return false;
        }
      });

      popup.show();
    });

    // Ignored on the first item. pause stops and rewinds the player before play prepares the new
    // url.
    iv_prev.setOnClickListener(v -> {
      if (position > 0) {
        setPosition(position - 1);
        pause();
        play();
      }
    });

    // Ignored on the last item. Because next() runs only after a check, an interstitial shows on
    // the 3rd, 5th, 7th and later forward taps once loaded: clicks is 2 at the 3rd tap, so the ad
    // shows, and its close callback calls next(), which makes clicks 3.
    iv_ford.setOnClickListener(v -> {
      if (position < ringtoneResults.size() - 1) {
        if (shouldShowInterstitialAd()) {
          pause();
          mInterstitialAd.show();
        } else {
          next();
        }
      }
    });

    // Closing only dismisses the dialog. onDestroy then stops and releases the player.
    closeiv.setOnClickListener(v -> dismiss());

    play.setOnClickListener(v -> play());

    pause.setOnClickListener(v -> pause());
  }

  /**
   * clicks is increased before moving, and shouldShowInterstitialAd reads it on the next forward
   * tap.
   */
  private void next() {
    clicks++;
    setPosition(position + 1);
    pause();
    play();
  }

  /**
   * True only when at least one forward move has happened, the count is even and an interstitial
   * is ready. For example, clicks = 4 with an ad loaded returns true.
   */
  public boolean shouldShowInterstitialAd() {
    return clicks > 0 && (clicks % 2 == 0) && mInterstitialAd.isLoaded();
  }

  /**
   * The listener ties the ad to navigation: closing the ad performs the deferred next() and then
   * requests the next interstitial. The first ad is requested immediately.
   */
  private void initInterstitialAdPrepare() {
    mInterstitialAd = new InterstitialAd(context);
    mInterstitialAd.setAdUnitId(Constant.admob_interstital_ad_id);
    mInterstitialAd.setAdListener(new AdListener() {
      @Override public void onAdClosed() {
        next();
        requestNewInterstitial();
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Log.e(TAG, String.valueOf(loadAdError));
      }
    });
    // Loading starts here, so an ad can be ready by the third forward tap.
    requestNewInterstitial();
  }

  /**
   * Called at setup and after each close, so at most one interstitial is loaded at a time.
   */
  private void requestNewInterstitial() {
    AdRequest adRequest;
    if (ConsentInformation.getInstance(context).getConsentStatus() ==
        ConsentStatus.NON_PERSONALIZED) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");

      adRequest = new AdRequest.Builder().
          addNetworkExtrasBundle(AdMobAdapter.class, extras)
          .build();

    } else {
      adRequest = new AdRequest.Builder()
          .build();
    }
    mInterstitialAd.loadAd(adRequest);
  }

  /**
   * The adaptive banner API takes a width in dp, so pixels are divided by density. For example,
   * 1080 px at density 2.625 gives 411 dp after the int cast.
   */
  private AdSize getAdSize() {
    Display display = context.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    // The cast truncates, so the banner is never wider than the screen.
    int adWidth = (int) (widthPixels / density);
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
  }

  /**
   * The player is stopped and rewound so the next play starts from zero. The 0-to-0 animation
   * makes ProgressBarAnimation clear both primary and secondary progress.
   */
  private void pause() {
    player.stop();
    player.seekToDefaultPosition();

    ProgressBarAnimation anim =
        new ProgressBarAnimation(progress_bar_item_ringtone_background, 0, 0);
    progress_bar_item_ringtone_background.startAnimation(anim);
    progressBar.setVisibility(View.GONE);
    play.setVisibility(View.VISIBLE);
    pause.setVisibility(View.GONE);
  }

  /**
   * With no url an error toast is shown and nothing plays. Otherwise the spinner shows and both
   * buttons hide until the listener sees STATE_READY.
   */
  private void play() {
    if (url == null) {
      showToast(getString(R.string.error_server));
    } else {
      progressBar.setVisibility(View.VISIBLE);
      play.setVisibility(View.GONE);
      pause.setVisibility(View.GONE);

      // A progressive source streams the single file at url through dataSourceFactory.
      mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));

      // Rewinds before preparing, so a replay or a new track starts at the beginning.
      player.seekTo(0);

      // The listener drives the UI from player state. Only onPlayerStateChanged does anything; the
      // other callbacks just log.
      player.addListener(new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
          Log.v("v", "onTimelineChanged");
        }

        @Override
             public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray trackSelections) {
          Log.v("v", "onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
          Log.v("v", "onLoadingChanged");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
          try {
            // Once ready, the pause button replaces the spinner, and the background bar animates
            // from the current position to 100 over the time that remains.
            if (playbackState == ExoPlayer.STATE_READY) {
              progressBar.setVisibility(View.GONE);
              play.setVisibility(View.GONE);
              pause.setVisibility(View.VISIBLE);

              // The position times 1000 is computed in long before division. For example, 1500 ms
              // into a 30000 ms track gives 1500 * 1000 / 30000 = 50, so the animation runs from
              // 50 to 100.
              int progress =
                  (int) ((player.getCurrentPosition() * 1000) / player.getDuration());

              ProgressBarAnimation anim =
                  new ProgressBarAnimation(
                      progress_bar_item_ringtone_background, progress, 100);

              // For the example above this is 28500 ms. When the result is negative, setDuration
              // is skipped and the animation keeps its default duration.
              long timeRemaining = player.getDuration() - player.getCurrentPosition();
              if (timeRemaining >= 0) {
                anim.setDuration(timeRemaining);
              }

              progress_bar_item_ringtone_background.startAnimation(anim);
            }

            // At the end, both bar values are cleared, the play button returns, and the player is
            // stopped and rewound, leaving it in the same state pause produces.
            if (playbackState == ExoPlayer.STATE_ENDED) {
              progress_bar_item_ringtone_background.setProgress(0);
              progress_bar_item_ringtone_background.setSecondaryProgress(0);
              progressBar.setVisibility(View.GONE);
              play.setVisibility(View.VISIBLE);
              pause.setVisibility(View.GONE);
              player.stop();
              player.seekToDefaultPosition();
            }
            Log.v("v", "onRepeatModeChanged" + playbackState + "-" + Player.STATE_READY);
          } catch (Exception ex) {
            // A zero duration makes the long division above throw ArithmeticException. This catch
            // logs it, so the UI stays in its previous state.
            ex.printStackTrace();
          }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
          Log.v("v", "onRepeatModeChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
          Log.v("v", "onPlayerError");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
          Log.v("v", "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
          Log.v("v", "onPlaybackParametersChanged");
        }
      });

      // Playback is requested before prepare, so it starts as soon as the source is ready.
      player.setPlayWhenReady(true);
      player.prepare(mediaSource);
    }
  }

  /**
   * Each button stores its ACTIONTYPE before gating, because checkall and completeAction later
   * read it. For premium items without a reward, showDialog opens and the reward callback resumes
   * with checkall.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.setalarm:

        actiontype = ACTIONTYPE.ALARM;
        if (premium) {
          if (isRewardReceived) {
            checkall();
          } else {
            showDialog();
          }
        } else {
          checkall();
        }
        break;
      case R.id.setcontact:
        actiontype = ACTIONTYPE.CONTACT;
        if (premium) {
          if (isRewardReceived) {
            checkall();
          } else {
            showDialog();
          }
        } else {
          checkall();
        }
        break;
      case R.id.setnotification:
        actiontype = ACTIONTYPE.NOTIFICATION;
        if (premium) {
          if (isRewardReceived) {
            checkall();
          } else {
            showDialog();
          }
        } else {
          checkall();
        }
        break;
      case R.id.setringtone:
        actiontype = ACTIONTYPE.RINGTONE;
        if (premium) {
          if (isRewardReceived) {
            checkall();
          } else {
            showDialog();
          }
        } else {
          checkall();
        }
        break;
    }
  }

  /**
   * The file name always comes from ringname.
   */
  public void file_downloadinBackground(String url) {
    downloadFile(ringname, url);
  }

  /**
   * Selects which branch completeAction takes once the ringtone file is available locally.
   */
  enum ACTIONTYPE {
    RINGTONE, NOTIFICATION, ALARM, CONTACT, DOWNLOAD
  }

  /**
   * Above Android Q (that is, R and later) the app-specific external directory is used; on Q and
   * below, the shared external storage root is used. Every ringtone path in this class starts from
   * this value.
   */
  private File getExternalFilesDir() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      return context.getExternalFilesDir("");
    } else {
      return Environment.getExternalStorageDirectory();
    }
  }

  /**
   * Only PERMISSION_REQUEST_CODE is handled, and only by logging. Results for
   * PERMISSION_REQUEST_CONTACT fall through without any action, so a granted permission takes
   * effect when the user taps the action again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.e("value", "Permission Granted, Now you can use local drive .");
        } else {
          Log.e("value", "Permission Denied, You cannot use local drive .");
        }
        break;
    }
  }

  /**
   * Does nothing once the dialog is no longer showing. From Android M, missing storage permissions
   * are collected, and WRITE_SETTINGS is checked first because the set methods need it to change
   * system sounds. Only when both are in place does it count, prepare folders and download or
   * apply. Below M it proceeds directly.
   */
  public void checkall() {
    // This guard also covers calls from reward-ad callbacks that arrive after the dialog has
    // closed.
    if (isShowing()) {
      permissions.clear();

      // Runtime permissions exist only from Android M, so older versions skip straight to the work
      // in the else branch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
          permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
          permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Without WRITE_SETTINGS, the user is sent to the system screen for this package, and the
        // action stops here. The user must tap it again after granting.
        if (!Settings.System.canWrite(context.getApplicationContext())) {
          AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.allow_access)
              .setMessage(R.string.set_sound_need_permission_msg)
              .setNegativeButton(getString(R.string.not_now), (dialog, which) -> dialog.dismiss())
              .setPositiveButton(getString(R.string.action_settings), (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, 101);
                dialog.dismiss();
              }).setCancelable(true).create();
          alertDialog.show();
        } else if (permissions.size() != 0) {
          // Only the still-missing storage permissions are requested, and the action stops until
          // the next tap.
          requestPermissions(permissions.toArray(new String[permissions.size()]),
              PERMISSION_REQUEST_CONTACT);
        } else {
          // The server count is sent before the local-file check, so it is reported even when no
          // download is needed.
          downloadRingtoneCount();

          // The app folder and then its ringtone subfolder are created when absent, so the
          // download task can open its output file.
          if (!new File(
              getExternalFilesDir() + File.separator + Constant.appFolderName).exists()) {
            new File(getExternalFilesDir() + File.separator + Constant.appFolderName).mkdirs();
          }

          if (!new File(getExternalFilesDir() + File.separator
              + Constant.appFolderName + File.separator + Constant.ringtoneFolderName).exists()) {
            new File(getExternalFilesDir() + File.separator
                + Constant.appFolderName + File.separator + Constant.ringtoneFolderName).mkdirs();
          }

          // This is an existing local path for downloaded entries, or the default path under the
          // ringtone folder.
          File ringtoneFile = getRingtoneFile();

          // Clearing here consumes a reward, so the next premium action needs another ad.
          isRewardReceived = false;

          // A missing file is downloaded first, and DownloadRingtoneTask calls completeAction when
          // it succeeds. An existing file is used straight away.
          if (!ringtoneFile.exists()) {
            if (actiontype == ACTIONTYPE.DOWNLOAD) {
              pd.setTitle(getString(R.string.downloading));
            } else {
              pd.setTitle(getString(R.string.setting_ringtone));
            }
            pd.show();
            file_downloadinBackground(url);
          } else {
            completeAction();
          }
        }
      } else {
        // Pre-M branch: the same folder preparation, count and download-or-apply sequence, without
        // any permission checks.
        if (!new File(getExternalFilesDir() + File.separator + Constant.appFolderName).exists()) {
          new File(getExternalFilesDir() + File.separator + Constant.appFolderName).mkdirs();
        }

        if (!new File(getExternalFilesDir() + File.separator
            + Constant.appFolderName + File.separator + Constant.ringtoneFolderName).exists()) {
          new File(getExternalFilesDir() + File.separator
              + Constant.appFolderName + File.separator + Constant.ringtoneFolderName).mkdirs();
        }

        downloadRingtoneCount();

        File ringtoneFile = getRingtoneFile();

        isRewardReceived = false;

        if (!ringtoneFile.exists()) {
          if (actiontype == ACTIONTYPE.DOWNLOAD) {
            pd.setTitle(getString(R.string.downloading));
          } else {
            pd.setTitle(getString(R.string.setting_ringtone));
          }
          pd.show();
          file_downloadinBackground(url);
        } else {
          completeAction();
        }
      }
    }
  }

  /**
   * A stored local path wins when the list is non-empty and the current entry has one. Otherwise
   * the path is <external dir>/<app folder>/<ringtone folder>/<ringname>.mp3, the same place
   * DownloadRingtoneTask writes ringname plus ".mp3".
   */
  private File getRingtoneFile() {
    if (ringtoneResults.size() != 0 && !ringtoneResults.get(position).getLocal().isEmpty()) {
      return new File(ringtoneResults.get(position).getLocal());
    }
    // An empty list falls through to this default, which needs only ringname.
    return new File(
        getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator
            + Constant.ringtoneFolderName + File.separator, ringname + ".mp3");
  }

  /**
   * Builds the MediaStore row for the file: named after ringname, typed as audio/mpeg, and flagged
   * as alarm, notification and ringtone but not music, so it appears in every sound picker.
   */
  private ContentValues getRingtoneContentValues(File ringtoneFile) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, ringname);
    contentValues.put(MediaStore.MediaColumns.TITLE, ringname);
    contentValues.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    contentValues.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
    contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
    // From Q the row is placed under the ringtones collection and marked pending, so it stays
    // hidden until its bytes are written. Before Q, DATA points the row directly at the file on
    // disk.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
      contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
    } else {
      contentValues.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
    }
    return contentValues;
  }

  /**
   * uri is what the media scanner returned for the file. With no uri, stale rows are deleted, a
   * new row is inserted and filled. With a uri, the existing row is refreshed. The returned Uri is
   * what the set methods assign, and it can be null when the insert fails.
   */
  private Uri addNewRingtone(ContentValues contentValues, Uri uri, File ringtoneFile) {

    // Stale rows are matched by file path before Q and by title on Q itself. Above Q nothing is
    // deleted before the insert.
    if (uri == null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.TITLE + "=?",
            new String[]{contentValues.getAsString(MediaStore.MediaColumns.TITLE)});
      }

      uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          contentValues);

      // Filling data
      updateRingtonePending(uri, ringtoneFile, contentValues);
    } else {
      // The scanner already has a row for the file, so only its content and metadata are updated.
      updateRingtoneContentValues(uri, ringtoneFile, contentValues);
    }
    return uri;
  }

  /**
   * From Q, this copies the whole file into the pending row through a write descriptor and then
   * clears IS_PENDING so the sound becomes visible. Before Q, or when the insert returned null, it
   * does nothing. Any error is printed and swallowed.
   */
  private void updateRingtonePending(Uri ringUri, File ringtoneFile, ContentValues contentValues) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (ringUri != null) {
          // The buffer is sized from the file length, so the entire file is held in memory during
          // the copy.
          byte[] buffer = new byte[(int) ringtoneFile.length()];
          FileInputStream in = new FileInputStream(ringtoneFile);

          in.read(buffer);
          in.close();

          ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(ringUri, "w", null);
          FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

          fos.write(buffer);
          fos.close();
          pfd.close();

          // The cleared pending flag is written back together with the other values in one update.
          contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
          context.getContentResolver().update(ringUri, contentValues, null, null);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * From Q, the file bytes are copied into the row and IS_PENDING is cleared. On every version the
   * metadata is then written with a single update call, and errors are only printed.
   */
  private void updateRingtoneContentValues(Uri uri, File ringtoneFile, ContentValues contentValues) {
    try {
      // To update data
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        byte[] buffer = new byte[(int) ringtoneFile.length()];
        FileInputStream in = new FileInputStream(ringtoneFile);

        in.read(buffer);
        in.close();

        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w", null);
        FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
        fos.write(buffer);
        fos.close();

        // The 0 set here is sent by the update below, which runs on every version.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
      }

      // Before Q the values carry DATA, so this update points the row at the file path.
      context.getContentResolver().update(uri, contentValues, null, null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the picked contact's id and name, registers the ringtone file in MediaStore as the
   * default-sound setters do, then writes the resulting Uri into that contact's CUSTOM_RINGTONE
   * column. Errors before the scan become a toast with the exception message.
   */
  public void setIndividualRingtone(@NonNull Intent data) {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

      // The picker's result Uri identifies the chosen contact row and is queried directly below.
      Uri contactUri = data.getData();

      contactUri.getLastPathSegment();
      String[] projection = new String[]{
          ContactsContract.Contacts._ID,
          ContactsContract.Contacts.DISPLAY_NAME,
          ContactsContract.Contacts.HAS_PHONE_NUMBER,
      };

      // Only the id and display name are read from this projection. The id builds the row Uri for
      // the update, and the name appears in the success toast.
      Cursor cursor = context.getContentResolver().query(
          contactUri, projection, null, null, null);
      // Only the first row is read, since a single contact was picked.
      cursor.moveToFirst();

      int column = cursor
          .getColumnIndexOrThrow(ContactsContract.Contacts._ID);
      String contactId = cursor.getString(column);

      int column1 = cursor.getColumnIndexOrThrow(
          ContactsContract.Contacts.DISPLAY_NAME);
      String contactDisplayName = cursor.getString(column1);

      // The contact is updated through its row in the Contacts table, built from the id, rather
      // than through the picker's Uri.
      Uri contactRowUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
      cursor.close();

      ContentResolver contentResolver = context.getContentResolver();
      File ringtoneFile = getRingtoneFile();

      // Scanning yields the media Uri (or null) for the file. The callback then moves to the UI
      // thread before doing any fragment or UI work.
      MediaScannerConnection.scanFile(context,
          new String[]{ringtoneFile.getAbsolutePath()},
          new String[]{"audio/mp3"},
          (path, uri) -> {
            // Checked both before and inside the UI runnable, because the dialog can close between
            // the scan finishing and the runnable executing.
            if (isShowing()) {
              context.runOnUiThread(() -> {
                if (isShowing()) {
                  // If registration yields no Uri, the contact is left unchanged and no message is
                  // shown.
                  Uri result = addNewRingtone(getRingtoneContentValues(ringtoneFile), uri, ringtoneFile);
                  if (result != null) {
                    ContentValues values = new ContentValues(1);
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, result.toString());
                    // Runs outside the method's try, so a refused write (no WRITE_CONTACTS yet)
                    // shows its message here.
                    try {
                      contentResolver.update(contactRowUri, values, null, null);
                    } catch (Exception ex) {
                      showToast(ex.getMessage());
                      return;
                    }

                    // Runs only after the contact update succeeds, since the catch above returns
                    // early.
                    undoRemove(ringtoneFile);

                    System.out.println(
                        "PATH " + getExternalFilesDir() + "/Ringtones/" + ringname + ".mp3");

                    if (isShowing()) {
                      showToast(getString(R.string.ringtone_assigned_to) + contactDisplayName);
                    }

                    // showRateDialog checks visibility and the saved opt-out itself.
                    showRateDialog();
                  }
                }
              });
            }
          });
    } catch (Exception ex) {
      showToast(ex.getMessage());
    }
  }

  /**
   * Forces the normal ringer mode, then assigns the registered Uri as the system default ringtone.
   * The assignment needs the WRITE_SETTINGS access that checkall verifies beforehand.
   */
  public void setDefaultRingtone() {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      File ringtoneFile = getRingtoneFile();
      // Addding mediaresolver to refresh
      MediaScannerConnection.scanFile(context,
          new String[]{ringtoneFile.getAbsolutePath()},
          new String[]{"audio/mp3"},
          (path, uri) -> {
            if (isShowing()) {
              context.runOnUiThread(() -> {
                if (isShowing()) {
                  Uri result = addNewRingtone(getRingtoneContentValues(ringtoneFile), uri, ringtoneFile);

                  // A null result from addNewRingtone is passed straight through here.
                  RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(),
                      RingtoneManager.TYPE_RINGTONE, result);

                  undoRemove(ringtoneFile);

                  System.out.println(
                      "PATH " + getExternalFilesDir() + "/Ringtones/" + ringname + ".mp3");

                  if (isShowing()) {
                    showToast(getString(R.string.standard_ringrone_updated));
                  }

                  showRateDialog();
                }
              });
            }
          });
    } catch (Exception ex) {
      showToast(ex.getMessage());
    }
  }

  /**
   * The same sequence as setDefaultRingtone, but for the default notification sound.
   */
  public void setDefaultNotice() {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      File ringtoneFile = getRingtoneFile();

      MediaScannerConnection.scanFile(context,
          new String[]{ringtoneFile.getPath()},
          new String[]{"audio/mp3"},
          (path, uri) -> {
            if (isShowing()) {
              context.runOnUiThread(() -> {
                if (isShowing()) {
                  Uri result = addNewRingtone(getRingtoneContentValues(ringtoneFile), uri, ringtoneFile);

                  // The same registered Uri scheme is used, with only the ringtone type differing.
                  RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(),
                      RingtoneManager.TYPE_NOTIFICATION, result);

                  undoRemove(ringtoneFile);

                  if (isShowing()) {
                    showToast(getString(R.string.notification_ringtone_update));
                  }

                  showRateDialog();
                }
              });
            }
          });
    } catch (Exception ex) {
      showToast(ex.getMessage());
    }
  }

  /**
   * The same sequence as setDefaultRingtone, but for the default alarm sound.
   */
  public void setDefaultAlarm() {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      File ringtoneFile = getRingtoneFile();

      MediaScannerConnection.scanFile(context,
          new String[]{ringtoneFile.getAbsolutePath()},
          new String[]{"audio/mp3"},
          (path, uri) -> {
            if (isShowing()) {
              context.runOnUiThread(() -> {
                if (isShowing()) {
                  Uri result = addNewRingtone(getRingtoneContentValues(ringtoneFile), uri, ringtoneFile);

                  // The content values mark the row as an alarm, so it also appears in alarm sound
                  // pickers.
                  RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(),
                      RingtoneManager.TYPE_ALARM, result);

                  undoRemove(ringtoneFile);

                  if (isShowing()) {
                    showToast(getString(R.string.alarm_ringtone_updated));
                  }

                  showRateDialog();
                }
              });
            }
          });
    } catch (Exception ex) {
      showToast(ex.getMessage());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // check whether the result is ok
    if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
      // The permission request is not awaited. setIndividualRingtone runs straight after, and a
      // refused contact write is reported by its inner catch.
      askForContactPermission();
      setIndividualRingtone(data);
    }
  }

  /**
   * Acts only from Android M, when WRITE_CONTACTS is missing. If the system advises a rationale, a
   * dialog explains it and requests on dismiss; otherwise it requests at once. The ActivityCompat
   * request reports to the Activity rather than to this fragment.
   */
  public void askForContactPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's OK button has no handler, so the request comes only from the
      // dismiss listener, whichever way the dialog closes.
      if (ActivityCompat.shouldShowRequestPermissionRationale(context,
          Manifest.permission.WRITE_CONTACTS)) {
        android.app.AlertDialog.Builder contactAccessDialog = new android.app.AlertDialog.Builder(context);
        contactAccessDialog.setTitle(getString(R.string.contact_access_needed));
        contactAccessDialog.setPositiveButton(android.R.string.ok, null);
        contactAccessDialog.setMessage(getString(R.string.please_confirm_contact_access));
        contactAccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                PERMISSION_REQUEST_CONTACT);
          }
        });
        contactAccessDialog.show();
      } else {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_CONTACTS},
            PERMISSION_REQUEST_CONTACT);
      }
    }
  }

  // Method to show rate app dialog
  private void showRateDialog() {
    // Shown after each successful set unless the user has previously chosen to rate. The Not now
    // button leaves the preference alone, so the dialog returns after the next set.
    if (isShowing()) {
      PrefManager prefManager = new PrefManager(context.getApplicationContext());
      // The opt-out is stored as the text "TRUE" and compared exactly.
      if (!prefManager.getString("NOT_RATE_APP").equals("TRUE")) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView message = dialog.findViewById(R.id.rate_message);
        String dialogMessage = context.getText(R.string.ringtone_set_successfully).toString()
            + context.getText(R.string.rating_message).toString();
        message.setText(dialogMessage);
        TextView notNow = dialog.findViewById(R.id.tv_dialog_not_now);
        notNow.setOnClickListener(v -> dialog.dismiss());
        TextView yesSure = dialog.findViewById(R.id.tv_dialog_yes_sure);
        yesSure.setOnClickListener(v -> {
          // The preference is saved before opening the store, so the prompt stops even if neither
          // store intent starts.
          prefManager.setString("NOT_RATE_APP", "TRUE");
          /*
           * Open the app's store page, falling back to the web page
           */
          try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
          } catch (ActivityNotFoundException anf) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://play.google.com/store/apps/details?id=" + context.getPackageName())));
          }
          dialog.dismiss();
        });
        dialog.show();
      }
    }
  }

  /**
   * Toasts are dropped when the dialog is not showing, so async callbacks can call this after
   * dismissal without side effects.
   */
  private void showToast(String msg) {
    if (isShowing()) {
      Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Reports a download of id to the server asynchronously. The response and any failure are only
   * logged, and nothing waits for them.
   */
  public void downloadRingtoneCount() {
    apiRest request = apiClient.getClient().create(apiRest.class);
    Call<RequestBody> call = request.downloadRingtoneCount(id);
    // enqueue runs the call off the calling thread, so checkall continues without waiting.
    call.enqueue(new Callback<RequestBody>() {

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
   * Fetches url asynchronously and passes the response body to DownloadRingtoneTask, which writes
   * it to disk and then calls completeAction. Every failure path dismisses the ProgressDialog.
   */
  private void downloadFile(String name, String url) {
    apiRest request = apiClient.getClient().create(apiRest.class);
    Call<ResponseBody> call = request.downloadFileWithDynamicUrlSync(url);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Only a successful response is written to disk; an unsuccessful one is logged and
        // closes the progress dialog.
        if (response.isSuccessful()) {
          Log.d(TAG, "server contacted and has file");

          DownloadRingtoneTask downloadRingtoneTask =
              new DownloadRingtoneTask(name);
          downloadRingtoneTask.execute(response.body());

        } else {
          Log.d(TAG, "server contact failed");
          pd.dismiss();
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(TAG, t.toString());
        pd.dismiss();
        if (isShowing()) {
          showToast(getString(R.string.error_server));
        }
      }
    });
  }

  /**
   * Animates a ProgressBar from one value to another. Values below 50 set the primary progress,
   * values from 50 upward set the secondary progress, and 0 clears both. pause uses it with 0 to
   * 0, and playback uses it from the current position to 100.
   */
  public static class ProgressBarAnimation extends Animation {
    private final ProgressBar progressBar;
    private final float from;
    private final float to;

    ProgressBarAnimation(
        ProgressBar progressBar, float from, float to) {
      super();
      this.progressBar = progressBar;
      this.from = from;
      this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      // Linear interpolation: from 50 to 100 at interpolatedTime 0.5 gives 75, which sets the
      // secondary progress to 75.
      float value = from + (to - from) * interpolatedTime;
      if (value == 0) {
        progressBar.setProgress((int) value);
        progressBar.setSecondaryProgress((int) value);
      }
      // The primary bar follows the first half and the secondary bar the second half, so each
      // covers part of the range.
      if (value < 50) {
        progressBar.setProgress((int) value);
      } else {
        progressBar.setSecondaryProgress((int) value);
      }
    }
  }

  /**
   * Streams the body into <ringtone folder>/name in 4096-byte chunks and returns true once it is
   * flushed. It returns false if the target resolves outside the folder or on any IOException,
   * including failures while closing.
   */
  private boolean writeResponseBodyToDisk(ResponseBody body, String name) {
    try {
      File ringtoneFolder = new File(getExternalFilesDir() + File.separator
          + Constant.appFolderName + File.separator + Constant.ringtoneFolderName);
      File ringtoneFile =
          new File(getExternalFilesDir() + File.separator
              + Constant.appFolderName + File.separator + Constant.ringtoneFolderName + File.separator, name);

      // A name whose canonical path escapes the ringtone folder, such as one containing "../", is
      // refused before any file is opened.
      if (!isInsideFolder(ringtoneFolder, ringtoneFile)) {
        return false;
      }

      InputStream inputStream = null;
      OutputStream outputStream = null;

      try {
        byte[] buffer = new byte[4096];

        // OkHttp reports -1 when the length is unknown. The value is used only in the progress
        // log.
        long fileSize = body.contentLength();
        long fileSizeDownloaded = 0;

        inputStream = body.byteStream();
        outputStream = new FileOutputStream(ringtoneFile);

        // A read of -1 marks the end of the stream. Each chunk writes only the bytes actually
        // read.
        while (true) {
          int read = inputStream.read(buffer);
          if (read == -1) {
            break;
          }
          outputStream.write(buffer, 0, read);
          fileSizeDownloaded += read;
          Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
        }

        outputStream.flush();

        return true;
      } catch (IOException e) {
        return false;
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Both paths are made canonical so "." and ".." segments are resolved. The trailing separator
   * stops a sibling like /a/bc matching folder /a/b, because "/a/bc/x.mp3" does not start with
   * "/a/b/".
   */
  private boolean isInsideFolder(File folder, File file) throws IOException {
    String folderPath = folder.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(folderPath);
  }

  /**
   * Moves the file write off the main thread. The result reaches onPostExecute on the UI thread,
   * which closes the ProgressDialog and either completes the pending action or shows an error.
   */
  private class DownloadRingtoneTask extends AsyncTask<ResponseBody, Pair<Integer, Long>, Boolean> {

    String name;

    public DownloadRingtoneTask(String name) {
      this.name = name;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(ResponseBody... bodies) {
      // The ".mp3" suffix makes the written file match the default path from getRingtoneFile.
      return writeResponseBodyToDisk(bodies[0], name + ".mp3");
    }

    /**
     * Interprets a pair of first (a value) and second (a total). A first of 100 closes the dialog,
     * a positive total gives a percentage such as 50 * 100 / 200 = 25, and a first of -1 shows an
     * error.
     */
    @Override
    protected void onProgressUpdate(Pair<Integer, Long>... progress) {

      Log.d("API123", String.valueOf(progress[0].second) + " ");
      if (progress[0].first == 100) {
        pd.dismiss();
      }
      if (progress[0].second > 0) {
        // The division is done in double, so large totals do not lose the fraction before the int
        // cast.
        int currentProgress = (int) ((double) progress[0].first * 100 / progress[0].second);
        Log.i("Progress ", currentProgress + "%");
      }
      if (progress[0].first == -1 && isShowing()) {
        showToast(getString(R.string.error_server));
      }
    }

    /**
     * completeAction runs only while the dialog is showing, so a download that finishes after
     * dismissal leaves the file on disk without applying it.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      pd.dismiss();
      if (result) {
        if (isShowing()) {
          completeAction();
        }
      } else {
        if (isShowing()) {
          showToast(getString(R.string.error_server));
        }
      }
    }
  }

  /**
   * Sets up the shared rewarded-ad instance. Its callbacks close rewardDialog and resume the
   * pending action through checkall after a reward, or after a failed load the user was waiting
   * for.
   */
  public void initRewarded() {

    mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(requireContext());
    mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

      @Override
      public void onRewardedVideoAdLoaded() {
        // Set by the watch button when no ad was ready, so the ad appears as soon as it loads.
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

      // Preloads the next ad, so a later premium action can show one immediately.
      @Override
      public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
        rewardDialog.dismiss();
      }

      // The flag is set before checkall, which sees the reward as granted and then clears it while
      // running the action.
      @Override
      public void onRewarded(RewardItem rewardItem) {
        rewardDialog.dismiss();
        isRewardReceived = true;
        checkall();
      }

      @Override
      public void onRewardedVideoAdLeftApplication() {

      }

      // Only when the user is waiting on this load: the dialog closes, a new load is started, and
      // the action proceeds through checkall without a reward.
      @Override
      public void onRewardedVideoAdFailedToLoad(int i) {
        Log.e(TAG, "onRewardedVideoAdFailedToLoad " + i);
        if (autoDisplay) {
          if (isShowing()) {
            rewardDialog.dismiss();
            loadRewardedVideoAd();
            autoDisplay = false;
            checkall();
          }
        }
      }

      @Override
      public void onRewardedVideoCompleted() {

      }
    });
  }

  /**
   * Requests a rewarded ad with the same consent rule as the banner and interstitial.
   */
  private void loadRewardedVideoAd() {
    AdRequest adRequest;
    if (ConsentInformation.getInstance(context).getConsentStatus() ==
        ConsentStatus.NON_PERSONALIZED) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");

      adRequest = new AdRequest.Builder().
          addNetworkExtrasBundle(AdMobAdapter.class, extras)
          .build();

    } else {
      adRequest = new AdRequest.Builder()
          .build();
    }

    mRewardedVideoAd.loadAd(Constant.admob_reward_ad_id, adRequest);
  }

  /**
   * Builds a new reward prompt on each call. Watch shows a loaded ad, or otherwise marks
   * autoDisplay, starts a load and changes its label to a loading message.
   */
  private void showDialog() {
    rewardDialog = new Dialog(requireContext(), R.style.Theme_Dialog);
    rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    rewardDialog.setCancelable(true);
    rewardDialog.setContentView(R.layout.dialog_subscribe);
    Window window = rewardDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      WindowManager.LayoutParams wlp = window.getAttributes();
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.MATCH_PARENT);
      window.setAttributes(wlp);
    }
    TextView watch_ads = rewardDialog.findViewById(R.id.text_view_watch_ads);
    // If the ad is already loaded it plays now. Otherwise onRewardedVideoAdLoaded shows it when
    // ready, and a failed load runs the action anyway.
    watch_ads.setOnClickListener(v -> {
      if (mRewardedVideoAd.isLoaded()) {
        mRewardedVideoAd.show();
      } else {
        autoDisplay = true;
        loadRewardedVideoAd();
        watch_ads.setText(R.string.ad_loading);
      }
    });
    // Back closes the prompt. Returning true consumes every key, so other keys do nothing while it
    // is open.
    rewardDialog.setOnKeyListener((dialog, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        rewardDialog.dismiss();
      }
      return true;
    });
    rewardDialog.show();
  }

  /**
   * The rewarded-ad instance is told about fragment resume and pause, so it follows the screen's
   * lifecycle.
   */
  @Override
  public void onResume() {
    mRewardedVideoAd.resume(requireContext());
    super.onResume();
  }

  @Override
  public void onPause() {
    mRewardedVideoAd.pause(requireContext());
    super.onPause();
  }

  /**
   * True only while the fragment is attached, not being removed, visible, and holding both
   * contexts. Every async callback checks it before touching the UI.
   */
  private boolean isShowing() {
    return isAdded() && !isRemoving() && isVisible() && getContext() != null && context != null;
  }

  /**
   * Hides the cover-art card and loads a native ad into the ad view. The ad view becomes visible
   * only after an ad is populated.
   */
  void showNativeAd() {
    if (getView() != null) {
      getView().findViewById(R.id.card_cover_art).setVisibility(View.GONE);
      bindNativeAd(getView().findViewById(R.id.ad));
    }
  }

  void hideNativeAd() {
    if (getView() != null) {
      getView().findViewById(R.id.ad).setVisibility(View.GONE);
      getView().findViewById(R.id.card_cover_art).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Loads one native ad with sound enabled for video. A loaded ad is populated and shown, a null
   * ad or a binding exception hides the view with GONE, and a failed load hides it with INVISIBLE,
   * which keeps its space.
   */
  void bindNativeAd(UnifiedNativeAdView adView) {
    AdLoader.Builder builder = new AdLoader.Builder(context, Constant.admob_native_ad_id);
    builder.forUnifiedNativeAd(unifiedNativeAd -> {
      try {
        if (unifiedNativeAd != null) {
          populateUnifiedNativeAdView(unifiedNativeAd, adView);
          adView.setVisibility(View.VISIBLE);
        } else {
          adView.setVisibility(View.GONE);
        }
      } catch (Exception ex) {
        adView.setVisibility(View.GONE);
      }
    });

    // setStartMuted(false) means video ads start with sound.
    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

    builder.withNativeAdOptions(adOptions);

    // The failure path uses INVISIBLE, unlike the GONE used elsewhere, so the card area keeps its
    // layout size.
    AdLoader adLoader = builder.withAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int i) {
        adView.setVisibility(View.INVISIBLE);
      }
    }).build();

    adLoader.loadAd(new AdRequest.Builder().build());
  }

  /**
   * The asset views are registered with the ad view before setNativeAd. Each optional asset (call
   * to action, icon, star rating, advertiser) is hidden when the ad does not provide it.
   */
  private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

    // The child views come from the ad layout and must exist there, because each is cast and used
    // below.
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_app_icon));
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

    // Each optional asset is checked for null, since native ads may leave any of them out.
    if (nativeAd.getCallToAction() == null) {
      adView.getCallToActionView().setVisibility(View.GONE);
    } else {
      adView.getCallToActionView().setVisibility(View.VISIBLE);
      ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
    }

    if (nativeAd.getIcon() == null) {
      adView.getIconView().setVisibility(View.GONE);
    } else {
      ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());

      adView.getIconView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.GONE);
    } else {
      ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getAdvertiser() == null) {
      adView.getAdvertiserView().setVisibility(View.GONE);
    } else {
      ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
      adView.getAdvertiserView().setVisibility(View.VISIBLE);
    }

    adView.setNativeAd(nativeAd);
  }

  /**
   * The dialog's window style is supplied here rather than through setStyle.
   */
  @Override
  public int getTheme() {
    return R.style.DialogTheme;
  }
}
