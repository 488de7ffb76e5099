/*
 * A single no-argument callback, onFilterChange, for a change of filter.
 */
package com.Ixvoro.Ringtones.manager;

public interface OnFilterChangeListener {

    void onFilterChange();
}
