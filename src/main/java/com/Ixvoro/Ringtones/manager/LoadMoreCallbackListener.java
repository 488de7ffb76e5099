/*
 * A single callback, loadMore, that takes a boolean named isLoading.
 */
package com.Ixvoro.Ringtones.manager;

public interface LoadMoreCallbackListener {

    void loadMore(boolean isLoading);
}
