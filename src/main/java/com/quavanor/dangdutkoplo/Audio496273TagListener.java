package com.quavanor.dangdutkoplo;

final class Audio496273TagListener implements TagCallback {
	final Audio496273 activity;
	final AudioItem item;

	Audio496273TagListener(Audio496273 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags) {
		// Close the busy dialog
		activity.removeDialog(Audio496273.ID_TRACK_INFO_PROGRESS);

		Audio496273.hideTrackInfoProgress(activity);
		activity.trackInfoTitle = item.title;
		// Null tags give empty strings, so the display shows blanks rather than values left over
		// from before.
		if (tags != null) {
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// No shoutcast info alongside the tag info
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio496273.refreshTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		
		// Clear info for next query
		Audio496273.resetTrackInfoState(activity);

		// Show the track info dialog
		activity.showDialog(Audio496273.ID_TRACK_INFO);
	}
}
