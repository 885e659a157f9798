/*
 * Passes stream-info results for one audio item back to the activity: received info goes to
 * showTrackInfo with that item, and certain error codes record the failing url.
 */
package com.quavanor.dangdutkoplo;

final class Audio496275MediaListener implements StreamInfoTask.MediaListener {
	
	final Audio496275 activity;
	final AudioItem item;

	Audio496275MediaListener(Audio496275 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error types -3 and -1 keep the url on the activity. Other error types are
		// ignored.
		if (code == -3 || code == -1) {
			activity.lastBadUrl = url;
		}
	}
}
