/*
 * Round-trips a SinglePhotoModel named "sign" through a confirmer JSON object. The test checks
 * that parse restores the photo, that checkChangedWithEvent reports a new local file or a reset as
 * a change, and that encode after reset drops the field.
 */
package com.velvivex.itofoo.eventparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A signature written into an event reads back the same and counts as unchanged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SinglePhotoModelTest {
    @Test
    public void encodedSignatureParsesBackAndChangesAreSeen() throws Exception {
        SinglePhotoModel sign = new SinglePhotoModel("sign");
        sign.targetPhoto = "a/sign.png";
        JSONObject confirmer = new JSONObject().put("id", 7);
        // Writes into the given object under keys built from the name, here "sign" and
        // "sign_local_file".
        sign.encodeToJSONObject(confirmer);

        SinglePhotoModel read = new SinglePhotoModel("sign");
        read.parse(confirmer);
        assertEquals("a/sign.png", read.targetPhoto);
        assertNull(read.targetLocalFile);
        // A model just parsed from the object matches it, so it counts as unchanged.
        assertFalse(read.checkChangedWithEvent(confirmer));

        read.targetLocalFile = "file:///cache/new.png";
        assertTrue(read.checkChangedWithEvent(confirmer));
        read.encodeToJSONObject(confirmer);
        assertEquals("file:///cache/new.png", confirmer.getString("sign_local_file"));

        // After reset the model is empty but the object still holds "sign", so they differ.
        // Encoding the empty model then removes the key.
        read.reset();
        assertTrue(read.isEmpty());
        assertTrue(read.checkChangedWithEvent(confirmer));
        read.encode(confirmer);
        assertFalse(confirmer.has("sign"));
    }
}
