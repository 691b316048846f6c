/*
 * Posted for a live item whose url is null or known bad: dialog 2 shows only the item's title and
 * description, after the lookup state is cleared and the scroll reset.
 */
package net.mivorio.dev594165.app805135;

final class Audio323542_ShowTrackInfoRunnable implements Runnable {
	final Audio323542 outer;
	final AudioItem item;
	
	Audio323542_ShowTrackInfoRunnable(Audio323542 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideLoadingState();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
