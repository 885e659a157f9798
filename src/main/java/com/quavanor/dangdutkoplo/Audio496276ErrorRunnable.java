/*
 * Ends a failed track-info request on Audio496276 by closing its progress dialog and showing a
 * long toast with the unable-to-get-track-info message.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class Audio496276ErrorRunnable implements Runnable {
	final Audio496276 audio;

	Audio496276ErrorRunnable(Audio496276 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio496276.DIALOG_ID_GETTING_INFO);
		// Dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
