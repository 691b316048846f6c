/*
 * Lists where a playlist's loading, expanding or saving stands: the values ending in ING mark work
 * under way, the others a result or UNKNOWN; renaming a constant changes the stored and broadcast
 * text.
 */
package net.mivorio.dev594165.app805135;

/**
 * The state of a playlist manager's last operation. The managers keep its name() in their
 * preferences and send it in their broadcasts' STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
