/*
 * Posted when a track-info lookup fails on the Audio496264 screen. It removes that screen's dialog
 * 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class Audio496264ErrorRunnable implements Runnable {
	final Audio496264 audio;

	Audio496264ErrorRunnable(Audio496264 callingActivity) {
		audio = callingActivity;
	}

	// Runnable
	@Override
	public final void run() {
		// Leaves every track info field unchanged and shows no info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
