package com.quavanor.dangdutkoplo;

/**
 * Passes the shoutcast info loaded for one item back to the activity.
 */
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
    public final void onError(String type, int status) {
        // Only statuses -3 and -1 record the type. Other error statuses are ignored.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = type;
        }
    }
}
