/*
 * Shows database items as markers on a Google map and opens a detail screen for the one whose info
 * window is tapped. onCreate asks for the map asynchronously, and onMapReady sets up location,
 * controls and listeners. It then places the camera from the intent extras and does a first load.
 * Each onCameraIdle queries the database through the lazily created TDenikDB, clears the map and
 * re-adds every marker. Each marker is tagged with its TDMapItem so that the click listeners can
 * recover its data, and onDestroy closes the database.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

public class TDMap extends FragmentActivity implements OnMapReadyCallback,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener,
		GoogleMap.OnMarkerClickListener {

	/**
	 * The KEY_X and KEY_Y extras are read as longs and converted by GeoTools.latlng into the
	 * initial camera center.
	 */
	public static final String KEY_X = "TDMap_X";
	public static final String KEY_Y = "TDMap_Y";
	public static final String ITEM_ID = "TDMap_ID";
	public static final String ITEM_TYP = "TDMap_TYP";
	/**
	 * Request code that onRequestPermissionsResult matches to know the answer is for fine
	 * location.
	 */
	private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 124;

	/**
	 * Taken from the ITEM_ID extra; load uses it to fetch shop rows, and onInfoWindowClick uses it
	 * for markers that have no id of their own.
	 */
	Long _id;
	LatLng center;
	/**
	 * Set by onMarkerClick and read by onCameraIdle, so an open info window survives the rebuild
	 * of all markers.
	 */
	Marker clickedMarker;
	private GoogleMap mMap;
	ImageLoader imgLoader = new ImageLoader(true, this);

	private ClusterManager<TDMapItem> mClusterManager;

	/**
	 * Data for one marker, attached to the Marker as its tag so the listeners can read it back.
	 */
	public class TDMapItem implements ClusterItem {
		LatLng point;
		String shortcut;
		String name;
		Long id;
		BitmapDescriptor bd;
		int cat;
		boolean visited;

		public TDMapItem(LatLng point, String shortcut, String name, Long id,
				int cat, boolean visited) {
			this.point = point;
			this.shortcut = shortcut;
			this.name = name;
			this.id = id;
			this.cat = cat;
			this.visited = visited;
		}

		/**
		 * Fetches the icon for the category and visited flag once and caches it in bd for later
		 * calls.
		 */
		public BitmapDescriptor getMarker() {
			if (bd == null)
				bd = imgLoader.getBitmapDescriptor(cat, visited);
			return bd;
		}

		@Override
		public LatLng getPosition() {
			return point;
		}

		@Override
		public String getTitle() {
			return shortcut;
		}

		@Override
		public String getSnippet() {
			return name;
		}

		/**
		 * Called for every item on every reload, so the cached icon from getMarker saves repeated
		 * loading.
		 */
		public MarkerOptions getMO() {
			return new MarkerOptions().position(point).title(shortcut)
					.snippet(getSnippet()).icon(getMarker());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tdmap);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// All map setup waits for onMapReady, because the GoogleMap is not available until then.
		mapFragment.getMapAsync(this);

		TDHelper.allowHomeButton(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == android.R.id.home) {
				this.finish();
			}
		} catch (Exception e) {
			Logger.error("Error on menu action", e);
		}
		return super.onOptionsItemSelected(item);
	}

	private TDenikDB denikDB;

	/**
	 * Creates the database helper on first use and reuses it until onDestroy closes it; if
	 * creation throws, the message is logged and null is returned.
	 */
	public TDenikDB getDB() {
		if (denikDB == null)
			try {
				denikDB = new TDenikDB(this);
			} catch (Exception e) {
				Logger.log(e.getMessage());
			}
		return denikDB;
	}

	@Override
	protected void onDestroy() {
		if (denikDB != null) {
			denikDB.close();
			denikDB = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Enables the my-location layer only when the first result of this request was granted.
		if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.mMap = googleMap;

		final String perm = Manifest.permission.ACCESS_FINE_LOCATION;
		// The my-location layer is enabled here when permission was already granted, else once the
		// user grants it.
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { perm }, MY_PERMISSIONS_ACCESS_FINE_LOCATION);
		} else {
			mMap.setMyLocationEnabled(true);
		}

		UiSettings uiSettings = mMap.getUiSettings();
		uiSettings.setAllGesturesEnabled(true);
		uiSettings.setCompassEnabled(true);
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setMyLocationButtonEnabled(true);
		uiSettings.setZoomControlsEnabled(true);

		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraIdleListener(this);

		Bundle b = getIntent().getExtras();
		_id = b != null ? b.getLong(ITEM_ID) : null;
		Long x = b != null ? b.getLong(KEY_X) : null;
		Long y = b != null ? b.getLong(KEY_Y) : null;

		// With extras the camera goes to the given point at zoom 16; otherwise it goes to a fixed
		// default center at zoom 7.
		if (x != null && y != null) {
			center = GeoTools.latlng(x, y);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
		} else {
			center = GeoTools.latlng(179500.0, 54700.0);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 7));
		}

		// Performs the first marker load directly for the camera position just set.
		onCameraIdle();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		clickedMarker = marker;
		// Returning false keeps the map's default behaviour, which centers the marker and opens
		// its info window.
		return false;
	}

	@Override
	public void onCameraIdle() {
		// remember the marker whose info window is open so it can be reopened after reload
		String lastsc = null;
		if (clickedMarker != null && clickedMarker.isInfoWindowShown()) {
			TDMapItem t = (TDMapItem) clickedMarker.getTag();
			lastsc = t.shortcut;
		}

		// Loading happens before clear, so the old markers stay visible while the query runs.
		List<TDMapItem> markers = load();
		clickedMarker = null;
		// clear removes every marker, so each camera stop rebuilds the whole set from the
		// database.
		mMap.clear();

		for (TDMapItem item : markers) {
			Marker m = mMap.addMarker(item.getMO());
			m.setTag(item);
			// The old Marker objects are gone, so the reopened window is matched by shortcut. If
			// several items share it, such as the shop markers, each one is shown in turn and
			// clickedMarker ends up as the last.
			if (lastsc != null && lastsc.equals(item.shortcut)) {
				m.showInfoWindow();
				clickedMarker = m;
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent = new Intent(this, VDetail.class);
		TDMapItem item = (TDMapItem) marker.getTag();
		// Shop markers carry a null id, so they open the detail of the item given by _id.
		intent.putExtra(VDetail.KEY_ROWID, item.id == null ? _id : item.id);
		startActivity(intent);
	}

	private List<TDMapItem> load() {
		List<TDMapItem> markers = new ArrayList<TDMapItem>();
		Cursor cursor = null;
		// Above zoom 10 the query covers the visible region; at lower zoom the bounds hold only
		// the center point. For example, at the default zoom of 7 the query asks for items at that
		// single point.
		if (mMap.getCameraPosition().zoom > 10) {
			cursor = getDB().fetchAllItems(null, null, TuristickyDenik.filter,
					mMap.getProjection().getVisibleRegion().latLngBounds);
		} else if (center != null) {
			cursor = getDB().fetchAllItems(null, null, TuristickyDenik.filter,
					LatLngBounds.builder().include(center).build());
		}
		if (cursor != null) {
			try {
				int column_id = cursor.getColumnIndex("_id");
				int column_number = cursor.getColumnIndex("id");
				int column_name = cursor.getColumnIndex("name");
				int column_typ = cursor.getColumnIndex("styp");
				int column_oblast = cursor.getColumnIndex("soblast");
				int column_gps_x = cursor.getColumnIndex("gps_x");
				int column_gps_y = cursor.getColumnIndex("gps_y");
				int column_category = cursor.getColumnIndex("cat");
				int column_found = cursor.getColumnIndex("found");
				if (cursor.moveToFirst()) {
					do {
						long x = cursor.getLong(column_gps_x);
						long y = cursor.getLong(column_gps_y);
						// Rows with a zero coordinate have no usable position and are skipped.
						if (x != 0 && y != 0) {
							LatLng point = GeoTools.latlng(x, y);
							String shortcut = TDHelper.shortcut(
									cursor.getString(column_typ),
									cursor.getString(column_oblast),
									cursor.getLong(column_number));
							String name = cursor.getString(column_name);
							Long id = cursor.getLong(column_id);
							int cat = cursor.getInt(column_category);
							// Any found count above zero marks the item as visited, which selects
							// its icon.
							boolean visited = (cursor.getInt(column_found) > 0);
							markers.add(new TDMapItem(point, shortcut, name, id, cat, visited));
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				cursor.close();
			}
		}
		// Shops for the item are added with the fixed title "PRODEJCE", no id and category 0.
		if (_id != null) {
			Cursor cursor2 = getDB().fetchItemShops(_id);
			try {
				int column_name = cursor2.getColumnIndex("name");
				int column_gps_x = cursor2.getColumnIndex("gps_x");
				int column_gps_y = cursor2.getColumnIndex("gps_y");
				if (cursor2.moveToFirst()) {
					do {
						long x = cursor2.getLong(column_gps_x);
						long y = cursor2.getLong(column_gps_y);
						if (x != 0 && y != 0) {
							LatLng point = GeoTools.latlng(x, y);
							String name = cursor2.getString(column_name);
							markers.add(new TDMapItem(point, "PRODEJCE",
									name, null, 0, false));
						}
					} while (cursor2.moveToNext());
				}
			} finally {
				cursor2.close();
			}
		}
		Logger.log("Loaded " + markers.size() + " overlays");
		return markers;
	}
}
