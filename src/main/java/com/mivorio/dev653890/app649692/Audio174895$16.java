package com.mivorio.dev653890.app649692;

final class Audio174895$16
	implements MetadataFetchTask.ResultCallback
{

	Audio174895$16(Audio174895 audio174895, AudioItem audioitem)
	{
		owner = audio174895;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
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
