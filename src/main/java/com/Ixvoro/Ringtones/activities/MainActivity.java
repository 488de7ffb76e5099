/*
 * Hosts three sections behind a bottom bar. Every button tap goes through show, which marks only
 * the tapped button as selected and sets the toolbar title. It then replaces whatever fragment
 * sits in the main container with a new instance, even when the same section is tapped again.
 */
package com.Ixvoro.Ringtones.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.fragments.CreateRingtone.ui.CreateRIngtoneFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.MainRingtoneFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.MainWallpaperFragment;

/**
 * Opens on the Ringtones section; the bottom bar switches between ringtones, wallpapers and the
 * ringtone maker.
 */
public class MainActivity extends BaseActivity {

    private View button_ringtones, button_wallpapers, button_maker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTle(getString(R.string.ringtones));

        button_ringtones = findViewById(R.id.button_ringtones);
        button_wallpapers = findViewById(R.id.button_wallpapers);
        button_maker = findViewById(R.id.button_maker);
        button_ringtones.setOnClickListener(v -> show(button_ringtones, new MainRingtoneFragment(), getString(R.string.ringtones)));
        button_wallpapers.setOnClickListener(v -> show(button_wallpapers, new MainWallpaperFragment(), getString(R.string.wallpapers)));
        button_maker.setOnClickListener(v -> show(button_maker, new CreateRIngtoneFragment(), getString(R.string.maker)));
        // Runs only on a fresh start; after recreation the fragment manager restores the previous
        // fragment, which a new replace would throw away.
        if (savedInstanceState == null) {
            show(button_ringtones, new MainRingtoneFragment(), getString(R.string.ringtones));
        }
    }

    private void show(View button, Fragment fragment, String title) {
        button_ringtones.setSelected(button == button_ringtones);
        button_wallpapers.setSelected(button == button_wallpapers);
        button_maker.setSelected(button == button_maker);
        setTle(title);
        // replace removes the current fragment, so the old section's pause and teardown callbacks
        // run as the new one comes in.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void setTle(String title) {
        // Guards against having no action bar, such as a call before setSupportActionBar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
