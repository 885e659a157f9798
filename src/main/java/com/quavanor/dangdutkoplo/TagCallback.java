/*
 * Receives the result of a track tag look-up.
 */
package com.quavanor.dangdutkoplo;

interface TagCallback {
    /** Called on the main thread; tags is null when the file can't be read. */
    void onTagsLoaded(TrackTags tags);
}
