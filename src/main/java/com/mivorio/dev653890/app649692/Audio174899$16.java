package com.mivorio.dev653890.app649692;

final class Audio174899$16 implements MetadataFetchTask.ResultCallback {
	final Audio174899 audio;
	final AudioItem item;

	Audio174899$16(Audio174899 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two codes keep the url on the activity. Every other code is ignored.
		switch (errorCode)
		{
		default:
			return;

		case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
		case MetadataFetchTask.ERROR_BAD_HTML:
			audio.lastBadUrl = url;
			return;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		// Passes the result on together with the item captured at construction.
		audio.showTrackInfo(item, info);
	}
}
