/*
 * A pair of callbacks: one for resuming a fragment, one for pausing it.
 */
package com.Ixvoro.Ringtones.manager;

public interface FragmentLifecycle {

    void onFragmentResume();

    void onFragmentPause();
}
