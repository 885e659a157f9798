/*
 * Ends a failed track-info request on Audio496279 by closing its progress dialog and then showing
 * a long toast saying the track info could not be got.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class Audio496279ErrorRunnable implements Runnable {
    final Audio496279 outer;

    Audio496279ErrorRunnable(final Audio496279 parent) {
        outer = parent;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast.
        outer.removeDialog(Audio496279.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
