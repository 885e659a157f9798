package com.quavanor.dangdutkoplo;

final class TrackInfoMediaListener implements MediaListener {
	final Audio496264 audio;
	final AudioItem item;

	TrackInfoMediaListener(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// MediaListener methods
	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
	    audio.onTrackInfoReady(item, info);
	}

	@Override
	public final void onFailure(String sourceUrl, int failureStatus) {
		// Only these two failure codes record the URL. All other failures are ignored.
		if (failureStatus == -3 || failureStatus == -1)
			audio.lastBadHtml = sourceUrl;
	}
}
