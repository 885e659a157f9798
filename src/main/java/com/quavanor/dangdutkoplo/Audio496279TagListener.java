/*
 * Turns the tags loaded for one item into Audio496279's track-info dialog. It closes the progress
 * dialog and clears pendingTask, then fills the activity's shared track-info fields from the item
 * and the tags. It resets the scroll, sets showingTrackInfo and clears pendingItem, and only then
 * opens the dialog, so every field is in place before showDialog runs.
 */
package com.quavanor.dangdutkoplo;

final class Audio496279TagListener implements TagCallback {
    final Audio496279 outer;
    final AudioItem item;

    Audio496279TagListener(final Audio496279 parent, AudioItem item) {
        outer = parent; this.item = item;
    }

    @Override
    public final void onTagsLoaded(final TrackTags tags) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(Audio496279.DIALOG_PROGRESS);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // Missing tags become empty strings, so the dialog never shows stale or null fields.
        if (tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared because this path shows file tags, not stream info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each newly shown track starts with its text scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(Audio496279.DIALOG_TRACK_INFO);
    }
}
