/*
 * Receives the tags read for one item and copies them, along with the item's title and
 * description, into the Audio496264 screen's track-info fields. It then clears the pending task
 * and item, marks the info as showing, removes dialog 3 and shows dialog 2.
 */
package com.quavanor.dangdutkoplo;

final class Audio496264TagListener implements TagCallback {
	final Audio496264 audio;
	final AudioItem item;

	Audio496264TagListener(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// TagCallback methods
	@Override
	public final void onTagsLoaded(TrackTags tags) {
		// Null tags still show the info, with artist, album and year blank rather than null.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		if (tags != null) {
			audio.trackInfoArtist = tags.artist;
			audio.trackInfoAlbum = tags.album;
			audio.trackInfoYear = tags.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag lookups never carry stream details, so this field is always emptied here, whatever
		// the tags hold.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The newly shown info always starts scrolled to the top rather than at an earlier item's
		// position.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
