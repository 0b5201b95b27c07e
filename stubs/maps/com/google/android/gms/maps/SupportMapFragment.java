/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapCanvasView view = new MapCanvasView(inflater.getContext());
		map = view.map;
		return view;
	}

	/** Hands the map over on the main thread, once the fragment's view is up. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
