package com.quavanor.dangdutkoplo;

final class TrackInfoEmptyRunnable implements Runnable {

    final Audio496269 audio;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio496269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Used when there is no tag data. Every tag field is blanked, and only the item's title and
     * description are shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Reset track data
        Audio496269.resetTrackInfo(audio);
        Audio496269.hideTrackInfoProgress(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum =
                audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio496269.updateTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
