package com.quavanor.dangdutkoplo;

import android.os.AsyncTask;

/**
 * Common type of the track-info look-ups, so a screen can hold whichever one runs and cancel it.
 * Results are delivered on the main thread; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
