/*
 * Runs AssetInfoTask and RemoteInfoTask with Robolectric's metadata retriever shadow primed for
 * each data source. It checks the TrackTags each task passes to its TagCallback. run executes a
 * task, waits with get(), and idles the main looper so the callback fires. It then requires
 * exactly one delivery, which may be null.
 */
package com.quavanor.dangdutkoplo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagTasksTest {
    private final List<TrackTags> delivered = new ArrayList<>();
    /**
     * Each callback call appends to delivered, which run clears first.
     */
    private final TagCallback callback = delivered::add;

    @SafeVarargs
    private final <P> TrackTags run(TrackInfoTask<P, TrackTags> task, P... params) throws Exception {
        delivered.clear();
        task.execute(params);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    private static List<String> fields(TrackTags tags) {
        return Arrays.asList(tags.title, tags.artist, tags.album, tags.year);
    }

    @Test
    public void assetTagsAreReadAndTheDescriptorClosed() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio496259/playlist_0/tone_1.wav");
        // The shadow looks metadata up by data source, so descriptor, offset and length must match
        // what the task hands the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // A key with no metadata comes back as an empty string, here the album.
        assertEquals(Arrays.asList("Tone", "Band", "", "2019"), fields(run(new AssetInfoTask(callback), afd)));
        // The task must close the asset descriptor once it has read the tags.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTagsAreReadAndNullWhenTheFileCannotBeRead() throws Exception {
        String url = "http://files.example.com/music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
        assertEquals(Arrays.asList("", "", "Best Of", ""), fields(run(new RemoteInfoTask(callback), url)));

        String broken = "http://files.example.com/music/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // When the retriever throws, the task still calls back once, with null.
        assertNull(run(new RemoteInfoTask(callback), broken));
    }
}
