/*
 * Checks the map screen opened from the list and from an item's detail. It covers the starting
 * camera, which marker a tap selects, that marker's icon colour, and that markers reload when the
 * camera stops. Taps are real touch events at the screen point that the map's projection gives for
 * a coordinate. They are shifted upwards so they land on the marker icon or on its info window.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
	/**
	 * Set by the getMapAsync callback in map(); tap and the assertions read it, so map() must run
	 * first.
	 */
	private GoogleMap map;

	private GoogleMap map(TDMap a) {
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		// Idling lets the posted callback run before the field is read.
		idle();
		return map;
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void tap(TDMap a, double lat, double lng, int up) {
		// The projection turns the coordinate into view pixels. Subtracting up moves the touch
		// above the anchor: 16 px hits the marker icon, 45 px hits its info window.
		Point p = map.getProjection().toScreenLocation(new LatLng(lat, lng));
		View v = a.findViewById(R.id.map);
		touch(v, MotionEvent.ACTION_DOWN, p.x, p.y - up);
		touch(v, MotionEvent.ACTION_UP, p.x, p.y - up);
		idle();
	}

	/** The colour at the rim of the marker's icon: the found mark's, or the category icon's. */
	private static int rim(TDMap a) {
		Bitmap b = a.clickedMarker.getIcon().getBitmap();
		// Samples x = 2 at half the height, on the icon's left rim.
		return b.getPixel(2, b.getHeight() / 2);
	}

	@Test
	public void listMapOpensOverviewOrPosition() throws Exception {
		importCatalogue();
		TuristickyDenik list = launch();
		shadowOf(list).clickMenuItem(R.id.menu_map);
		TDMap overview = next(list);
		// Without a position, the overview opens at zoom 7, centred on 179500 s = 49.86° of
		// latitude.
		assertEquals(7, map(overview).getCameraPosition().zoom, 0);
		assertEquals(179500 / 3600.0, map.getCameraPosition().target.latitude, 1e-9);

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(49.52);
		here.setLongitude(15.23);
		here.setTime(System.currentTimeMillis());
		// A fresh fix on item 102's spot; after a reload, the list's map opens around it at zoom
		// 16.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(list).clickMenuItem(R.id.menu_reload);
		idle();
		shadowOf(list).clickMenuItem(R.id.menu_map);
		TDMap near = next(list);
		assertEquals(16, map(near).getCameraPosition().zoom, 0);
		tap(near, 49.52, 15.23, 16);
		assertEquals(Long.valueOf(102), ((TDMap.TDMapItem) near.clickedMarker.getTag()).id);
		// Item 102 is not found in this test, so the rim is its category icon's colour.
		assertEquals(Color.rgb(0x15, 0x65, 0xc0), rim(near));

		// The static filter changes, and a camera-idle call reloads the markers with it, after
		// which no marker is selected.
		TuristickyDenik.filter.c_category = 1;
		near.onCameraIdle();
		assertNull(near.clickedMarker);
	}

	@Test
	public void detailMapShowsItemAndShops() throws Exception {
		importCatalogue();
		VDetail detail = start(new android.content.Intent(app(), VDetail.class).putExtra(VDetail.KEY_ROWID, 101L));
		// Marking 101 found before its map opens makes its marker visited.
		detail.onClickMark(detail.findViewById(R.id.VMarkImage));
		shadowOf(detail).clickMenuItem(R.id.menu_map);
		TDMap a = next(detail);
		assertEquals(16, map(a).getCameraPosition().zoom, 0);

		tap(a, 49.5, 15.2, 16);
		TDMap.TDMapItem item = (TDMap.TDMapItem) a.clickedMarker.getTag();
		assertEquals(Long.valueOf(101), item.id);
		assertTrue(item.visited);
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), rim(a));
		assertTrue(a.clickedMarker.isInfoWindowShown());

		// the camera stops after a drag: the markers are loaded again and the info window reopens
		View v = a.findViewById(R.id.map);
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, MotionEvent.ACTION_MOVE, 120, 110);
		touch(v, MotionEvent.ACTION_UP, 120, 110);
		idle();
		assertNotEquals(15.2, map.getCameraPosition().target.longitude, 1e-6);
		assertTrue(a.clickedMarker.isInfoWindowShown());
		assertEquals("TV-1", a.clickedMarker.getTitle());

		// A tap 45 px up hits the open info window, which opens the item's detail.
		tap(a, 49.5, 15.2, 45);
		assertEquals(101, shadowOf(a).getNextStartedActivity().getLongExtra(VDetail.KEY_ROWID, 0));

		// Just north-east of 101 sits a shop marker, whose title and snippet come from the shop.
		// Its info window also leads to item 101.
		tap(a, 49.5012, 15.2010, 16);
		assertEquals("PRODEJCE", a.clickedMarker.getTitle());
		assertEquals("Informační centrum Lesná", a.clickedMarker.getSnippet());
		tap(a, 49.5012, 15.2010, 45);
		assertEquals(101, shadowOf(a).getNextStartedActivity().getLongExtra(VDetail.KEY_ROWID, 0));
	}
}
