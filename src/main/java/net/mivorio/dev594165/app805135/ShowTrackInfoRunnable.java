/*
 * Shows track info using only the AudioItem's title and description. It removes dialog 3, resets
 * and stops any track info load, and blanks artist, album, year and shoutcast. It then refreshes
 * the views, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev594165.app805135;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio323543 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio323543 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Audio323543.resetTrackInfo(outer);
		Audio323543.stopTrackInfoLoad(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio323543.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
