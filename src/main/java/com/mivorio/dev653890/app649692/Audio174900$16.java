package com.mivorio.dev653890.app649692;

/**
 * Passes Shoutcast results to the activity.
 */
final class Audio174900$16
    implements MetadataFetchTask.ResultCallback
{

    final Audio174900 activity;
    final AudioItem item;

    Audio174900$16(Audio174900 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onResult(ShoutcastInfo info)
    {
        activity.onTrackInfoReady(item, info);
    }

    @Override
    final public void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are dropped.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
