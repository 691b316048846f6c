/*
 * Posted when an asset cannot be opened: it closes progress dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev594165.app805135;

import android.widget.Toast;

final class Audio323542_ErrorToastRunnable implements Runnable {
	final Audio323542 outer;
	
	Audio323542_ErrorToastRunnable(Audio323542 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
