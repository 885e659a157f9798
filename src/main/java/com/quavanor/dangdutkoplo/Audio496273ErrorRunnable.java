/*
 * Handles a failed track info query by removing the progress dialog from the activity and showing
 * a long error toast.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class Audio496273ErrorRunnable implements Runnable {
	final Audio496273 activity;

	Audio496273ErrorRunnable(Audio496273 parent) {
		activity = parent;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio496273.ID_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
