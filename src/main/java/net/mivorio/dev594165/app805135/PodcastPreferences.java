/*
 * Answers player settings through static calls only; the private constructor keeps it from being
 * instantiated, and the context passed in is not read.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;

/** The user's player settings. */
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type to use; STREAM is the only one this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
