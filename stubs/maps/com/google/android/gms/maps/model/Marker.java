/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps.model;

import android.view.View;

/** A marker keeps the options it was added with; the map's view shows it. */
public final class Marker {
	private final MarkerOptions options;
	private final View mapView;
	private Object tag;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, View mapView) {
		this.options = options;
		this.mapView = mapView;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		mapView.invalidate();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		mapView.invalidate();
	}
}
