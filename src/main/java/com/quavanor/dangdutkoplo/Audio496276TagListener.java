/*
 * Turns the tags loaded for one item into Audio496276's track-info dialog. It closes the progress
 * dialog and clears pendingTask, then copies the item's title and description and the tags'
 * artist, album and year into the activity's shared track-info fields. Only after all fields are
 * set does it open the dialog, so the dialog never opens on half-filled fields.
 */
package com.quavanor.dangdutkoplo;

final class Audio496276TagListener implements TagCallback {
	final Audio496276 audio;
	final AudioItem item;

	Audio496276TagListener(Audio496276 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags info) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		this.audio.removeDialog(Audio496276.DIALOG_ID_GETTING_INFO);
		audio.pendingTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			// With no info, these fields become empty strings rather than null.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared because this path shows file tags, not stream info.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Each newly shown track starts with its text scrolled to the top.
		audio.trackInfoScrollY = 0;
		// The flag is set before pendingItem is cleared and showDialog runs.
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(Audio496276.DIALOG_TRACK_INFO);
	}
}
