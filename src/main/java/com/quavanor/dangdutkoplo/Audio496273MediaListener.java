package com.quavanor.dangdutkoplo;

final class Audio496273MediaListener implements StreamInfoTask.MediaListener {
	final Audio496273 activity;
	final AudioItem item;

	Audio496273MediaListener(Audio496273 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		Audio496273.loadTrackInfo(activity, item, info);
	}

	// Remembers the stream URL for error codes -3 and -1
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL. Other codes leave lastBadUrl unchanged.
		if ((code == -3) || (code == -1)) {
			activity.lastBadUrl = url;
		}
	}
}
