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
    final public void onError(String url, int code)
    {
        // Only these two error codes keep the url in lastBadUrl. Other codes are dropped.
        if(code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_HTML)
            activity.lastBadUrl = url;
    }
}
