/*
 * Receives the settled page from PagerSnapHelperListenable and its requests for more near the end.
 */
package com.Ixvoro.Ringtones.manager;

public interface PagerStateListener {

    void onPageSelected(int position);

    void onLoadMore(boolean isLast);
}
