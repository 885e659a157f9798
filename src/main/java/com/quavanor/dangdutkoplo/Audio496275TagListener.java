/*
 * Handles finished tag loading for one audio item. It closes the TRACK_INFO_DIALOG_ID dialog,
 * drops the activity's info task and fills the activity's track-info fields from the item and the
 * loaded tags. Then it opens the track-info-available dialog.
 */
package com.quavanor.dangdutkoplo;

final class Audio496275TagListener implements TagCallback {
	
	final Audio496275 activity;
	final AudioItem item;

	Audio496275TagListener(Audio496275 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. With null track info, artist, album and
		// year are set empty rather than keeping earlier values.
		activity.removeDialog(Audio496275.TRACK_INFO_DIALOG_ID);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results carry no Shoutcast data, so this field is always blanked here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset is reset and the query cleared before dialog 2 is shown.
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog, so the activity's state already marks the dialog as
		// showing.
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio496275.TRACK_INFO_AVAILABLE_DIALOG_ID);
	}
}
