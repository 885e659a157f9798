/*
 * Opens Audio496279's track-info dialog for an item whose tags are not read. It takes the same
 * steps as Audio496279TagListener with the tags missing, except that pendingItem is cleared before
 * the fields are filled rather than after.
 */
package com.quavanor.dangdutkoplo;

final class Audio496279TrackInfoRunnable implements Runnable {
    final Audio496279 outer;
    final AudioItem item;

    Audio496279TrackInfoRunnable(final Audio496279 parent,
                   AudioItem item) {
        outer = parent; this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without tags: only title and description come from the item; the rest is
        // cleared.
        outer.removeDialog(Audio496279.DIALOG_PROGRESS);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each newly shown track starts with its text scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio496279.DIALOG_TRACK_INFO);
    }
}
