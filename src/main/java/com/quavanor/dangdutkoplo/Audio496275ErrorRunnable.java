/*
 * Closes the track-info dialog on the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class Audio496275ErrorRunnable implements Runnable {
	
	final Audio496275 activity;

	Audio496275ErrorRunnable(Audio496275 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio496275.TRACK_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
