/*
 * Static checks on the external storage state; the download check also needs a connection from
 * NetworkUtils.
 */
package net.mivorio.dev594165.app805135;

import android.os.Environment;

/** Whether audio can be read from, or downloaded to, external storage. */
public class MediaUtils {

    private MediaUtils() {
    }

    /** True when external storage is mounted, writable or read-only. */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when external storage is mounted writable and a network is connected. */
    public static boolean isDownloadAllowed() {
        // Needs the writable MEDIA_MOUNTED state, so read-only storage fails here even though it
        // passes the readable check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && NetworkUtils.isNetworkAvailable();
    }
}
