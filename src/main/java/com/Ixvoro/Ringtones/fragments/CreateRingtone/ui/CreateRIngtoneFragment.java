package com.Ixvoro.Ringtones.fragments.CreateRingtone.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.RingtoneMakerActivity;
import com.Ixvoro.Ringtones.manager.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The maker section: the list of made ringtones and a button that picks an audio file to cut in
 * RingtoneMakerActivity.
 */
public class CreateRIngtoneFragment extends Fragment {

    private static final int PICK_AUDIO = 300;

    /**
     * The picked audio, which RingtoneMakerActivity plays; its extra "path" names the same audio as
     * a readable file.
     */
    public static Uri uri;

    private HomeFragment homeFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_ringtone, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        homeFragment = new HomeFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.maker_list_container, homeFragment).commitNow();
        view.findViewById(R.id.button_pick_audio).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, PICK_AUDIO);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_AUDIO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            uri = data.getData();
            try {
                Intent intent = new Intent(getActivity(), RingtoneMakerActivity.class);
                intent.putExtra("path", toFile(uri).getAbsolutePath());
                startActivity(intent);
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.went_wrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A file Uri is used as it is; other content is copied into the cache first.
     */
    private File toFile(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File file = new File(requireActivity().getCacheDir(), "picked_audio.mp3");
        FileUtils.copy(requireActivity().getContentResolver().openInputStream(uri), file);
        return file;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list's view exists from here on, so it can load.
        homeFragment.onFragmentResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (homeFragment != null) {
            homeFragment.onFragmentPause();
        }
    }
}
