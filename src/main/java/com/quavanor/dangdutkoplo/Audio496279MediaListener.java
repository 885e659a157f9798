/*
 * Receives the outcome of a stream info request for one item of Audio496279. Received info goes to
 * outer.loadTrackInfo together with the item. An error with code -3 or -1 stores its url in
 * outer.lastBadUrl, and any other code leaves the activity unchanged.
 */
package com.quavanor.dangdutkoplo;

final class Audio496279MediaListener implements StreamInfoTask.MediaListener {
    final Audio496279 outer;
    final AudioItem item;

    Audio496279MediaListener(final Audio496279 parent,
                   AudioItem item) {
        outer = parent; this.item = item;
    }

    @Override
    public final void onError(final String url,
                                     int code) {
        // Only codes -3 and -1 keep the url; all other codes are ignored.
        if (code == -3
            || code == -1) {
            outer.lastBadUrl = url;
        }
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info) {
        // Uses the item captured at construction, not whatever is current when the info arrives.
        outer.loadTrackInfo(item, info);
    }
}
