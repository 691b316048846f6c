/*
 * A Runnable that removes dialog 3 from the Audio323543 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package net.mivorio.dev594165.app805135;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audio323543 outer;

	ErrorToastRunnable(Audio323543 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
