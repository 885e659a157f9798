/*
 * Receives loaded tags for one item and shows them. Dialog 3 is removed, artist, album and year
 * come from the tags, title and description come from the item, the Shoutcast field is blanked,
 * the scroll resets and dialog 2 is shown.
 */
package com.quavanor.dangdutkoplo;

final class TrackInfoTagCallback implements TagCallback {

    final Audio496269 audio;
    final AudioItem item;

    TrackInfoTagCallback(Audio496269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags trackTags) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // Null tags blank all three fields rather than leaving earlier values in place.
        if (trackTags != null) {
            audio.trackInfoArtist = trackTags.artist;
            audio.trackInfoAlbum = trackTags.album;
            audio.trackInfoYear = trackTags.year;
        } else {
            audio.trackInfoArtist = audio.trackInfoAlbum =
                    audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
