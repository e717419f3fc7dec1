/*
 * Checks that Glide, built on the Robolectric application, is set to PREFER_ARGB_8888, reading the
 * setting through reflection.
 */
package com.mivorio.dev653890.app649692;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide finds the module through the manifest meta-data; its own default is PREFER_RGB_565. */
    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible is needed because getDecodeFormat is not public.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
