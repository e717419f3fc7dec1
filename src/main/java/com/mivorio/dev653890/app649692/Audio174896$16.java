/*
 * Passes a metadata fetch back to the activity: a result goes with the item to showTrackInfo, and
 * only two error codes store the failing URL in lastBadUrl.
 */
package com.mivorio.dev653890.app649692;

final class Audio174896$16
	implements MetadataFetchTask.ResultCallback
{

	Audio174896$16(Audio174896 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_HTML)
			owner.lastBadUrl = url;
	}

	final Audio174896 owner;
	final AudioItem item;
}
