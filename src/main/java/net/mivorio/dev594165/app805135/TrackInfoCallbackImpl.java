/*
 * Callback that receives fetched TrackData for an AudioItem and displays it. It removes dialog 3,
 * fills the track info fields on Audio323543 from the item and the data, refreshes the views,
 * stops the load and opens dialog 2.
 */
package net.mivorio.dev594165.app805135;

final class TrackInfoCallbackImpl implements InfoCallback {

	final Audio323543 outer;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio323543 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackData data)
	{
		outer.removeDialog(3);
		Audio323543.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (data != null) {
			outer.trackInfoArtist = data.artist;
			outer.trackInfoAlbum = data.album;
			outer.trackInfoYear = data.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio323543.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio323543.stopTrackInfoLoad(outer);
		outer.showDialog(2);
	}
}
