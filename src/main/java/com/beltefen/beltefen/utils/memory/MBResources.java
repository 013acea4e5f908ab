/*
 * A single eagerly created instance, shared through getInstance, holds one Location, so a value
 * set anywhere is read everywhere.
 */
package com.beltefen.beltefen.utils.memory;

import android.location.Location;

public class MBResources {
    private static final MBResources _holder = new MBResources();

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location _location) {
        this._location = _location;
    }

    /**
     * This is null until setLocation runs, so getLocation may return null.
     */
    private Location _location = null;

    private MBResources() {
    }

    public static MBResources getInstance() {
        return _holder;
    }
}
