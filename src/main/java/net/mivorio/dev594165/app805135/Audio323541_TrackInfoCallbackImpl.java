/*
 * Turns a finished lookup for one item into Audio323541's info dialog. The item is captured at
 * construction and supplies the title and description, and the TrackData supplies artist, album
 * and year. Dialog 3 is removed first, and all fields are written before updateTrackDialogFields
 * and showDialog(2) run.
 */
package net.mivorio.dev594165.app805135;

final class Audio323541_TrackInfoCallbackImpl implements InfoCallback
{
    final Audio323541 outer;
    final AudioItem item;
    
    Audio323541_TrackInfoCallbackImpl(final Audio323541 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackData trackData) {
        // removeDialog() dismisses dialog 3 and drops its cached instance before dialog 2 is
        // shown.
        this.outer.removeDialog(3);
        this.outer.clearTrackDialogState();
        this.outer.trackInfoTitle = this.item.title;
        // Null track data gives empty artist, album and year, so values from an earlier track are
        // never shown. Title and description always come from the item.
        if (trackData != null) {
            this.outer.trackInfoArtist = trackData.artist;
            this.outer.trackInfoAlbum = trackData.album;
            this.outer.trackInfoYear = trackData.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path whatever the lookup returned, since only artist, album
        // and year are read from the data.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackDialogFields();
        // The flag is set before showDialog(), which may build the dialog at once.
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackDialogState();
        this.outer.showDialog(2);
    }
}
