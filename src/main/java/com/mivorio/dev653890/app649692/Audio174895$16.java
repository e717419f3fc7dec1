package com.mivorio.dev653890.app649692;

final class Audio174895$16
	implements MetadataFetchTask.ResultCallback
{

	Audio174895$16(Audio174895 activity, AudioItem item)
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
	public final void onError(String http_url, int i)
	{
		if (i == -3 || i == -1)
			owner.lastBadUrl = http_url;
	}

	final Audio174895 owner;
	final AudioItem item;
}
