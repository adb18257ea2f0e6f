/*
 * Builds map bounds around two locations that are never smaller than a fixed diagonal, so fitting
 * a camera to two nearby points does not zoom in too far.
 */
package com.velvivex.itofoogooglemap;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtility
{
    /**
     * The smallest diagonal of the bounds a camera is fitted to. Points closer than this would
     * make the map zoom in as far as it can; around 500 m fills the padded middle of a phone
     * screen at zoom 15, where the bus map caps its zoom.
     */
    private static final float MIN_DIAGONAL_METERS = 500f;
    private static final double EARTH_RADIUS_METERS = 6371009.0;

    /**
     * Bounds holding both locations. When their diagonal is shorter than MIN_DIAGONAL_METERS the
     * bounds grow about their centre, each side at least to a square of that diagonal.
     */
    public static LatLngBounds createBoundsWithMinDiagonal(Location first, Location second)
    {
        LatLngBounds bounds = LatLngBounds.builder()
            .include(new LatLng(first.getLatitude(), first.getLongitude()))
            .include(new LatLng(second.getLatitude(), second.getLongitude()))
            .build();

        float[] diagonal = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
            bounds.northeast.latitude, bounds.northeast.longitude, diagonal);
        if (diagonal[0] >= MIN_DIAGONAL_METERS)
            return bounds;

        LatLng center = bounds.getCenter();
        // This is half the side of a square whose diagonal is MIN_DIAGONAL_METERS: 500 / (2√2) ≈
        // 176.8 m, so the full side is about 353.6 m and its diagonal 500 m.
        double halfSide = MIN_DIAGONAL_METERS / (2 * Math.sqrt(2));
        double halfLat = Math.toDegrees(halfSide / EARTH_RADIUS_METERS);
        // Metres become degrees here: 176.8 m over the earth radius is about 0.00159° of latitude.
        // A degree of longitude shrinks with cos(latitude), so at 60° the longitude half-span
        // doubles to about 0.00318°.
        double halfLng = halfLat / Math.cos(Math.toRadians(center.latitude));
        // Taking the larger half-span keeps both locations inside when only one axis was short.
        halfLat = Math.max(halfLat, (bounds.northeast.latitude - bounds.southwest.latitude) / 2);
        halfLng = Math.max(halfLng, (bounds.northeast.longitude - bounds.southwest.longitude) / 2);
        return new LatLngBounds(new LatLng(center.latitude - halfLat, center.longitude - halfLng),
            new LatLng(center.latitude + halfLat, center.longitude + halfLng));
    }
}
