/*
 * Lets the user cut a section of an audio file into a ringtone and save it. onCreate wires the
 * views, the range selector and an ExoPlayer built for the media at CreateRIngtoneFragment.uri,
 * then loadFromFile decodes path into a SoundFile on a background thread. The decoded duration is
 * posted back through mainHandler to fill the waveform and labels. The selector's 0–100
 * percentages are scaled by duration into milliseconds for the labels and into seconds for preview
 * playback and for saveRingtone. saveRingtone writes the chosen frames on another thread, and
 * afterSavingRingtone records the file in DownloadStorage and returns its path as the activity
 * result, after an interstitial when one has loaded.
 */
package com.Ixvoro.Ringtones.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.CreateRingtone.ui.CreateRIngtoneFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
import com.Ixvoro.Ringtones.manager.FileUtils;
import com.Ixvoro.Ringtones.rangselector.widgets.CustomRangeSelector;
import com.Ixvoro.Ringtones.ringtonemaker.SoundFile;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rm.com.audiowave.AudioWaveView;

public class RingtoneMakerActivity extends AppCompatActivity {
    // Audio
    private SimpleExoPlayer player;
    /**
     * Created in onCreate on the main thread, so posted runnables run on the UI thread; it carries
     * the decode and save results and the delayed auto-stop of a preview.
     */
    private Handler mainHandler;
    private AudioWaveView wave;

    // Media Controllers
    private ImageButton play_btn, stop_btn;

    // Ranger
    private LinearLayout progress_btn;
    /**
     * start_tv and end_tv show the selected bounds, center_tv the full decoded duration.
     */
    private TextView start_tv, center_tv, end_tv;
    private LinearLayout layout_visualizer;
    private CustomRangeSelector rangebar;

    // Variables
    String path = null;
    /**
     * Null until onCreateOptionsMenu runs, which is why the range listeners check it before
     * toggling visibility.
     */
    MenuItem done;

    /**
     * Assigned on the loading thread in loadFromFile; saveRingtone reads it to convert seconds to
     * frames and to write the output.
     */
    SoundFile soundFile;
    /**
     * Returned by the decode progress listener, so setting it to false makes SoundFile.create stop
     * early; it also decides whether the decoded result is posted to the UI.
     */
    private boolean mLoadingKeepGoing;
    /**
     * Time of the last progress-bar update, used to throttle updates from the decoding thread.
     */
    private long mLoadingLastUpdateTime;
    /**
     * Treated as milliseconds: the labels format it directly and getStartTime divides by 1000. It
     * stays 0 until decoding finishes, so every derived position is 0 before then.
     */
    private long duration = 0;

    /**
     * Shared by the loading dialog and the saving dialog; saveRingtone replaces the loading one
     * with a new instance.
     */
    ProgressDialog mProgressDialog;

    /**
     * Loaded once in onCreate and shown only after a successful save; its listener is what
     * finishes the activity on that path.
     */
    public InterstitialAd mInterstitialAd;
    /**
     * Builds the interstitial, attaches the listener that ends the activity, and starts loading
     * it; whether the ad is ready is checked later with isLoaded.
     */
    private void initInterstitialAdPrepare() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Constant.admob_interstital_ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the ad ends the activity with RESULT_OK, matching the branch in
                // afterSavingRingtone taken when no ad is loaded.
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load is only logged; isLoaded then stays false and afterSavingRingtone
                // finishes directly instead.
                Log.e("BaseActivity", String.valueOf(loadAdError));
            }
        });

        AdRequest adRequest;
        // With non-personalized consent, the "npa" = "1" network extra is attached so the request
        // asks for non-personalized ads.
        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_maker);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // path feeds both SoundFile.create and the raw waveform bytes; it stays null when the
            // intent has no extras.
            path = bundle.getString("path");
        }

        /** Toolbar Settings */
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        wave = findViewById(R.id.wave);

        play_btn = findViewById(R.id.play_btn);
        stop_btn = findViewById(R.id.stop_btn);
        progress_btn = findViewById(R.id.progress_btn);
        start_tv = findViewById(R.id.start_tv);
        center_tv = findViewById(R.id.center_tv);
        end_tv = findViewById(R.id.end_tv);
        layout_visualizer = findViewById(R.id.visualizer_layout);

        rangebar = findViewById(R.id.rangeSeekbar);

        // Preview only starts when the selection has a positive length; an empty range such as
        // 40–40 does nothing.
        play_btn.setOnClickListener(v -> {
            if (((Long) rangebar.getSelectedMaxValue() - (Long) rangebar.getSelectedMinValue()) > 0) {
                play();
            }
        });

        stop_btn.setOnClickListener(v -> stop());

        // Fires while the thumbs move; min and max are Long percentages, turned into times for the
        // labels and used to decide whether the done action is offered.
        rangebar.setOnRangeChangeListener((min, max) -> {
            Log.d("CRS=>valueChanged=", min + ": " + max);

            // Example: duration 30000 ms with min 25 and max 75 gives startLong 7500 and endLong
            // 22500.
            long startLong = (long) (duration * (((Long) min) / 100f));
            long endLong = (long) (duration * (((Long) max) / 100f));
            start_tv.setText(FileUtils.getDurationBreakdown(startLong));
            end_tv.setText(FileUtils.getDurationBreakdown(endLong));

            Long maxValue = (Long) max;
            Long minValue = (Long) min;

            if (done != null) {
                // Done is offered only when the selection differs from the full 0–100 range and
                // has a positive length: 0–100 hides it, 0–60 shows it, 40–40 hides it.
                done.setVisible((maxValue < 100 || minValue > 0) && (maxValue - minValue) > 0);
            }
        });
        // Applies the same visibility rule once the user releases a thumb.
        rangebar.setOnRangeFinalValueListener((minValue, maxValue) -> {
            Log.d("CRS=>finalValue=", minValue + ": " + maxValue);
            if (done != null) {
                done.setVisible(((Long) maxValue < 100 || (Long) minValue > 0) && ((Long) maxValue - (Long) minValue) > 0);
            }
        });

        mainHandler = new Handler();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        // One player is reused for every preview and released in onDestroy.
        player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "ExoplayerDemo");
        // With play-when-ready set, the prepare() in initPlayer starts playback as soon as the
        // media reaches the ready state.
        player.setPlayWhenReady(true);
        // Playback uses this static uri, while decoding and the waveform use path. finish() only
        // schedules closing, so onCreate still runs the steps below.
        if (CreateRIngtoneFragment.uri != null) {
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(CreateRIngtoneFragment.uri));
            player.setMediaSource(mediaSource);
        } else {
            finish();
        }

        initInterstitialAdPrepare();

        UnifiedNativeAdView ad_small = findViewById(R.id.ad);
        bindNativeAd(ad_small);

        // Shows the loading dialog and starts decoding; the visualizer appears only when decoding
        // succeeds.
        loadFromFile();
    }

    /**
     * The progress view stands in for play until the ready callback in initPlayer swaps in the
     * stop button.
     */
    private void play() {
        progress_btn.setVisibility(View.VISIBLE);
        play_btn.setVisibility(View.GONE);
        initPlayer();
    }

    /**
     * Resets the buttons and rewinds the player. removeCallbacksAndMessages(null) drops every
     * pending runnable on mainHandler, including a scheduled auto-stop, so an old timer can't cut
     * short a later preview.
     */
    private void stop() {
        play_btn.setVisibility(View.VISIBLE);
        stop_btn.setVisibility(View.GONE);
        player.stop();
        player.seekToDefaultPosition();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Playback is stopped before release when it is still active; the pending handler work is
        // cleared afterwards.
        if (player != null && (player.isPlaying() || player.isLoading())) {
            player.stop();
        }
        player.release();

        mainHandler.removeCallbacksAndMessages(null);
        // Ends a decode still running, and closes its dialog while the window is still there.
        mLoadingKeepGoing = false;
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ringtone_maker, menu);
        // Kept so the range listeners and hideVisualizer can show or hide the action later.
        done = menu.findItem(R.id.action_done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like back, with the slide animation.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            return true;
        }

        // The preview is stopped first so it does not keep playing behind the file-name dialog;
        // the call then falls through to super.
        if (item.getItemId() == R.id.action_done) {
            stop();
            showFileNameDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private double getStartTime() {
        // The same percentage scaling as the range listener, then converted to seconds, keeping
        // the fraction. initPlayer and saveRingtone both work in those seconds.
        long startLong = (long) (duration * (((Long) rangebar.getSelectedMinValue()) / 100f));
        return startLong / 1000.0;
    }

    /**
     * Same scaling as getStartTime, using the upper thumb: max 75 of 30000 ms gives 22500 ms,
     * returned as 22.5 seconds.
     */
    private double getEndTime() {
        long endLong = (long) (duration * (((Long) rangebar.getSelectedMaxValue()) / 100f));
        return endLong / 1000.0;
    }

    private void initPlayer() {
        // Seconds back to milliseconds: a start of 7.5 s seeks to 7500.
        player.seekTo((long) (getStartTime() * 1000L));
        // The listener drives the button swap and the auto-stop; most callbacks only log.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Log.v("v", "onTimelineChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v("v", "onTracksChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v("v", "onLoadingChanged");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v("v", "onPlaybackParametersChanged");
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                try {

                    // On ready, stop is scheduled after the range length: 7.5 s to 22.5 s gives a
                    // delay of 15000 ms.
                    if(playbackState == Player.STATE_READY) {
                        stop_btn.setVisibility(View.VISIBLE);
                        progress_btn.setVisibility(View.GONE);
                        // stop playback once the selected range has been played
                        mainHandler.postDelayed(() -> stop(), (long) ((getEndTime() - getStartTime()) * 1000L));
                    }

                    // A selection that runs to the end of the media can end before the timer
                    // fires; stop then resets the buttons and position in the same way.
                    if (playbackState == Player.STATE_ENDED) {
                        stop();
                    }

                    Log.v("v", "onRepeatModeChanged" + playbackState + "-" + Player.STATE_READY);
                } catch (Exception e) {
                    e.printStackTrace();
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
        });
        // stop() leaves the player idle, so prepare reloads the media set in onCreate before each
        // preview; playback begins from the seek position above.
        player.prepare();
    }

    /**
     * Run on the main thread after decoding, when duration is known, so the labels show real times
     * for the current thumbs.
     */
    private void showVisualizer() {
        long startLong = (long) (duration * (((Long) rangebar.getSelectedMinValue()) / 100f));
        long endLong = (long) (duration * (((Long) rangebar.getSelectedMaxValue()) / 100f));
        start_tv.setText(FileUtils.getDurationBreakdown(startLong));
        end_tv.setText(FileUtils.getDurationBreakdown(endLong));
        layout_visualizer.setVisibility(View.VISIBLE);
        play_btn.setVisibility(View.VISIBLE);
    }

    /**
     * Calls done.setVisible without a null check, so it depends on the options menu having been
     * created.
     */
    private void hideVisualizer() {
        layout_visualizer.setVisibility(View.GONE);
        play_btn.setVisibility(View.GONE);
        done.setVisible(false);
    }

    /**
     * Asks for the output name; the text becomes the file name, with .mp3 added by
     * makeRingtoneFilename.
     */
    private void showFileNameDialog() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog_Custom_Theme);
        builder.setTitle(R.string.convert);
        builder.setMessage(R.string.file_name);

        // add a input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setTextColor(ContextCompat.getColor(this, R.color.white));
        builder.setView(input);

        // set buttons
        builder.setPositiveButton(getString(R.string.oktitre), (dialog, which) -> {
            String value = input.getText().toString();
            // An empty name only shows a toast; the dialog still closes and nothing is saved.
            if (value.isEmpty()) {
                Toast.makeText(this, getString(R.string.file_name_valid), Toast.LENGTH_SHORT).show();
            } else {
                saveRingtone(value);
            }
        });
        builder.setNegativeButton(getString(R.string.canceltitre), (dialog, which) -> {
        });

        // show
        builder.show();
    }

    /**
     * Decodes path off the main thread with a horizontal progress dialog, then hands the duration
     * and waveform to the UI through mainHandler.
     */
    private void loadFromFile() {
        // Starting the throttle clock here means the first progress update comes only after 100 ms
        // have passed.
        mLoadingLastUpdateTime = FileUtils.getCurrentTime();
        mLoadingKeepGoing = true;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("Loading ...");
        mProgressDialog.show();

        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            // Called from the decoding thread. The bar moves only when more than 100 ms have
            // passed since the last update; with the default maximum of 100, a fraction of 0.5
            // sets it to 50. Returning false aborts the decode.
            public boolean reportProgress(double fractionComplete) {
                long now = FileUtils.getCurrentTime();
                if (now - mLoadingLastUpdateTime > 100) {
                    mProgressDialog.setProgress(
                            (int) (mProgressDialog.getMax() * fractionComplete));
                    mLoadingLastUpdateTime = now;
                }
                return mLoadingKeepGoing;
            }
        };

        // Load the sound file in a background thread
        Thread mLoadSoundFileThread = new Thread() {
            public void run() {
                try {
                    // When create returns null or throws, the dialog closes and nothing is posted,
                    // so duration stays 0 and the visualizer stays hidden.
                    soundFile = SoundFile.create(path, listener);
                    if (soundFile == null) {
                        mProgressDialog.dismiss();
                        return;
                    }
                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                mProgressDialog.dismiss();
                // Skips the UI update when loading was called off, as onDestroy does by clearing
                // the flag.
                if (mLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Runs on the main thread: duration is set before showVisualizer reads
                            // it, and the waveform is drawn from the raw file bytes.
                            duration = soundFile.getDuration();
                            center_tv.setText(FileUtils.getDurationBreakdown(duration));
                            try {
                                wave.setRawData(FileUtils.readFileToBytes(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            showVisualizer();
                        }
                    };
                    mainHandler.post(runnable);
                }
            }
        };
        mLoadSoundFileThread.start();
    }

    /**
     * Converts the selected seconds to frame indices and writes that span to an mp3 on a worker
     * thread behind a spinner that can't be cancelled.
     */
    private void saveRingtone(final String filename) {
        double startTime = getStartTime();
        double endTime = getEndTime();

        final int startFrame = soundFile.secondsToFrames(startTime);
        // 0.04 s is taken off the end before conversion: 7.5–22.5 s becomes frames for 7.5 s and
        // 22.46 s, and the written count is endFrame minus startFrame.
        final int endFrame = soundFile.secondsToFrames(endTime - 0.04);

        // Create an indeterminate progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.saving));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Thread mWriteToFileThread = new Thread() {
            public void run() {
                // The output path is built on the worker thread, which also creates the folders if
                // needed.
                String finalOutputFile = makeRingtoneFilename(filename, ".mp3");
                final File outFile = new File(finalOutputFile);
                try {
                    // Writes endFrame - startFrame frames starting at startFrame.
                    soundFile.WriteFile(outFile, startFrame, endFrame - startFrame);
                } catch (Exception e) {
                    // remove the partially written file
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    e.printStackTrace();
                }
                // The result is posted whether or not writing succeeded; afterSavingRingtone
                // decides by checking whether the file exists.
                mProgressDialog.dismiss();

                Runnable runnable = () -> afterSavingRingtone(finalOutputFile, filename);
                mainHandler.post(runnable);
            }
        };
        mWriteToFileThread.start();
    }

    /**
     * A private no-argument overload, separate from the Context method it calls. Above Android Q
     * it returns the app-specific external directory; on Q and below it returns the external
     * storage root.
     */
    private File getExternalFilesDir() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return getExternalFilesDir("");
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Runs on the main thread after a save attempt: it records the file in the maker list and
     * returns its path as AUDIO_FILE in the result.
     */
    private void afterSavingRingtone(String finalOutputFile, String fileName) {
        File outFile = new File(finalOutputFile);
        // A missing output file shows an error toast and leaves the activity open.
        if (!outFile.exists()) {
            Toast.makeText(this, getString(R.string.went_wrong), Toast.LENGTH_SHORT).show();
        } else {
            try {
                DownloadStorage storage = new DownloadStorage(getApplicationContext());
                List<Ringtone> old_ringtones = storage.loadMakerRingtone();
                if (old_ringtones == null) {
                    old_ringtones = new ArrayList<>();
                }

                // Entries are matched by full output path, so saving again under the same name
                // rewrites the file but adds no second entry.
                boolean isExists = false;
                for (int i = 0; i < old_ringtones.size(); i++) {
                    if (old_ringtones.get(i).getRingtone().equals(finalOutputFile)) {
                        isExists = true;
                    }
                }

                if (!isExists) {
                    Ringtone curRingtone = new Ringtone();
                    curRingtone.setRingtone(finalOutputFile);
                    curRingtone.setPlaying(false);
                    curRingtone.setPreparing(false);
                    curRingtone.setRingtone_name(fileName);
                    curRingtone.setLocal(finalOutputFile);

                    // The new entry is added to a copy of the loaded list, and the whole list is
                    // stored back.
                    List<Ringtone> ringtones2 = new ArrayList<>(old_ringtones);
                    ringtones2.add(curRingtone);
                    storage.storeMakerRingtone(ringtones2);
                }

                // The success toast also shows when the entry already existed.
                Toast.makeText(this, getString(R.string.done_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("AUDIO_FILE", finalOutputFile);
            // resultIntent is the activity's own intent, not a copy, so the AUDIO_FILE extra
            // added here is also carried by the getIntent() result that onAdClosed returns after
            // the interstitial.
            Intent resultIntent = getIntent();
            resultIntent.putExtras(bundle);
            // A loaded interstitial is shown, and its onAdClosed finishes the activity; otherwise
            // the result is set and the activity finishes here.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Builds <storage>/<appFolderName>/<makerFolderName>/<title><extension>, creating each folder
     * when missing; a title of "alarm" with ".mp3" ends in alarm.mp3 in the maker folder.
     */
    private String makeRingtoneFilename(String title, String extension) {
        File f = new File(this.getExternalFilesDir() + File.separator + Constant.appFolderName);
        if (!f.exists()) {
            new File(this.getExternalFilesDir() + File.separator + Constant.appFolderName).mkdirs();
        }

        File f2 = new File(this.getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.makerFolderName);
        if (!f2.exists()) {
            new File(this.getExternalFilesDir() + File.separator + Constant.appFolderName + File.separator + Constant.makerFolderName).mkdirs();
        }

        return f2.getAbsolutePath() + File.separator + title + extension;
    }

    /** Native Ad */
    void bindNativeAd(UnifiedNativeAdView ad_small) {
        // A one-element array lets the anonymous listener store the loaded ad.
        final UnifiedNativeAd nativeAd[] = new UnifiedNativeAd[1];
        AdLoader.Builder builder = new AdLoader.Builder(this, Constant.admob_native_ad_id);
        // On load, the ad is shown once it has filled the view; a null ad or an exception while
        // filling hides the view with GONE.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                try {
                    if (unifiedNativeAd != null) {
                        nativeAd[0] = unifiedNativeAd;
                        populateUnifiedNativeAdView(unifiedNativeAd, ad_small);
                        ad_small.setVisibility(View.VISIBLE);
                    } else {
                        ad_small.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ad_small.setVisibility(View.GONE);
                }
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load uses INVISIBLE, so the ad area keeps its space, unlike the GONE
                // used in the load callback.
                ad_small.setVisibility(View.INVISIBLE);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the ad view and fills it. Any optional asset that is null
     * (call to action, icon, rating, advertiser) has its view hidden with GONE; the headline is
     * always set.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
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

        // Set last, after every asset view is registered and filled, so the SDK ties those views
        // to this ad.
        adView.setNativeAd(nativeAd);
    }
}
