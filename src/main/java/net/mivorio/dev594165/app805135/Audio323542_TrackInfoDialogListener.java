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
	 * Neutral and positive both keep the returned text. Any other result leaves lastBadHtml
	 * unchanged.
	 */
	@Override
	public final void onDialogResult(String item_text, int result) {
		switch (result) {
		case Dialog.BUTTON_NEUTRAL:
			outer.lastBadHtml = item_text;
			return;
		case Dialog.BUTTON_POSITIVE:
			outer.lastBadHtml = item_text;
			return;
		}
	}

	@Override
	public final void onFileSelected(FileSelection fileSelection) {
		outer.showTrackInfo(item, fileSelection);
	}
}
