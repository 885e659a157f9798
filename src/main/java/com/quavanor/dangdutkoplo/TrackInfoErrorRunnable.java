/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text on the activity.
 */
package com.quavanor.dangdutkoplo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio496269 audio;

    TrackInfoErrorRunnable(Audio496269 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
