package net.mivorio.dev594165.app805135;

final class TrackInfoDialogListener implements StreamInfoTask.DialogListener {

	final Audio323543 outer;
	final AudioItem item;

	TrackInfoDialogListener(Audio323543 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDialogResult(final String html, final int markerFlags)
	{
		// Only markerFlags -3 and -1 store the html on outer. Any other value is ignored.
		switch (markerFlags) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onFileSelected(FileSelection selection)
	{
		Audio323543.showTrackInfo(outer, item, selection);
	}
}
