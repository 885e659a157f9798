/*
 * Shows the track info dialog with only the item's title and description, after closing the
 * progress indicator; artist, album, year and stream fields are blanked.
 */
package com.quavanor.dangdutkoplo;

final class Audio496273TrackInfoRunnable implements Runnable {
	final Audio496273 activity;
	final AudioItem item;

	Audio496273TrackInfoRunnable(Audio496273 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio496273.ID_TRACK_INFO_PROGRESS);
		Audio496273.hideTrackInfoProgress(activity);
		
		// Unlike the tag listener, this resets state before filling the fields, not after the
		// display refresh.
		Audio496273.resetTrackInfoState(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio496273.refreshTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio496273.ID_TRACK_INFO);
	}
}
