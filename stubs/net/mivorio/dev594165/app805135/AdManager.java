/*
 * Stub whose ad calls all have empty bodies.
 */
package net.mivorio.dev594165.app805135;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: the real one is not part of this project, so its
 * calls do nothing visible here.
 */
public class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ad service when a screen restarts. */
    public static void resume() {
    }
}
