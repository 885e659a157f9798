/*
 * Connects a stream lookup to the Audio496264 screen for one item. Received info is passed to
 * onTrackInfoReady together with the item. On failure, only codes -3 and -1 store the URL in the
 * screen's lastBadUrl.
 */
package com.quavanor.dangdutkoplo;

final class Audio496264MediaListener implements StreamInfoTask.MediaListener {
	final Audio496264 audio;
	final AudioItem item;

	Audio496264MediaListener(Audio496264 callingActivity, AudioItem forItem) {
		audio = callingActivity;
		item = forItem;
	}

	// MediaListener methods
	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
	    audio.onTrackInfoReady(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two failure codes record the URL. All other failures are ignored.
		if (code == -3 || code == -1)
			audio.lastBadUrl = url;
	}
}
