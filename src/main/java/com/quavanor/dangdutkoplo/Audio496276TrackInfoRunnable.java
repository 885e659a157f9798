/*
 * Opens Audio496276's track-info dialog for an item without reading its tags: only the title and
 * description come from the item. It writes the same shared fields as Audio496276TagListener, so
 * whichever of the two runs last decides what the dialog shows.
 */
package com.quavanor.dangdutkoplo;

final class Audio496276TrackInfoRunnable implements Runnable {
	final Audio496276 audio;
	final AudioItem item;

	Audio496276TrackInfoRunnable(Audio496276 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio496276.DIALOG_ID_GETTING_INFO);
		audio.pendingTask = null;
		// Unlike the TagCallback path, pendingItem is cleared before the fields are filled, and
		// artist, album and year are always empty.
		audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Each newly shown track starts with its text scrolled to the top.
		audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		audio.showDialog(Audio496276.DIALOG_TRACK_INFO);
	}
}
