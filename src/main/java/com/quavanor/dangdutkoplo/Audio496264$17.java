package com.quavanor.dangdutkoplo;

final class TrackInfoCallback implements TagCallback {
	final Audio496264 audio;
	final AudioItem item;

	TrackInfoCallback(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// TagCallback methods
	@Override
	public final void onTagsLoaded(TrackTags tags) {
		// Null tags still show the info, with artist, album and year blank rather than null.
		audio.removeDialog(3);
		audio.cancelDisplayingTrackInfo();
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after every field is assigned, since it builds from them.
		audio.setTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.cancelGettingTrackInfo();
		audio.showDialog(2);
	}
}
