/*
 * Sends Activity's showDialog, dismissDialog and removeDialog past ShadowActivity to the
 * framework's own Activity code. Each @Implementation makes the same call on a reflector over the
 * real activity. The @Direct methods of Real reach the unshadowed bodies, so the call does not
 * come back into this shadow. Everything else is inherited from ShadowActivity.
 */
package net.mivorio.dev594165.app805135;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host step, registered for every test in robolectric.properties: Android's own managed dialogs.
 * Robolectric's ShadowActivity keeps its own map, in which removeDialog leaves the dialog on
 * screen and showDialog prepares a dialog only when it creates it; the system dismisses on
 * removeDialog and calls onPrepareDialog on every show.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
