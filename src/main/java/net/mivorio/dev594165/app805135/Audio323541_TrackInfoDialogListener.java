/*
 * Links a stream info lookup for one item back to Audio323541: some dialog results store the url
 * in lastBadStreamUrl, and a selected file is forwarded together with the captured item.
 */
package net.mivorio.dev594165.app805135;

import android.content.DialogInterface;

final class Audio323541_TrackInfoDialogListener implements StreamInfoTask.DialogListener
{
    final Audio323541 outer;
    final AudioItem item;
    
    Audio323541_TrackInfoDialogListener(final Audio323541 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onDialogResult(final String url, final int result) {
        // Only the neutral (-3) and positive (-1) buttons keep the value.
        if (result == DialogInterface.BUTTON_NEUTRAL || result == DialogInterface.BUTTON_POSITIVE) {
            // Any other result leaves the stored url as it was.
            this.outer.lastBadStreamUrl = url;
        }
    }
    
    @Override
    public final void onFileSelected(final FileSelection fileSelection) {
        // Forwards to showTrackInfo() with the item captured when this listener was made.
        this.outer.showTrackInfo(this.item, fileSelection);
    }
}
