/*
 * Drives the main list activity through its nearby, text and place searches, the open-by-number
 * dialog and the filter screen, against the catalogue imported from the test data. Two Robolectric
 * shadows replace platform behaviour. PlaceShadow makes the geocoder answer from a static list or
 * fail, and CursorShadow records every SQLite cursor built, so a test can count those still open.
 * Rows are read back through the list adapter. Icon colours are sampled from a real rendering,
 * which needs the NATIVE graphics mode. Locations are fed through the shadow LocationManager with
 * explicit fix times.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ListTest.PlaceShadow.class, ListTest.CursorShadow.class})
public class ListTest extends AppTest {
	/** The geocoder's answer: the places given, or an error when there are none. */
	@Implements(Geocoder.class)
	public static class PlaceShadow {
		/**
		 * Static, so a test sets it before the activity searches. null makes the lookup fail as
		 * offline; an empty list means the place was not found.
		 */
		static List<Address> places;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			if (places == null) {
				throw new IOException("offline");
			}
			return places;
		}
	}

	/** Every cursor that a query makes, to tell the ones left open. */
	@Implements(SQLiteCursor.class)
	public static class CursorShadow {
		/**
		 * Static, and cleared only by a test that counts, so it holds every cursor made since
		 * then.
		 */
		static final List<Cursor> made = new ArrayList<>();
		@RealObject
		SQLiteCursor real;

		@Implementation
		protected void __constructor__(SQLiteCursorDriver driver, String table, SQLiteQuery query) {
			// The cursor is recorded, then the real constructor runs through
			// Shadow.invokeConstructor, so it still works as usual.
			made.add(real);
			Shadow.invokeConstructor(SQLiteCursor.class, real, ClassParameter.from(SQLiteCursorDriver.class, driver),
					ClassParameter.from(String.class, table), ClassParameter.from(SQLiteQuery.class, query));
		}
	}

	private final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);

	// The time is set explicitly because the nearby list chooses between last known fixes by their
	// time.
	private static Location fix(String provider, double lat, double lng, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		return l;
	}

	private static ListView list(TuristickyDenik a) {
		return a.findViewById(R.id.MainList);
	}

	/** A row as the list shows it: shortcut, name and distance. */
	private static String row(TuristickyDenik a, int i) {
		// A null convertView inflates a fresh row, so each call shows the adapter's current data.
		View v = list(a).getAdapter().getView(i, null, list(a));
		// A blank distance leaves a trailing space, as in search rows listed without a position.
		return ((TextView) v.findViewById(R.id.ItemId)).getText() + " " + ((TextView) v.findViewById(R.id.ItemTitle)).getText()
				+ " " + ((TextView) v.findViewById(R.id.ItemDistance)).getText();
	}

	/** The colour at the rim of a row's icon: the found mark's, or the category icon's. */
	private static int rim(TuristickyDenik a, int i) {
		Drawable d = ((ImageView) list(a).getAdapter().getView(i, null, list(a)).findViewById(R.id.ItemCat)).getDrawable();
		// The icon is drawn into a 32×32 bitmap; pixel (1, 16) lies at the left edge, halfway
		// down, on the rim.
		Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 32, 32);
		d.draw(new Canvas(b));
		return b.getPixel(1, 16);
	}

	private static TuristickyDenik search(String query) throws Exception {
		// An explicit class with ACTION_SEARCH and the QUERY extra mimics the platform delivering
		// a search.
		return start(new Intent(Intent.ACTION_SEARCH).setClass(app(), TuristickyDenik.class).putExtra(SearchManager.QUERY, query));
	}

	@Test
	public void nearbyListTakesTheNewerFixAndRefreshesOnce() throws Exception {
		// Item 103 is marked found, so its row icon takes the found mark's colour.
		importCatalogue().getDB().setFound(103, true);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// GPS at time 1000 sits on Hrad Lesná; network at time 2000 sits near Zámek Horní Ves. The
		// newer network fix wins, so TV-3 is first at 0km.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 49.5, 15.2, 1000));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 49.6, 15.34, 2000));
		TuristickyDenik a = launch();
		assertEquals("TV-3 Zámek Horní Ves 0km", row(a, 0));
		assertEquals("TZ-10 Jeskyně Pod Lesem 4km", row(a, 1));
		// Row 0 is found and shows the found mark's colour, the same one MapTest expects for a
		// visited marker. Row 1 shows its category icon's colour.
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), rim(a, 0));
		assertEquals(Color.rgb(0x00, 0x89, 0x7b), rim(a, 1));
		// All 12 catalogue items are listed.
		assertEquals(12, list(a).getAdapter().getCount());

		// A newer GPS fix on Hrad Lesná reorders the list around it. The next fix, on TV-3's spot
		// at time 4000, leaves row 0 unchanged, so the list follows only one update per request.
		shadowOf(locations).simulateLocation(fix("gps", 49.5, 15.2, 3000));
		idle();
		assertEquals("TV-1 Hrad Lesná 0km", row(a, 0));
		shadowOf(locations).simulateLocation(fix("gps", 49.6, 15.34, 4000));
		idle();
		assertEquals("TV-1 Hrad Lesná 0km", row(a, 0));

		// With both providers disabled, a reload has no position and shows the err_position toast.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(a).clickMenuItem(R.id.menu_reload);
		idle();
		assertEquals(a.getString(R.string.err_position), ShadowToast.getTextOfLatestToast());

		// Re-enabling GPS and reloading registers a listener again, and leaving must remove it:
		// none are left after destroy.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(a).clickMenuItem(R.id.menu_reload);
		leave(a);
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void textAndPlaceSearch() throws Exception {
		importCatalogue();
		// The text search for "hrad" finds five items; with no position known, the distance is
		// blank.
		TuristickyDenik a = search("hrad");
		assertEquals(a.getString(R.string.info_search_text, "hrad"), text(a, R.id.InfoText));
		assertEquals(5, list(a).getAdapter().getCount());
		assertEquals("TV-1 Hrad Lesná ", row(a, 0));
		shadowOf(a).clickMenuItem(R.id.menu_search);
		// Checks the manifest metadata that points the activity at its searchable configuration.
		assertEquals(R.xml.searchable, a.getPackageManager().getActivityInfo(a.getComponentName(),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));

		// The geocoder now answers but finds nothing, so after change_search the info line reports
		// not found and the list keeps 2 rows.
		PlaceShadow.places = new ArrayList<>();
		a = search("Lesná");
		click(a, R.string.change_search);
		assertEquals(a.getString(R.string.info_search_notfound, "Lesná"), text(a, R.id.InfoText));
		assertEquals(2, list(a).getAdapter().getCount());

		Address place = new Address(Locale.getDefault());
		place.setLatitude(49.45);
		place.setLongitude(15.05);
		PlaceShadow.places.add(place);
		// Cleared right before the place search, so only its cursors are counted. Exactly one may
		// stay open afterwards.
		CursorShadow.made.clear();
		// Coming back runs the place search again, now answered with 49.45, 15.05, where TZ-7 lies
		// at 0km.
		back(a);
		assertEquals(a.getString(R.string.info_search_near, "Lesná"), text(a, R.id.InfoText));
		assertEquals("TZ-7 Hrad Orlov 0km", row(a, 0));
		assertEquals(1, CursorShadow.made.stream().filter(c -> !c.isClosed()).count());

		// null makes the geocoder throw, and the info line reports a search error instead.
		PlaceShadow.places = null;
		back(a);
		assertEquals(a.getString(R.string.info_search_error, "Lesná"), text(a, R.id.InfoText));
	}

	@Test
	public void openByNumberRemembersTypeAndOblast() throws Exception {
		importCatalogue();
		TuristickyDenik a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_view);
		((Spinner) dialog().findViewById(R.id.ItemType)).setSelection(1);
		((EditText) dialog().findViewById(R.id.ItemNumber)).setText("7");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Type position 1 with number 7 resolves to row 107, and the next dialog opens with that
		// type still selected.
		assertEquals(107, shadowOf(a).getNextStartedActivity().getLongExtra(VDetail.KEY_ROWID, 0));

		shadowOf(a).clickMenuItem(R.id.menu_view);
		assertEquals(1, ((Spinner) dialog().findViewById(R.id.ItemType)).getSelectedItemPosition());
		((Spinner) dialog().findViewById(R.id.ItemType)).setSelection(0);
		((Spinner) dialog().findViewById(R.id.ItemOblast)).setSelection(1);
		((EditText) dialog().findViewById(R.id.ItemNumber)).setText("1");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Type 0, oblast position 1 and number 1 resolve to row 108; the oblast choice is then
		// remembered as well.
		assertEquals(108, shadowOf(a).getNextStartedActivity().getLongExtra(VDetail.KEY_ROWID, 0));

		shadowOf(a).clickMenuItem(R.id.menu_view);
		assertEquals(1, ((Spinner) dialog().findViewById(R.id.ItemOblast)).getSelectedItemPosition());
		((EditText) dialog().findViewById(R.id.ItemNumber)).setText("99");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Number 99 matches nothing, so a not-found toast is shown instead of a detail screen
		// starting.
		assertEquals(a.getString(R.string.err_not_foud), ShadowToast.getTextOfLatestToast());
		// Toasts are reset so the next check sees only a new one. Pressing OK without editing the
		// fields ends with the same toast.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.menu_view);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.err_not_foud), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filterAndRowTap() throws Exception {
		// Item 109 is marked found, so the found filter has one item on each side.
		importCatalogue().getDB().setFound(109, true);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TuristickyDenik a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_filter);
		TDFilter f = next(a);
		// sizes and ids are parallel arrays: each spinner's entry count is checked at the same
		// index.
		int[] sizes = {3, 3, 3, 4, 4, 3, 3, 3};
		int[] ids = {R.id.c_sort, R.id.c_found, R.id.c_typ, R.id.c_category, R.id.c_okres, R.id.c_region, R.id.c_stat, R.id.c_oblast};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(sizes[i], ((Spinner) f.findViewById(ids[i])).getCount());
		}
		assertEquals(f.getString(R.string.all), ((Spinner) f.findViewById(R.id.c_typ)).getItemAtPosition(0).toString());
		((Spinner) f.findViewById(R.id.c_sort)).setSelection(2);
		((Spinner) f.findViewById(R.id.c_found)).setSelection(2);
		((Spinner) f.findViewById(R.id.c_category)).setSelection(3);
		// Leaving the filter screen keeps its choices in the static TuristickyDenik.filter, and
		// coming back makes the list query again with them.
		leave(f);
		back(a);
		assertEquals(3, list(a).getAdapter().getCount());
		// Sort position 2 puts TV-11 first and TV-2 third. No location was given, so the distances
		// are blank.
		assertEquals("TV-11 Putovní vizitka bez místa ", row(a, 0));
		assertEquals("TV-2 Rozhledna Na Vrchu ", row(a, 2));

		shadowOf(list(a)).performItemClick(2);
		// Tapping the third row opens the item shown there, 102.
		assertEquals(102, shadowOf(a).getNextStartedActivity().getLongExtra(VDetail.KEY_ROWID, 0));

		shadowOf(a).clickMenuItem(R.id.menu_filter);
		f = next(a);
		assertEquals(3, ((Spinner) f.findViewById(R.id.c_category)).getSelectedItemPosition());
		// Clear resets the static filter to zeros and finishes the screen without a separate back
		// step.
		click(f, R.string.clear);
		assertTrue(f.isFinishing());
		assertEquals(0, TuristickyDenik.filter.c_category);
		assertEquals(0, TuristickyDenik.filter.c_sort);
	}
}
