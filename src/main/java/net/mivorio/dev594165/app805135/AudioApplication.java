/*
 * Stores the application context in a static field during onCreate, so static code without a
 * Context can reach app resources; getContext returns null before onCreate has run.
 */
package net.mivorio.dev594165.app805135;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for helpers that have no other. */
public class AudioApplication extends Application {

    /**
     * The signature permission (declared in the manifest) that a sender of the app's status
     * broadcasts must hold, so broadcasts from other apps never reach the app's receivers.
     */
    static final String BROADCAST_PERMISSION = "net.mivorio.dev594165.app805135.permission.BROADCAST";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or service of the app is created.
        context = getApplicationContext();
    }

    /** The application context, set when the application is created. */
    static Context getContext() {
        return context;
    }
}
