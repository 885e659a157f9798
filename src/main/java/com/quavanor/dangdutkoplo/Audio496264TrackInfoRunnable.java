/*
 * Fills the Audio496264 screen's track-info fields from one playlist item alone. Artist, album,
 * year and stream fields are blank, and the title and description come from the item. It clears
 * the pending lookup, removes dialog 3 and shows dialog 2.
 */
package com.quavanor.dangdutkoplo;

/**
 * Shows the same result as Audio496264TagListener with null tags. It runs when no tags are available.
 */
final class Audio496264TrackInfoRunnable implements Runnable {
	final Audio496264 audio;
	final AudioItem item;

	Audio496264TrackInfoRunnable(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// Runnable
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Cancelled before the fields are filled, unlike Audio496264TagListener.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset is reset so the info for this item opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
