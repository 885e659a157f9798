/*
 * Shows track info built from the item alone: dialog 3 is removed, pending work is cleared, the
 * title and description come from the item, the other text fields are blanked, the scroll resets
 * to 0 and dialog 2 is shown.
 */
package com.quavanor.dangdutkoplo;

final class TrackInfoEmptyRunnable implements Runnable {

    final Audio496269 audio;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio496269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Reset track data
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum =
                audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
