/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}
}
