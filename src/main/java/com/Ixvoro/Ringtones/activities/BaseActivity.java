/*
 * Gives activities one interstitial ad, loaded on create and reloaded after each close, and opens
 * a ringtone viewer fragment that may wait behind that ad. The fields mIntent and
 * ringtoneViewScreen carry the pending destination into the ad listener. When the ad closes, a set
 * intent is started and cleared. When it opens with no intent pending, the prepared viewer is
 * added. The count field decides which openings show the ad.
 */
package com.Ixvoro.Ringtones.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.Constant;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    public InterstitialAd mInterstitialAd;
    Intent mIntent;
    RingtoneViewScreen ringtoneViewScreen;
    /**
     * Starts at 2 so the first opening already meets count % 4 == 2; later values 3, 4 and 5 give
     * no ad, and 6 gives one again.
     */
    private int count = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInterstitialAdPrepare();
    }

    /**
     * Kept until the ad closes, so a caller sets it before showing the ad and the listener then
     * starts it instead of adding the viewer.
     */
    public void setmIntent(Intent intent) {
        this.mIntent = intent;
    }

    public void setCount() {
        count = count + 1;
    }

    // The interstitial is shown on every fourth opening, once it has loaded.
    public boolean shouldShowInterstitialAd() {
        Log.e("BaseActivity", String.valueOf(count % 4));
        Log.e("BaseActivity", String.valueOf(mInterstitialAd.isLoaded()));
        return (count % 4
                == 2) && (mInterstitialAd.isLoaded());
    }

    private void initInterstitialAdPrepare() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Constant.admob_interstital_ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Cleared after starting so that a later close with no intent set does not start
                // the same screen again.
                if (mIntent != null) {
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                    mIntent = null;
                }
                // Requests the next ad right away, so isLoaded can become true for a later
                // opening.
                requestNewInterstitial();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // With no intent pending, the open ad belongs to a viewer opening; the viewer is
                // added under the ad so it is there when the ad closes.
                if (mIntent == null && ringtoneViewScreen != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(ringtoneViewScreen, "RingtoneViewScreen");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("BaseActivity", String.valueOf(loadAdError));
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest;
        // Users with non-personalized consent get npa set to 1 in the AdMob extras; all others get
        // a plain request.
        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        mInterstitialAd.loadAd(adRequest);
    }

    public void onOpenRingtone(List<Ringtone> ringtones, int position, boolean isMaker) {
        if (ringtones != null) {
            if (ringtones.isEmpty()) {
                return;
            }
            List<Ringtone> ringtoneListChild = new ArrayList<>();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Only one viewer is kept under this tag, so an existing one is removed in the same
            // transaction that adds or defers the new one.
            ringtoneViewScreen = (RingtoneViewScreen) getSupportFragmentManager().findFragmentByTag("RingtoneViewScreen");
            if (ringtoneViewScreen != null) {
                fragmentTransaction.remove(ringtoneViewScreen);
            }
            ringtoneViewScreen = new RingtoneViewScreen();
            int newIndex = 0;
            // position is matched against item ids, not indices, and only view type 1 items are
            // kept. newIndex is the match's place in that filtered list. For example, types
            // [0,1,1] with ids [5,6,7] and position 7 give two items and newIndex 1; with no match
            // it stays 0.
            for (Ringtone item : ringtones) {
                if (item.getViewType() == 1) {
                    ringtoneListChild.add(item);
                    if (item.getId() == position) {
                        newIndex = ringtoneListChild.size() - 1;
                    }
                }
            }
            if (!ringtoneListChild.isEmpty()) {
                ringtoneViewScreen.setRingtoneResults(new ArrayList<>(ringtoneListChild));
                ringtoneViewScreen.setPosition(newIndex);
                ringtoneViewScreen.setMaker(isMaker);
                if (shouldShowInterstitialAd()) {
                    // Commits the removal of the earlier viewer; onAdOpened adds the new one.
                    fragmentTransaction.commitAllowingStateLoss();
                    mInterstitialAd.show();
                } else {
                    fragmentTransaction.add(ringtoneViewScreen, "RingtoneViewScreen");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            // Counted even when no item had view type 1, but not for a null or empty list, which
            // return earlier.
            setCount();
        }
    }
}
