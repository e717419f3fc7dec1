package com.mivorio.dev653890.app649692;

/**
 * Hands the SHOUTcast status to showTrackInfo for the item captured at construction. Only some
 * errors are kept.
 */
final class Audio174898$16 implements MetadataFetchTask.ResultCallback {
	final Audio174898 activity;

	private final AudioItem item;

	Audio174898$16 (Audio174898 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these error codes keep the url
		switch (code)
		{
			case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
			case MetadataFetchTask.ERROR_BAD_HTML:
				this.activity.lastBadUrl = url;
				break;
		}
	}

}
