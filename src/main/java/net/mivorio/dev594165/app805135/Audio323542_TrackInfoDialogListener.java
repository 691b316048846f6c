/*
 * Links a StreamInfoTask for one live item to Audio323542. A url stored in lastBadStreamUrl makes
 * onPrepareDialog skip the task for that url next time, and a file selection is shown through
 * showTrackInfo.
 */
package net.mivorio.dev594165.app805135;

import android.app.Dialog;

final class Audio323542_TrackInfoDialogListener implements StreamInfoTask.DialogListener {
	final Audio323542 outer;
	final AudioItem item;
	
	Audio323542_TrackInfoDialogListener(Audio323542 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Neutral and positive both keep the returned url. Any other result leaves lastBadStreamUrl
	 * unchanged.
	 */
	@Override
	public final void onDialogResult(String url, int result) {
		switch (result) {
		case Dialog.BUTTON_NEUTRAL:
			outer.lastBadStreamUrl = url;
			return;
		case Dialog.BUTTON_POSITIVE:
			outer.lastBadStreamUrl = url;
			return;
		}
	}

	@Override
	public final void onFileSelected(FileSelection fileSelection) {
		outer.showTrackInfo(item, fileSelection);
	}
}
