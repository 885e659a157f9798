/*
 * Fills the activity's track-info fields from an item's title and description and opens the
 * track-info dialog, without any tags or stream info. It writes straight into fields the activity
 * shares with its other track-info paths, so whichever path runs last decides what the dialog
 * shows.
 */
package com.quavanor.dangdutkoplo;

final class Audio496275TrackInfoRunnable implements Runnable {
	
	final Audio496275 activity;
	final AudioItem item;

	Audio496275TrackInfoRunnable(Audio496275 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item title and description. The artist, album, year and
		// shoutcast fields are cleared.
		activity.removeDialog(Audio496275.TRACK_INFO_DIALOG_ID);
		// Both are cleared before the dialog opens, so the request no longer counts as pending.
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Each newly shown track starts with its text scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio496275.TRACK_INFO_AVAILABLE_DIALOG_ID);
	}

}
