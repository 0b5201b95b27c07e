package org.rentanex.tdenik;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	/**
	 * Reads the same preferences file that TDSettings keeps its keys in; mode 0 is MODE_PRIVATE.
	 */
	private static SharedPreferences prefs() {
		return app().getSharedPreferences(TDSettings.SHARED_PREFERENCES, 0);
	}

	@Test
	public void infoShowsLastUpdateAndCounts() throws Exception {
		// Before any update the screen shows "---" for the last update and no items.
		TDSettings s = start(new Intent(app(), TDSettings.class));
		assertEquals("---", text(s, R.id.lastupdate));
		assertEquals("0", text(s, R.id.vizitcount));
		click(s, R.string.update);
		// Marked found after the update, so the counts read below are 12 items and 1 found.
		s.getDB().setFound(102, true);
		List<String> seen = new ArrayList<>();
		// ActivityLifecycleCallbacks is an interface, so a dynamic proxy records the name of every
		// callback; the boolean from add is ignored, since the callbacks return void.
		app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> seen.add(method.getName())));
		back(s);
		// Going back must pause the settings screen without destroying it, so the fields below are
		// still read from live views; on failure the message lists the callbacks seen.
		assertTrue(seen.toString(), seen.contains("onActivityPaused") && !seen.contains("onActivityDestroyed"));
		// The last update is today, in the date format of the device locale.
		assertEquals(android.text.format.DateFormat.getDateFormat(s).format(new Date()), text(s, R.id.lastupdate));
		assertEquals("12", text(s, R.id.vizitcount));
		assertEquals("1", text(s, R.id.foundcount));
	}

	@Test
	public void backupAndRestoreFound() throws Exception {
		// Backup and restore use external storage, so both permissions are granted first.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		TDSettings s = importCatalogue();
		click(s, R.string.restore);
		// With no backup written yet, restore only shows the not-found toast.
		assertEquals(s.getString(R.string.backup_notfound), ShadowToast.getTextOfLatestToast());

		s.getDB().setFound(101, true);
		s.getDB().setFound(105, true);
		click(s, R.string.backup);
		// The file lies under TDenik on external storage, named by today's date in year_month_day
		// order.
		File f = external("TDenik/tdenik_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".bck");
		// The backup holds only a format version and the found ids, in ascending order.
		assertEquals("{\"format\":\"1.0\",\"visited\":[101,105]}", Files.readString(f.toPath()));

		// Found becomes just 102, so a restore that replaces the set leaves 101 and 105 and drops
		// 102, which the count of 2 checks.
		s.getDB().clearFound();
		s.getDB().setFound(102, true);
		click(s, R.string.restore);
		// Restore lists the backups in a dialog, and the first entry is chosen.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(s.getString(R.string.restored), ShadowToast.getTextOfLatestToast());
		assertEquals(2, s.getDB().foundCount());
		Cursor c = s.getDB().fetchVisited();
		c.moveToFirst();
		// The restored ids come back in ascending order.
		assertEquals(101, c.getLong(0));
		c.moveToNext();
		assertEquals(105, c.getLong(0));
	}

	@Test
	public void upgradeFromBefore141013KeepsFoundForTheNextUpdate() throws Exception {
		// Builds the file the app opens as tdenikdb with the old shape of Vizitky at version
		// 140000: row 4 found, row 7 not.
		File file = app().getDatabasePath("tdenikdb");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table Vizitky (_id integer primary key, typ integer, found integer)");
		old.execSQL("insert into Vizitky values (4, 1, 1), (7, 1, 0)");
		old.setVersion(140000);
		old.close();

		// The import opens the old file and so runs the upgrade before loading the catalogue.
		TDSettings s = importCatalogue();
		// Once the import has run, nothing is left under STORED_FOUND_JSON.
		assertEquals("", prefs().getString(TDSettings.STORED_FOUND_JSON, ""));
		assertEquals(1, s.getDB().foundCount());
		// The one old found row is now found as row 104 of the imported catalogue, and no other
		// row is found.
		assertEquals(1, s.getDB().getMDb().rawQuery("select _id from Vizitky where found = 1 and _id = 104", null).getCount());
	}

	@Test
	public void upgradeFromBefore160930LoadsEveryTableNextTime() throws Exception {
		importCatalogue();
		// Winding the version back to 150000 makes the next open of the database run the upgrade
		// again.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("tdenikdb").getPath(), null, 0);
		db.setVersion(150000);
		db.close();
		// Drops the requests of the first import, so only those of the update below are counted.
		server.queries.clear();

		TDSettings s = start(new Intent(app(), TDSettings.class));
		// After this start the last update and the stored vizitkyTypy entry are gone from the
		// preferences.
		assertFalse(prefs().contains(TDSettings.LAST_UPDATE));
		assertFalse(prefs().contains("vizitkyTypy"));
		click(s, R.string.update);
		// An update after this upgrade fetches every table: one data request per entry of
		// Mapping.mappings.
		assertEquals(Mapping.mappings.size(), server.queries.stream().filter(q -> q.contains("&data&")).count());
	}
}
