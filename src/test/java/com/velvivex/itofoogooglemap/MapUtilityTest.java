/*
 * Checks MapUtility.createBoundsWithMinDiagonal. Two points about 15 m apart are grown to bounds
 * about 500 m across that still contain both points. Points several kilometres apart give exactly
 * their own southwest and northeast corners, whichever is passed first.
 */
package com.velvivex.itofoogooglemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bounds the bus map fits its camera to: both points, and never smaller than 500 m across. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapUtilityTest {
    @Test
    public void closePointsGrowToMinimumFarPointsStay() {
        // These points are 0.0001° apart in latitude and longitude, roughly 11 m by 10 m, so they
        // are well under 500 m.
        Location a = location(25.0330, 121.5654);
        Location b = location(25.0331, 121.5655);
        LatLngBounds near = MapUtility.createBoundsWithMinDiagonal(a, b);
        assertTrue(near.contains(new LatLng(a.getLatitude(), a.getLongitude())));
        assertTrue(near.contains(new LatLng(b.getLatitude(), b.getLongitude())));
        // The result must lie within 495 to 505 m.
        assertEquals(500f, diagonal(near), 5f);

        Location c = location(25.0500, 121.6000);
        // c is about 1.9 km north and 3.5 km east of a, about 4 km across, so no growing happens.
        // c is passed first, yet it ends up as the northeast corner.
        LatLngBounds far = MapUtility.createBoundsWithMinDiagonal(c, a);
        assertEquals(new LatLng(25.0330, 121.5654), far.southwest);
        assertEquals(new LatLng(25.0500, 121.6000), far.northeast);
    }

    private static Location location(double lat, double lng) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static float diagonal(LatLngBounds b) {
        float[] d = new float[1];
        // distanceBetween writes the metres between the two corners into d[0].
        Location.distanceBetween(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, d);
        return d[0];
    }
}
