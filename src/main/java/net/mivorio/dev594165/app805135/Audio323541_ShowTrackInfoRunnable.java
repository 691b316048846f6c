/*
 * Shows Audio323541's info dialog for an item that has no lookup result: the item's title and
 * description go into the activity's track info fields, the tag and shoutcast fields are blanked,
 * and the showing flag is set before showDialog(2).
 */
package net.mivorio.dev594165.app805135;

final class Audio323541_ShowTrackInfoRunnable implements Runnable
{
    final Audio323541 outer;
    final AudioItem item;
    
    Audio323541_ShowTrackInfoRunnable(final Audio323541 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and description; the other fields are
        // empty.
        this.outer.removeDialog(3);
        this.outer.clearTrackDialogState();
        // Unlike the callback version, the state is reset before the fields are filled in.
        this.outer.resetTrackDialogState();
        this.outer.trackInfoTitle = this.item.title;
        // Blanked rather than left alone, so an earlier track's values never carry over.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackDialogFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
