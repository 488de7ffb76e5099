/*
 * Hosts four ringtone tabs in a ViewPager bound to a NavigationTabBar, building fresh child
 * fragments each time its view is created. Selecting a page sets the title shown by MainActivity
 * and tells the child fragments to pause or resume, so the shown tab loads its data and the others
 * stop playback. The order in which fragments are added to the adapter must match the order of the
 * tab models and the cases in onPageSelected.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.CategoriesFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.DownloadFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.FavoriteFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.ViewPagerAdapter;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;

public class MainRingtoneFragment extends Fragment {

    private HomeFragment homeFragment;
    private DownloadFragment downloadFragment;
    private CategoriesFragment categoriesFragment;
    private FavoriteFragment favoriteFragment;
    /**
     * Cached host activity, cast to MainActivity in setTle.
     */
    private Activity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_main, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        context = getActivity ();
        // New child instances are made on each view creation; the adapter uses the child fragment
        // manager so they live within this fragment.
        this.downloadFragment = new DownloadFragment ();
        this.homeFragment = new HomeFragment ();
        this.categoriesFragment = new CategoriesFragment ();
        this.favoriteFragment = new FavoriteFragment ();

        final ViewPager viewPager = view.findViewById (R.id.vp_horizontal_ntb);
        // A limit of 100 far exceeds the four pages, so every page stays attached and its view
        // survives when the user switches tabs.
        viewPager.setOffscreenPageLimit (100);
        ViewPagerAdapter adapter = new ViewPagerAdapter (getChildFragmentManager ());

        // Adapter indexes 0 to 3 follow this order: home, categories, favorites, downloads.
        adapter.addFragment (this.homeFragment);
        adapter.addFragment (this.categoriesFragment);
        adapter.addFragment (this.favoriteFragment);
        adapter.addFragment (this.downloadFragment);
        viewPager.setAdapter (adapter);
        viewPager.setCurrentItem (0);

        final NavigationTabBar navigationTabBar = view.findViewById (R.id.ntb_horizontal);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<> ();
        // Only the first tab title is a literal; the other three come from string resources, and
        // all four share one color.
        models.add (new NavigationTabBar.Model.Builder (
                ContextCompat.getDrawable (getContext (), R.drawable.ringtones),
                Color.parseColor ("#FF211725")
        ).title ("Latest")

                .build ());
        models.add (new NavigationTabBar.Model.Builder (
                ContextCompat.getDrawable (getContext (), R.drawable.ic_grid),
                Color.parseColor ("#FF211725")
        ).title (getString (R.string.categoriestitre))
                .build ());
        models.add (new NavigationTabBar.Model.Builder (
                ContextCompat.getDrawable (getContext (), R.drawable.ic_baseline_favorite),
                Color.parseColor ("#FF211725")
        ).title (getString (R.string.favoritestitre))

                .build ());
        models.add (new NavigationTabBar.Model.Builder (
                ContextCompat.getDrawable (getContext (), R.drawable.ic_download),
                Color.parseColor ("#FF211725")
        ).title (getString (R.string.downloadstitre))
                .build ());

        navigationTabBar.setModels (models);
        // Binds the tab bar to the pager with tab 0 selected, matching setCurrentItem(0) above.
        navigationTabBar.setViewPager (viewPager, 0);
        navigationTabBar.setBehaviorEnabled (true);

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener () {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each case sets the title, pauses the fragments that may be playing, then resumes
                // the selected one; case 1, for example, pauses home, favorites and downloads
                // before resuming categories.
                switch (position) {
                    case 0:
                        setTle (getString (R.string.ringtones));
                        favoriteFragment.onFragmentPause ();
                        downloadFragment.onFragmentPause ();
                        homeFragment.onFragmentResume ();
                        break;

                    case 1:
                        setTle (getString (R.string.categoriestitre));
                        homeFragment.onFragmentPause ();
                        favoriteFragment.onFragmentPause ();
                        downloadFragment.onFragmentPause ();
                        categoriesFragment.onFragmentResume ();
                        break;

                    case 2:
                        setTle (getString (R.string.favoritestitre));
                        homeFragment.onFragmentPause ();
                        downloadFragment.onFragmentPause ();
                        favoriteFragment.onFragmentResume ();
                        break;

                    case 3:
                        setTle (getString (R.string.downloadstitre));
                        favoriteFragment.onFragmentPause ();
                        homeFragment.onFragmentPause ();
                        downloadFragment.onFragmentResume ();
                        break;
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener (onPageChangeListener);
        // The listener is added after setCurrentItem(0), so page 0 never fires onPageSelected;
        // this posted call applies its title and resume after this method returns.
        viewPager.post (() -> onPageChangeListener.onPageSelected (0));
    }

    public void setTle(String tle) {
        // Does nothing when no activity was cached, so an early call cannot reach a missing
        // activity.
        if (context != null) {
            ((MainActivity) context).setTle (tle);
        }
    }
}
