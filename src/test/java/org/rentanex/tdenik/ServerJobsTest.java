/*
 * Exercises the settings screen's server jobs against the DataServer running on the per-test data
 * copy. These are the catalogue update, loading and uploading found marks behind a login dialog,
 * autosync, and the detail screen's picture download. The server's data files are edited, moved or
 * deleted between clicks to change its answers, and server.queries records requests so a test can
 * check what was sent. Results are read through raw SQL counts on the app's database and from the
 * message of the latest dialog.
 */
package org.rentanex.tdenik;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerJobsTest extends AppTest {
	/**
	 * Runs a single-value query and returns its first column; try-with-resources closes the
	 * cursor.
	 */
	private static long count(TDenikActivity a, String sql) {
		try (Cursor c = a.getDB().getMDb().rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	private static String message() {
		// Jobs report their outcome as the message of the latest dialog.
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Confirming runs the job inline, so its result dialog is already shown when this returns.
	 */
	private void login(String user, String password) {
		((TextView) dialog().findViewById(R.id.username)).setText(user);
		((TextView) dialog().findViewById(R.id.password)).setText(password);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void updateImportsChangedTablesAndKeepsFoundMarks() throws Exception {
		TDSettings s = importCatalogue();
		// Each mapped table must hold as many rows as the JSON array in the data file named after
		// the mapping's key.
		for (Mapping m : Mapping.mappings) {
			int rows = new JSONArray(Files.readString(data.resolve(m.getKey() + ".json"))).length();
			assertEquals(m.getTable(), rows, count(s, "select count(*) from " + m.getTable()));
		}
		// The icons are saved under ikony in the app's data directory, both the plain file and the
		// m-prefixed one.
		assertTrue(new File(app().getApplicationInfo().dataDir, "ikony/cathr.png").exists());
		assertTrue(new File(app().getApplicationInfo().dataDir, "ikony/mcathr.png").exists());

		click(s, R.string.update);
		// A second update with unchanged data reports no_updates.
		assertEquals(s.getString(R.string.no_updates), message());

		s.getDB().setFound(101, true);
		Files.writeString(data.resolve("vizitky.json"),
				Files.readString(data.resolve("vizitky.json")).replace("Hrad Lesná", "Hrad Lesná nad potokem"));
		// Cleared so only this update's requests count: one data request, for the changed file.
		// The reimport keeps 101's found mark alongside the new name.
		server.queries.clear();
		click(s, R.string.update);
		assertEquals(1, server.queries.stream().filter(q -> q.contains("&data&")).count());
		assertEquals(1, count(s, "select count(*) from Vizitky where found = 1 and name = 'Hrad Lesná nad potokem'"));
	}

	@Test
	public void failedUpdateShowsTheErrorAndLoadsAllTablesNextTime() throws Exception {
		TDSettings s = importCatalogue();
		s.getDB().getWriteDb().execSQL("update Vizitky set name = 'x'");
		// With obrazky.json gone the server answers 500, and the message shows that code.
		Files.move(data.resolve("obrazky.json"), data.resolve("obrazky.bak"));
		click(s, R.string.update);
		assertTrue(message(), message().contains("500"));

		Files.move(data.resolve("obrazky.bak"), data.resolve("obrazky.json"));
		click(s, R.string.update);
		// Once the file is back, the next update reloads every table, Vizitky included, although
		// vizitky.json did not change. That overwrites the local names.
		assertEquals(0, count(s, "select count(*) from Vizitky where name = 'x'"));
	}

	@Test
	public void loadAndUploadFound() throws Exception {
		TDSettings s = importCatalogue();
		click(s, R.string.load);
		login("turista", "heslo");
		// The server holds one found item for this user, 103, which the load marks locally.
		assertEquals(s.getString(R.string.loadInfo, 1), message());
		assertEquals("1", ((TextView) s.findViewById(R.id.foundcount)).getText().toString());
		assertEquals(1, count(s, "select count(*) from Vizitky where found = 1 and _id = 103"));

		// All 12 items become found; the upload sends ten ids, then the last two, in separate
		// requests.
		s.getDB().getWriteDb().execSQL("update Vizitky set found = 1");
		server.queries.clear();
		click(s, R.string.upload);
		login("turista", "heslo");
		assertEquals(s.getString(R.string.uploadInfo, 12), message());
		assertEquals("101,102,103,104,105,106,107,108,109,110",
				server.queries.get(0).replaceAll(".*navstiveno=", ""));
		assertEquals("111,112", server.queries.get(1).replaceAll(".*navstiveno=", ""));
		// A successful login stores the user name in the shared preferences.
		assertEquals("web_username", "turista", s.getSharedPreferences(TDSettings.SHARED_PREFERENCES, 0).getString("web_username", ""));
	}

	@Test
	public void autosyncUploadsAndIsUncheckedOnRefusedLogin() throws Exception {
		TDSettings s = importCatalogue();
		s.getDB().setFound(105, true);
		CheckBox box = s.findViewById(R.id.autoSync);
		box.performClick();
		// Checking the box asks for a login. A refused one unchecks it and stores false.
		login("turista", "spatne");
		assertEquals(s.getString(R.string.login_failed), message());
		assertFalse(box.isChecked());
		assertFalse(s.getSharedPreferences(TDSettings.SHARED_PREFERENCES, 0).getBoolean(TDSettings.AUTOSYNC, true));

		box.performClick();
		login("turista", "heslo");
		// With a good login the box stays checked and found item 105 is uploaded. A load then
		// returns 2: the server's 103 plus 105.
		assertTrue(box.isChecked());
		assertEquals(s.getString(R.string.uploadInfo, 1), message());
		click(s, R.string.load);
		login("turista", "heslo");
		assertEquals(s.getString(R.string.loadInfo, 2), message());
	}

	@Test
	public void detailSendsTheMarkWhenLeftWithAutosync() throws Exception {
		importCatalogue();
		// Autosync is on and credentials are stored, so leaving the detail sends without a login
		// dialog.
		app().getSharedPreferences(TDSettings.SHARED_PREFERENCES, 0).edit().putBoolean(TDSettings.AUTOSYNC, true)
				.putString("web_username", "turista").putString("web_password", "heslo").commit();
		VDetail d = start(new Intent(app(), VDetail.class).putExtra(VDetail.KEY_ROWID, 104L));
		d.findViewById(R.id.VMarkImage).performClick();
		leave(d);
		// The request sent on leaving ends with set and the newly marked id.
		assertTrue(server.queries.get(server.queries.size() - 1).endsWith("&set&navstiveno=104"));
		TDSettings s = start(new Intent(app(), TDSettings.class));
		click(s, R.string.load);
		login("turista", "heslo");
		// The server now holds 103 and 104 for this user, hence 2.
		assertEquals(s.getString(R.string.loadInfo, 2), message());
	}

	@Test
	public void detailPicturesAreDownloadedOnceAndCached() throws Exception {
		importCatalogue();
		VDetail d = start(new Intent(app(), VDetail.class).putExtra(VDetail.KEY_ROWID, 101L));
		assertEquals(2, ((LinearLayout) d.findViewById(R.id.images)).getChildCount());
		File dir = d.getExternalFilesDir(null);
		// Pictures go under obrazky in the external files directory, next to a .nomedia file, as
		// byte-for-byte copies.
		assertTrue(new File(dir, ".nomedia").exists());
		assertArrayEquals(Files.readAllBytes(data.resolve("pictures/lesna1.png")),
				Files.readAllBytes(new File(dir, "obrazky/lesna1.png").toPath()));

		// The server's pictures are deleted, so the second screen can show its two images only
		// from the local copies.
		for (File f : data.resolve("pictures").toFile().listFiles()) {
			f.delete();
		}
		VDetail again = start(new Intent(app(), VDetail.class).putExtra(VDetail.KEY_ROWID, 101L));
		assertEquals(2, ((LinearLayout) again.findViewById(R.id.images)).getChildCount());
	}
}
