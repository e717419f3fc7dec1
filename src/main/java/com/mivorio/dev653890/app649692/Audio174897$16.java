package com.mivorio.dev653890.app649692;

final class Audio174897$16 implements MetadataFetchTask.ResultCallback {
    final Audio174897 owner;
    final AudioItem item;

    Audio174897$16(Audio174897 audio174897Activity, AudioItem audioItem) {
        this.owner = audio174897Activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.owner.showShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorDetails, int errorCode) {
        // Only error codes -3 and -1 keep errorDetails in lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = errorDetails;
        }
    }
}
