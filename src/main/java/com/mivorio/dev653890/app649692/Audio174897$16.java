/*
 * Callback for one item's metadata fetch: a successful result goes to the owner for display, and
 * certain errors record the failing URL on the owner.
 */
package com.mivorio.dev653890.app649692;

final class Audio174897$16 implements MetadataFetchTask.ResultCallback {
    final Audio174897 owner;
    final AudioItem item;

    Audio174897$16(Audio174897 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Hands the owner both the result and the item it was fetched for.
        this.owner.showShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the url in lastBadUrl. Other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataFetchTask.ERROR_BAD_HTML) {
            this.owner.lastBadUrl = url;
        }
    }
}
