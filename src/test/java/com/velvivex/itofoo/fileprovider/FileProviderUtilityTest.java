/*
 * Checks that FileProviderUtility.fixUri turns a file in the app's cache directory into a content
 * URI under the app's FileProvider authority.
 */
package com.velvivex.itofoo.fileprovider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;


import java.io.File;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A cached photo handed to the signature screen or the camera goes out as a content URI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileProviderUtilityTest {
    /** FileProvider keeps each authority's roots in a static cache; every test has another data dir. */
    @Before
    public void forgetCachedProviderRoots() throws Exception {
        // sCache is private and static, so it is reached by reflection. Clearing it makes
        // FileProvider read its roots again for this test's data directory.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cachedFileGetsAContentUriOfTheAppProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // The third argument is null here. The result for a cache file is a content URI, never a
        // file URI.
        Uri uri = FileProviderUtility.fixUri(context, new File(context.getCacheDir(), "sign.png"), null);
        assertEquals("content", uri.getScheme());
        assertEquals("com.velvivex.toddlercare.fileprovider", uri.getAuthority());
        // The path starts with the name the provider gives the cache root, followed by the file
        // name.
        assertEquals("/cache/sign.png", uri.getPath());
    }
}
