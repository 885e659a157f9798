package com.quavanor.dangdutkoplo;

final class Audio496275MediaListener implements StreamInfoTask.MediaListener {
	
	final Audio496275 activity;
	final AudioItem item;

	Audio496275MediaListener(Audio496275 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo playlistData) {
		activity.showTrackInfo(item, playlistData);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned HTML on the activity. Other error types are
		// ignored.
		if (errorType == -3 || errorType == -1) {
			activity.lastErrorHtml = html;
		}
	}
}
