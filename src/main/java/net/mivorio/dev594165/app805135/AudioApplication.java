package net.mivorio.dev594165.app805135;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for helpers that have no other. */
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The application context, set when the application is created. */
    static Context getContext() {
        return context;
    }
}
