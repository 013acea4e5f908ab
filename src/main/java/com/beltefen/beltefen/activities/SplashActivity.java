/*
 * Stores a device position and then opens the map screen. It takes the last fix of the best
 * enabled provider, or, when there is none, asks that provider for a single update. Both paths end
 * in onLocationChanged, which stores the position in MBResources, starts WebActivity and finishes.
 */
package com.beltefen.beltefen.activities;

import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beltefen.beltefen.utils.memory.MBResources;

public class SplashActivity extends AppCompatActivity implements LocationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Take the last known location, else wait for the next one
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        Location location = locationManager.getLastKnownLocation(provider);

        if (location != null) {
            onLocationChanged(location);
        } else {
            // A null looper delivers the one update on the calling thread's looper, here the main
            // thread, so onLocationChanged runs there as on the direct path.
            locationManager.requestSingleUpdate(provider, this, null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        MBResources.getInstance().setLocation(location);

        startActivity(new Intent(this, WebActivity.class));
        // Finishing takes the splash off the back stack, so back on the map leaves the app instead
        // of returning here.
        finish();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
