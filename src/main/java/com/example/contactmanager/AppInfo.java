/*
 * Holds one installed-app entry for a list: its icon, name, subtitle and file path, plus selection
 * and expansion flags that both start false. Instances sort by name, and the size is read from the
 * file on each call.
 */
package com.example.contactmanager;

import android.graphics.drawable.Drawable;

import java.io.File;

public class AppInfo implements Comparable {
    private Drawable icon;
    private String name;
    private String subtitle;
    private String path;
    private boolean selected;
    private boolean expanded;

    public AppInfo(Drawable appIcon, String appName, String appSubtitle, String appPath) {
        selected = false;
        expanded = false;
        icon = appIcon;
        name = appName;
        subtitle = appSubtitle;
        path = appPath;
    }

    public int compareByName(AppInfo other) {
        return this.getName().compareTo(other.getName());
    }

    /**
     * Casts the argument to AppInfo, so sorting a collection that holds other types throws
     * ClassCastException; the order is the case-sensitive String order of names.
     */
    @Override public int compareTo(Object b) {
        return this.compareByName((AppInfo) b);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPath() {
        return path;
    }

    /**
     * File.length returns 0 when the path does not exist, so a missing file reads as size zero.
     */
    public long getSizeBytes() {
        return (new File(path)).length();
    }
}
