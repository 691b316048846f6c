/*
 * Passes StreamInfoTask dialog callbacks to Audio323543. A neutral or positive result records the
 * url as lastBadStreamUrl. A file selection is forwarded, together with the item, to
 * showTrackInfo.
 */
package net.mivorio.dev594165.app805135;

import android.content.DialogInterface;

final class TrackInfoDialogListener implements StreamInfoTask.DialogListener {

	final Audio323543 outer;
	final AudioItem item;

	TrackInfoDialogListener(Audio323543 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDialogResult(final String url, final int result)
	{
		// Only results -3 and -1 store the url on outer. Any other value is ignored.
		switch (result) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				outer.lastBadStreamUrl = url;
		}
	}

	@Override
	public final void onFileSelected(FileSelection selection)
	{
		Audio323543.showTrackInfo(outer, item, selection);
	}
}
