/*
 * Receives the result of a stream info request for one item of Audio496276. Received info goes to
 * audio.showTrackInfo together with the item captured at construction, while an error only records
 * its url.
 */
package com.quavanor.dangdutkoplo;

final class Audio496276MediaListener implements StreamInfoTask.MediaListener {
	final Audio496276 audio;
	final AudioItem item;

	Audio496276MediaListener(Audio496276 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo data) {
		audio.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url, in lastBadUrl. Every other error code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.audio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
