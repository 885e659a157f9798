/*
 * Builds the Glide singleton for the test application and then reads its private decodeFormat
 * field by reflection, expecting PREFER_ARGB_8888. If the field were renamed, getDeclaredField
 * would throw NoSuchFieldException and the test would fail rather than pass by mistake.
 */
package com.quavanor.dangdutkoplo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheDecodeFormatOfTheModuleNamedInTheManifest() throws Exception {
        // Glide 3 decodes as RGB_565 unless a module registered in the manifest says otherwise.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
