package com.quavanor.dangdutkoplo;

/**
 * Shows the same result as TrackInfoCallback with null tags. It runs when no tags are available.
 */
final class TrackInfoFallback implements Runnable {
	final Audio496264 audio;
	final AudioItem item;

	TrackInfoFallback(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// Runnable
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelDisplayingTrackInfo();
		// Cancelled before the fields are filled, unlike TrackInfoCallback.
		audio.cancelGettingTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
