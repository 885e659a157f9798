/*
 * Plain holder for a track's tags, filled field by field by readTags.
 */
package com.quavanor.dangdutkoplo;

/**
 * Tags read from an audio file; a missing tag is "".
 */
final class TrackTags {
    String title;
    String artist;
    String album;
    String year;
}
