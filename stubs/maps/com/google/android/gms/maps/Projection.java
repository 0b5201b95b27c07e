/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is a box around the camera's target: 360 degrees of longitude and 180 of
 * latitude at zoom 0, halved for each step of zoom.
 */
public final class Projection {
	private final LatLngBounds bounds;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		double halfLat = 90 / Math.pow(2, camera.zoom), halfLng = 180 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		bounds = new LatLngBounds(new LatLng(t.latitude - halfLat, t.longitude - halfLng),
				new LatLng(t.latitude + halfLat, t.longitude + halfLng));
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(bounds);
	}

	public Point toScreenLocation(LatLng p) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		return new Point((int) Math.round((p.longitude - sw.longitude) / (ne.longitude - sw.longitude) * width),
				(int) Math.round((ne.latitude - p.latitude) / (ne.latitude - sw.latitude) * height));
	}

	public LatLng fromScreenLocation(Point p) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		return new LatLng(ne.latitude - (ne.latitude - sw.latitude) * p.y / height,
				sw.longitude + (ne.longitude - sw.longitude) * p.x / width);
	}
}
