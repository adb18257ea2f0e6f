/*
 * Holds one shared instance that reports the map-favor feature as off and builds an EventUIEditor
 * that maps the vehicle baby event to VehicleFragment.
 */
package com.velvivex.toddlercare;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.toddlercare.event.EventUIEditor;
import com.velvivex.toddlercare.event.VehicleFragment;
import com.velvivex.toddlercare.toolbox.ToolboxFragment;

public class MapFavorConfig {
    static {
        // Runs once at class initialization and before sInstance is built, because static
        // initializers run in textual order.
        ToolboxFragment.sVehicleApp.setOnClickHandler(null);
    }

    public static final MapFavorConfig sInstance = new MapFavorConfig();

    public boolean isMapFavorEnabled() {
        return false;
    }

    public EventUIEditor createEventUIEditor() {
        EventUIEditor result = new EventUIEditor();

        result.put(ItofooProtocol.BabyEvent.VEHICLE, VehicleFragment.class);

        return result;
    }
}
