package com.example.bits_conductor.ui.common;

/** One card's worth of picker data: a key plus the display lines. */
public class PickItem {
    /** Stable id — selection can be restored by this. */
    public final String key;
    /** Primary line. */
    public final String title;
    /** Optional secondary line; may be null. */
    @androidx.annotation.Nullable
    public final String note;
    // Optional status badge; items without one leave it null.
    @androidx.annotation.Nullable public final String badgeText;
    /**
     * These are used only when badgeText is non-empty. They are 0 for items built without a badge.
     */
    public final int badgeBackgroundRes;
    public final int badgeTextColorRes;

    /**
     * This builds an item with no badge, so both resource ids are 0.
     */
    public PickItem(String key, String title, @androidx.annotation.Nullable String note) {
        this(key, title, note, null, 0, 0);
    }

    public PickItem(String key, String title) {
        this(key, title, null);
    }

    public PickItem(String key, String title, @androidx.annotation.Nullable String note,
                    @androidx.annotation.Nullable String badgeText,
                    int badgeBackgroundRes, int badgeTextColorRes) {
        this.key = key;
        this.title = title;
        this.note = note;
        this.badgeText = badgeText;
        this.badgeBackgroundRes = badgeBackgroundRes;
        this.badgeTextColorRes = badgeTextColorRes;
    }
}
