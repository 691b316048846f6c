/*
 * Receives the asset or file lookup result for one item and shows it in dialog 2 of Audio323542,
 * blanking the tag fields when the data is null.
 */
package net.mivorio.dev594165.app805135;

final class Audio323542_TrackInfoCallbackImpl implements InfoCallback {
	final Audio323542 outer;
	final AudioItem item;
	
	Audio323542_TrackInfoCallbackImpl(Audio323542 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData data) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		outer.removeDialog(3);
		outer.hideLoadingState();
		outer.trackInfoTitle = item.title;
		if (data != null) {
			outer.trackInfoArtist = data.artist;
			outer.trackInfoAlbum = data.album;
			outer.trackInfoYear = data.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank on this path, even when data was loaded.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// Must be set before showDialog(2), because onPrepareDialog(2) fills the views only while
		// it is true.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
