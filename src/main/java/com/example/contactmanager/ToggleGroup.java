/*
 * Keeps RadioToggle views keyed by view id so that selecting one unchecks the rest, and reports
 * each selection to an optional listener. addToggle registers the group on each toggle it adds.
 */
package com.example.contactmanager;

import android.annotation.SuppressLint;

import java.util.HashMap;

@SuppressLint("UseSparseArrays") public class ToggleGroup {
    HashMap<Integer,RadioToggle> toggles;
    OnSelectListener listener;

    public static abstract class OnSelectListener {
        public abstract void onSelect(int buttonId);
    }

    public ToggleGroup() {
        toggles = new HashMap<Integer,RadioToggle>();
    }

    public void uncheckAll() {
        for (RadioToggle toggle : toggles.values()) {
            toggle.setChecked(false);
        }
    }

    /**
     * The id must have been added through addToggle; otherwise get returns null and the call
     * throws before the listener runs.
     */
    public void selectById(int id) {
        this.uncheckAll();
        toggles.get(id).setChecked(true);
        if (listener != null) { listener.onSelect(id); }
    }

    public void addToggle(RadioToggle toggle) {
        toggle.listener = this;
        // A toggle with an id already present replaces the earlier one in the map.
        toggles.put(toggle.getId(), toggle);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
