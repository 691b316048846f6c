/*
 * Posted to Audio323541 when track info cannot be read: it closes dialog 3, then shows a long
 * toast with unable_to_get_track_info.
 */
package net.mivorio.dev594165.app805135;

import android.widget.Toast;

final class Audio323541_ErrorToastRunnable implements Runnable
{
    final Audio323541 outer;
    
    Audio323541_ErrorToastRunnable(final Audio323541 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast, so it does not stay on screen after the failure.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
