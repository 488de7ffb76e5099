// Stand-in for the NavigationTabBar library view (not on Maven Central). A horizontal LinearLayout
// with one TextView per model (icon above the title, equal widths). The selected tab is marked
// with setSelected(true), the model colour as background and a white title; the others are
// transparent with a dimmed title. Tapping tab N calls viewPager.setCurrentItem(N), and the bar
// follows the pager's page changes. No animations, badges or behaviour: setBehaviorEnabled is
// only stored.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends LinearLayout {

    private final List<Model> models = new ArrayList<>();
    private ViewPager viewPager;
    private int modelIndex = -1;
    private boolean behaviorEnabled;

    private final ViewPager.SimpleOnPageChangeListener pageListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    select(position);
                }
            };

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(List<Model> newModels) {
        models.clear();
        models.addAll(newModels);
        removeAllViews();
        int iconSize = dp(24);
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(6), 0, dp(6));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setText(model.title);
            if (model.icon != null) {
                model.icon.setBounds(0, 0, iconSize, iconSize);
            }
            tab.setCompoundDrawables(null, model.icon, null, null);
            tab.setCompoundDrawablePadding(dp(2));
            final int index = i;
            tab.setOnClickListener(v -> onTabClicked(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        select(modelIndex < 0 ? 0 : modelIndex);
    }

    public void setViewPager(ViewPager pager, int index) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(index);
        select(index);
    }

    /**
     * This stub only stores the flag and nothing reads it, unlike the library, where enabling it
     * lets the bar hide and show on scroll inside a CoordinatorLayout.
     */
    public void setBehaviorEnabled(boolean enabled) {
        behaviorEnabled = enabled;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    private void onTabClicked(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
        select(index);
    }

    private void select(int index) {
        modelIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == index;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? models.get(i).color : Color.TRANSPARENT);
            tab.setTextColor(selected ? Color.WHITE : 0x99FFFFFF);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Model {

        private final Drawable icon;
        private final int color;
        private final String title;

        private Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            title = builder.title;
        }

        public static class Builder {

            private final Drawable icon;
            private final int color;
            private String title = "";

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
