/*
 * Passes StreamInfoTask results to the activity for one captured item. Received info goes with
 * that item to loadTrackInfo, while an error can only update lastBadUrl.
 */
package com.quavanor.dangdutkoplo;

final class TrackInfoMediaListener implements StreamInfoTask.MediaListener {

    final Audio496269 audio;
    final AudioItem item;

    TrackInfoMediaListener(Audio496269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        audio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url. Other error codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadUrl = url;
        }
    }
}
