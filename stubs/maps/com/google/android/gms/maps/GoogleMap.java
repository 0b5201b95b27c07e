/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	final MapCanvasView view;
	final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	boolean myLocation;
	OnInfoWindowClickListener infoWindowClickListener;
	OnMarkerClickListener markerClickListener;
	OnCameraIdleListener cameraIdleListener;

	GoogleMap(MapCanvasView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	/** The camera settles at once; the idle listener hears of it on the main thread. */
	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		view.invalidate();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, view);
		markers.add(m);
		view.invalidate();
		return m;
	}
}
