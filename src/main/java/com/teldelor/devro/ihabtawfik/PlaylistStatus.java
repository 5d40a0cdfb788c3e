/*
 * Loading, expanding and saving each have an in-progress and an error constant; only loading and
 * expanding have a cancelled one, and UNKNOWN belongs to none.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The managers store its name() in
 * their shared preferences, so a renamed constant no longer reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
