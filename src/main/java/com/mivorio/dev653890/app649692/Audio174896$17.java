package com.mivorio.dev653890.app649692;

final class Audio174896$17
	implements MetadataListener
{

	Audio174896$17(Audio174896 audio174896, AudioItem audioitem)
	{
		owner = audio174896;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio174896.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio174896.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio174896.access$5500(owner);
		owner.showDialog(2);
	}

	final Audio174896 owner;
	final AudioItem item;
}
