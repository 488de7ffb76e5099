/*
 * Builds a four-page wallpaper section: a ViewPager holding home, categories, favorite and
 * download child fragments, driven by a NavigationTabBar with one tab model per page in the same
 * order. The four fragment fields are created in onViewCreated and added to the pager adapter. A
 * page-change listener also uses those same instances: on each selection it sets the host
 * activity's title and calls onFragmentPause and onFragmentResume on them. The listener is fired
 * once by hand for page 0 after layout, so the first page gets its title and resume call without
 * any swipe.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.CategoriesFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.DownloadFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.FavoriteFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.ViewPagerAdapter;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.List;

public class MainWallpaperFragment extends Fragment {


    /**
     * Held as fields rather than locals so the page listener below reaches the very instances
     * placed in the pager adapter; each new view creation replaces all four.
     */
    private DownloadFragment downloadFragment;
    private HomeFragment homeFragment;
    private CategoriesFragment categoriesFragment;
    private FavoriteFragment favoriteFragment;

    private final List<Fragment> mFragmentList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        downloadFragment = new DownloadFragment();
        homeFragment = new HomeFragment();
        categoriesFragment = new CategoriesFragment();
        favoriteFragment = new FavoriteFragment();


        final ViewPager viewPager = view.findViewById(R.id.vp_horizontal_ntb);
        // A limit of 100 is far above the four pages, so every page stays attached once created
        // instead of being torn down when it is two or more pages away.
        viewPager.setOffscreenPageLimit(100);
        // The child fragment manager ties the pages' lifecycle to this fragment. The add order
        // fixes positions 0 to 3, which the tab models and the switch in onPageSelected rely on.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPagerAdapter.addFragment(homeFragment);
        viewPagerAdapter.addFragment(categoriesFragment);
        viewPagerAdapter.addFragment(favoriteFragment);
        viewPagerAdapter.addFragment(downloadFragment);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);


        final NavigationTabBar navigationTabBar = view.findViewById(R.id.ntb_horizontal);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // Tab models must follow the page order added above (home, categories, favorite,
        // download); all four share one background color.
        models.add(new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(getContext(), R.drawable.wallpapers), Color.parseColor("#FF211725"))
                .title("Latest")
                .build()
        );
        models.add(new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_grid), Color.parseColor("#FF211725"))
                .title(getString(R.string.categoriestitre))
                .build()
        );
        models.add(new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_favorite), Color.parseColor("#FF211725"))
                .title(getString(R.string.favoritestitre))
                .build()
        );
        models.add(new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_download), Color.parseColor("#FF211725"))
                .title(getString(R.string.downloadstitre))
                .build()
        );

        navigationTabBar.setModels(models);
        // Links the bar to the pager starting at tab 0, so tab taps and swipes stay in step.
        navigationTabBar.setViewPager(viewPager, 0);
        navigationTabBar.setBehaviorEnabled(true);
        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case sets the activity title and resumes the fragment for the selected
                // position after pausing the listed other pages; the cast means the host must be a
                // MainActivity, or a ClassCastException is thrown.
                switch (position) {
                    case 0: {

                        ((MainActivity) getActivity()).setTle(getString(R.string.wallpapers));
                        favoriteFragment.onFragmentPause();
                        downloadFragment.onFragmentPause();
                        homeFragment.onFragmentResume();

                        break;
                    }
                    case 1: {

                        ((MainActivity) getActivity()).setTle(getString(R.string.categoriestitre));
                        homeFragment.onFragmentPause();
                        favoriteFragment.onFragmentPause();
                        downloadFragment.onFragmentPause();
                        categoriesFragment.onFragmentResume();

                        break;
                    }
                    case 2: {
                        ((MainActivity) getActivity()).setTle(getString(R.string.favoritestitre));

                        homeFragment.onFragmentPause();
                        downloadFragment.onFragmentPause();
                        favoriteFragment.onFragmentResume();
                        break;
                    }
                    case 3: {
                        ((MainActivity) getActivity()).setTle(getString(R.string.downloadstitre));

                        favoriteFragment.onFragmentPause();
                        homeFragment.onFragmentPause();
                        downloadFragment.onFragmentResume();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        viewPager.addOnPageChangeListener(listener);

        // ViewPager does not report the initial page through onPageSelected, so the listener is
        // invoked for position 0 once the view is laid out, giving the first page its title and
        // resume call.
        viewPager.post(new Runnable() {
            @Override
            public void run() {

                listener.onPageSelected(0);
            }
        });

    }


}
