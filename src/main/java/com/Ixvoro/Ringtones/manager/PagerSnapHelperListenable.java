package com.Ixvoro.Ringtones.manager;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a RecyclerView into a one-page-per-swipe pager and reports the settled page.
 */
public class PagerSnapHelperListenable {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int lastPosition = RecyclerView.NO_POSITION;

    public void attachToRecyclerView(RecyclerView recyclerView, PagerStateListener listener) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        }
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settle(recyclerView, listener);
                }
            }
        });
        // The starting page never scrolls, so it is reported after the first layout that shows a
        // page. Callers fill their labels from onPageSelected.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (settle(recyclerView, listener)) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Reports the snapped page if it changed and asks for more once it is one of the last two.
     * False while no page is laid out.
     */
    private boolean settle(RecyclerView recyclerView, PagerStateListener listener) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        View snapView = layoutManager == null ? null : snapHelper.findSnapView(layoutManager);
        if (snapView == null) {
            return false;
        }
        int position = layoutManager.getPosition(snapView);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (position != lastPosition) {
            lastPosition = position;
            listener.onPageSelected(position);
        }
        int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if (position >= count - 2) {
            listener.onLoadMore(position == count - 1);
        }
        return true;
    }
}
