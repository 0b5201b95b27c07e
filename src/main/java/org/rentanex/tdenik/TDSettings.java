/*
 * Shows the last catalogue refresh date and record counts from the local database, and runs work
 * against a web API in the background: refreshing catalogue tables, downloading or uploading a
 * user's found items, and backing up or restoring found ids as JSON on external storage. The load,
 * upload and autosync buttons go through sync, which asks for credentials, stores them in shared
 * preferences and starts an Updater. The Updater picks its job from its sync type, reports
 * progress into the activity's shared ProgressDialog, and calls updateInfo when done. Per-table
 * version strings in shared preferences decide which tables are downloaded again. Backup and
 * restore ask for storage permission first and are run again from onRequestPermissionsResult once
 * it is granted.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDSettings extends TDenikActivity {
	public static final String AUTOSYNC = "autosync";
	public static final String LOAD = "load";
	public static final String UPLOAD = "upload";

	public static final String LAST_UPDATE = "LAST_UPDATE";
	public static final String DATA_VER_OPT = "DATA_VER";
	/**
	 * If the stored DATA_VER_OPT differs from this value, downloadData refreshes every mapping
	 * whatever its stored version. A fresh install reads 0 and so downloads everything on its
	 * first refresh.
	 */
	public static final int DATA_VER = 1;
	public static final String SHARED_PREFERENCES = "TuristickyDenikSharedPref";
	public static final String STORED_FOUND_JSON = "STORED_FOUND_JSON";
	/**
	 * Built once, when the class loads, from the default locale's language; every request appends
	 * its own parameters with "&".
	 */
	public static final String URL = "http://api.hiking-log.example/?android&lang="
			+ Locale.getDefault().getLanguage();
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult,
	 * which also filters by permission name.
	 */
	public static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 124;
	public static int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 124;
	/**
	 * Created by the first Updater and reused by later ones; it is only hidden after a run, never
	 * dismissed.
	 */
	ProgressDialog pg;
	/** The backup chosen while the read permission is asked for. */
	private String restoreFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		TDHelper.allowHomeButton(this);
		CheckBox c = (CheckBox) findViewById(R.id.autoSync);
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		c.setChecked(sp.getBoolean(AUTOSYNC, false));
		// A launching intent with DO_UPDATE set starts a catalogue refresh as soon as the screen
		// opens.
		if (getIntent().getBooleanExtra("DO_UPDATE", false)) {
			onClickUpdate(null);
		}
	}

	private void setText(int textViewId, String text) {
		((TextView) findViewById(textViewId)).setText(text);
	}

	@Override
	protected void onResume() {
		updateInfo();
		super.onResume();
	}

	private void updateInfo() {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		long lastUpdateTime = sp.getLong(LAST_UPDATE, 0L);
		DateFormat format = android.text.format.DateFormat
				.getDateFormat(getApplicationContext());
		String lastUpdate = lastUpdateTime == 0L ? "---"
				: format.format(new Date(lastUpdateTime));
		setText(R.id.lastupdate, lastUpdate);
		// Closes the cached connection so that the counts below are read fresh after the Updater
		// has written through its own TDenikDB instances. A stored time of 0 shows "---".
		restartDB();
		setText(R.id.vizitcount, "" + getDB().count());
		setText(R.id.foundcount, "" + getDB().foundCount());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			}
		} catch (Exception e) {
			Logger.error("Error on menu action", e);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i("EN", "changed " + key + " to "
				+ sharedPreferences.getString(key, "xxx"));
	}

	private File bckDir() {
		return new File(Environment.getExternalStorageDirectory(), "/TDenik/");
	}

	/**
	 * With the no-argument constructor syncType stays null, which doInBackground treats as a
	 * catalogue refresh. A non-null result string is shown in a dialog afterwards; null means
	 * success with nothing to report.
	 */
	private class Updater extends AsyncTask<Void, String, String> {

		private String syncType = null;
		private String username;
		private String password;
		/**
		 * Set on the background thread when the server's login field is not "OK". onPostExecute
		 * then unchecks autosync and saves that through onClickAutosync.
		 */
		boolean loginFailed = false;

		public Updater() {
		}

		private Updater(String syncType, String username, String password) {
			this.syncType = syncType;
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			if (pg == null) {
				pg = new ProgressDialog(TDSettings.this);
				pg.setCancelable(false);
			}
			pg.show();
		}

		@Override
		protected void onPostExecute(String result) {
			pg.hide();
			if (result != null) {
				if (loginFailed) {
					CheckBox c = (CheckBox) findViewById(R.id.autoSync);
					c.setChecked(false);
					onClickAutosync(c);
				}
				new AlertDialog.Builder(TDSettings.this).setMessage(result)
						.setNeutralButton(android.R.string.ok, null).show();
			}
			updateInfo();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (values.length > 0) {
				pg.setMessage(values[0]);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Expects the parser to sit on the value for the mapping's key. If that value is an array,
		 * the table is emptied and each object is inserted through the field mappings, all in one
		 * transaction. An insert returning a negative id throws before setTransactionSuccessful,
		 * so the delete is rolled back as well. A non-array value leaves the table untouched but
		 * still commits.
		 */
		private void updateTable(Mapping m, JsonParser jp) throws Exception {
			TDenikDB db = new TDenikDB(TDSettings.this, true);
			final SQLiteDatabase writeDb = db.getWriteDb();
			writeDb.beginTransaction();
			try {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					writeDb.delete(m.getTable(), null, null);
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
							writeDb, m.getTable());
					int i = 0;
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						i++;
						// Reports every tenth row: at i=9 it shows 10, at i=19 it shows 20.
						if (i % 10 == 9) {
							publishProgress("Aktualizuji: " + m.getKey() + " "
									+ (i + 1));
						}
						ObjectNode node = (ObjectNode) jp.readValueAsTree();
						// A null tree is skipped and does not count as a failed insert.
						if (node == null) {
							continue;
						}
						ih.prepareForInsert();
						for (Mapping.MappingFields f : m.getFields()) {
							f.set(ih, node);
						}
						long result = ih.execute();
						if (result < 0) {
							Logger.log("Error when importing: " + node.toString());
							throw new RuntimeException("Nastala chyba při importu");
						}
					}
				}
				writeDb.setTransactionSuccessful();
			} finally {
				try {
					writeDb.endTransaction();
				} catch (Exception e) {
					Logger.error("Unable to close transaction", e);
				}
				db.close();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			if (LOAD.equalsIgnoreCase(syncType)) {
				return downloadFound();
			} else if (UPLOAD.equalsIgnoreCase(syncType)) {
				return uploadFound();
			} else if (AUTOSYNC.equalsIgnoreCase(syncType)) {
				// Autosync runs the same upload as UPLOAD.
				return uploadFound();
			}
			return downloadData();
		}

		/**
		 * Sends found ids in batches of at most ten, removed from the list as they are joined with
		 * commas. For example, 23 ids give requests of 10, 10 and 3 with progress 10/23, 20/23 and
		 * 23/23. A login failure stops at that batch, and earlier batches have already been sent.
		 * With no ids, no request is made and the count shown is 0.
		 */
		private String uploadFound() {
			try {
				publishProgress(getString(R.string.uploadMsg));
				List<Long> found = readVisited();
				final int count = found.size();
				while (!found.isEmpty()) {
					StringBuilder f = new StringBuilder();
					for (int i = 0, n = Math.min(10, found.size()); i < n; i++) {
						if (i > 0) {
							f.append(",");
						}
						f.append(found.remove(0));
					}
					// The log line carries the username but not the password hash.
					Logger.log(URL + "&data&user=" + username);
					JSONObject result = TDHelper.downloadJSON(URL
							+ "&data&user=" + URLEncoder.encode(username, "UTF-8") + "&pass="
							+ md5(password) + "&data&set&navstiveno=" + f);
					String login = result.optJSONObject("user").optString(
							"login");
					if (!"OK".equalsIgnoreCase(login)) {
						loginFailed = true;
						return getString(R.string.login_failed);
					}
					publishProgress(count - found.size() + "/" + count);
				}
				publishProgress("ok");
				return getString(R.string.uploadInfo, count);
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
				return e.getMessage();
			}
		}

		/**
		 * One request returns the user's found ids, and each is marked found. Existing flags are
		 * not cleared, so the result adds to the local set. A missing user object or data array
		 * ends in the catch branch.
		 */
		private String downloadFound() {
			try {
				publishProgress(getString(R.string.loadMsg));
				Logger.log(URL + "&data&user=" + username);
				JSONObject result = TDHelper.downloadJSON(URL + "&data&user="
						+ URLEncoder.encode(username, "UTF-8") + "&pass=" + md5(password));
				JSONObject user = result.optJSONObject("user");
				String login = user.optString("login");
				if (!"OK".equalsIgnoreCase(login)) {
					loginFailed = true;
					return getString(R.string.login_failed);
				}
				JSONArray data = user.optJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					getDB().setFound(o.optLong("id_vizitka_unique"), true);
				}
				return getString(R.string.loadInfo, data.length());
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
				return e.getMessage();
			}
		}

		/**
		 * First fetches a manifest of version strings per mapping key; a key absent from it counts
		 * as "0". Mappings whose version equals the stored one are skipped unless updateAll is
		 * set.
		 */
		private String downloadData() {
			try {
				publishProgress(getString(R.string.downloadMsg));
				JSONObject json = TDHelper.downloadJSON(URL + "&md5&zip");
				List<Mapping> u = new ArrayList<Mapping>();
				SharedPreferences sp = getSharedPreferences(
						SHARED_PREFERENCES, MODE_PRIVATE);
				boolean updateAll = DATA_VER != sp.getInt(DATA_VER_OPT, 0);
				for (Mapping m : Mapping.mappings) {
					String newVer = json.optString(m.getKey(), "0");
					String oldVer = sp.getString(m.getUrlKey(), "");
					if (!updateAll && newVer.equals(oldVer)) {
						continue;
					}
					Logger.log("Updating " + m.getKey() + ": " + newVer + "/"
							+ oldVer);
					u.add(m);
				}
				// Stored before any table is downloaded. After a failure, the catch branch below
				// sets every stored version to "xxx" instead, so the next run downloads every
				// mapping whose server version differs from that.
				sp.edit().putInt(DATA_VER_OPT, DATA_VER).commit();
				// Even with nothing to download, category images are reloaded and the update time
				// is stamped.
				if (u.isEmpty()) {
					getDB().reloadCatImg();
					sp.edit().putLong(LAST_UPDATE, new Date().getTime())
							.commit();
					return getString(R.string.no_updates);
				}
				String url = URL + "&data&zip&oblasti";
				for (Mapping m : u) {
					publishProgress(getString(R.string.downloadMsg, m.getKey()));
					File f = TDHelper.downloadToTmp(TDSettings.this, url + "&"
							+ m.getUrlKey());
					JsonParser jp = new MappingJsonFactory().createParser(f);
					try {
						// Each pass reads a field name, moves to its value, and either stops
						// there, leaving the parser on the value's first token for updateTable, or
						// skips the whole nested value. If the key never appears, the loop ends at
						// END_OBJECT, updateTable sees no array and the table is kept.
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							// Move the parser to the value of this mapping's key
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String key = jp.getCurrentName();
								jp.nextToken();
								if (key != null && key.equalsIgnoreCase(m.getKey())) {
									break;
								}
								jp.skipChildren();
							}
						} else {
							throw new RuntimeException("Unexpected file format");
						}
						List<Long> found = null;
						// updateTable empties and refills this table, so the found ids are read
						// first and set again after the import.
						if (m.getTable().equals("Vizitky")) {
							found = readVisited();
						}
						publishProgress("Aktualizuji: " + m.getKey());
						updateTable(m, jp);
						// The version is saved only after a successful import, so an interrupted
						// table is downloaded again next time.
						sp.edit()
								.putString(m.getUrlKey(),
										json.optString(m.getKey(), "0")).commit();
						if (m.getTable().equals("Vizitky")) {
							if (found != null) {
								getDB().clearFound();
								for (Long item : found) {
									getDB().setFound(item, true);
								}
							}
							// A found set kept as JSON in preferences is applied once after the
							// refill and then removed, even if applying it threw.
							if (sp.getString(STORED_FOUND_JSON, "").length() > 0) {
								try {
									restoreJson(sp.getString(STORED_FOUND_JSON, ""));
								} catch (Exception e) {
									Log.e("TDSettings",
											"Unable to restore found", e);
								}
								sp.edit().remove(STORED_FOUND_JSON).commit();
							}
						}
					} finally {
						// The parser is closed and the temporary download deleted for every
						// mapping, including when parsing or import fails.
						jp.close();
						f.delete();
					}
				}
				getDB().reloadCatImg();
				// After all imports, vacuum runs on a separate writable connection, which is
				// closed even if the statement fails.
				final TDenikDB db = new TDenikDB(TDSettings.this, true);
				try {
					db.getWriteDb().execSQL("vacuum");
				} finally {
					db.close();
				}
				sp.edit().putLong(LAST_UPDATE, new Date().getTime()).commit();
				return null;
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
				SharedPreferences.Editor editor = getSharedPreferences(
						SHARED_PREFERENCES, MODE_PRIVATE).edit();
				for (Mapping m : Mapping.mappings) {
					editor.putString(m.getUrlKey(), "xxx");
				}
				editor.commit();
				return e.getMessage();
			}
		}
	}

	/**
	 * Fills the login dialog from the stored credentials. Signing in saves them, sets the autosync
	 * flag only for AUTOSYNC, and starts an Updater with the entered values. Cancel does nothing,
	 * so a checked autosync box stays checked while the saved flag keeps its previous value.
	 */
	private void sync(String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_login, null);
		final String syncType = type;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		((TextView) dialogView.findViewById(R.id.username)).setText(sp
				.getString("web_username", ""));
		((TextView) dialogView.findViewById(R.id.password)).setText(sp
				.getString("web_password", ""));
		builder.setView(dialogView)
				.setPositiveButton(R.string.signin,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String username = ((TextView) dialogView
										.findViewById(R.id.username)).getText()
										.toString();
								String password = ((TextView) dialogView
										.findViewById(R.id.password)).getText()
										.toString();
								SharedPreferences.Editor editor = getSharedPreferences(
										SHARED_PREFERENCES, MODE_PRIVATE)
										.edit();
								editor.putString("web_username", username)
										.putString("web_password", password);
								if (AUTOSYNC.equalsIgnoreCase(syncType)) {
									editor.putBoolean(AUTOSYNC, true);
								}
								editor.commit();
								new Updater(syncType, username, password)
										.execute();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onClickLoad(View v) {
		sync(LOAD);
	}

	public void onClickUpload(View v) {
		sync(UPLOAD);
	}

	/**
	 * Unchecking saves false without contacting the server. Checking only opens the login dialog,
	 * and the flag becomes true after sign-in.
	 */
	public void onClickAutosync(View v) {
		CheckBox c = (CheckBox) findViewById(R.id.autoSync);
		if (!c.isChecked()) {
			SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES,
					MODE_PRIVATE);
			sp.edit().putBoolean(AUTOSYNC, false).commit();
		} else {
			sync(AUTOSYNC);
		}
	}

	public void onClickUpdate(View v) {
		new Updater().execute();
	}

	/**
	 * Collects column 0 of each visited row as an id; the cursor is closed even if reading throws.
	 */
	private List<Long> readVisited() {
		Cursor c = getDB().fetchVisited();
		try {
			List<Long> found = new ArrayList<Long>();
			while (c.moveToNext()) {
				found.add(c.getLong(0));
			}
			return found;
		} finally {
			c.close();
		}
	}

	/**
	 * On a grant, runs the pending work again: a backup, or a restore of the name kept in
	 * restoreFile before the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission
						.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						onClickBackup(null);
					}
				}
			}
		}
		if (requestCode == MY_PERMISSIONS_READ_EXTERNAL_STORAGE) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission
						.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						restore(restoreFile);
					}
				}
			}
		}
	}

	/**
	 * Without write permission it asks for it and returns, and the grant callback calls this
	 * again. Otherwise it writes {"format":"1.0","visited":[ids]} to tdenik_yyyy_MM_dd.bck, so a
	 * second backup on the same day replaces the first. The saved path is shown in a toast.
	 */
	public void onClickBackup(View v) {
		if (ContextCompat.checkSelfPermission(TDSettings.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(TDSettings.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
			return;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("format", "1.0");
			List<Long> found = readVisited();
			JSONArray jsonFound = new JSONArray();
			for (Long item : found) {
				jsonFound.put(item);
			}
			json.put("visited", jsonFound);

			File bckDir = bckDir();
			// If the directory can't be made, the FileWriter below throws and the catch shows its
			// message.
			bckDir.mkdir();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			String ds = sdf.format(new Date());
			File f = new File(bckDir, "tdenik_" + ds + ".bck");
			FileWriter fw = new FileWriter(f);
			fw.write(json.toString());
			fw.close();
			Toast.makeText(TDSettings.this, f.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(TDSettings.this, e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Takes a backup name without its .bck ending, as onClickRestore lists it. The name is kept in
	 * restoreFile while read permission is requested.
	 */
	private void restore(String file) {
		if (ContextCompat.checkSelfPermission(TDSettings.this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			restoreFile = file;
			ActivityCompat.requestPermissions(TDSettings.this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
			return;
		}
		try {
			File f = new File(bckDir(), file + ".bck");
			BufferedReader br = new BufferedReader(new FileReader(f));
			StringBuilder sb = new StringBuilder();
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				br.close();
			}
			restoreJson(sb.toString());
			Toast.makeText(TDSettings.this, R.string.restored,
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("TDSettings", "Unable to restore", e);
			Toast.makeText(TDSettings.this, e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Format "1.0" holds plain ids. Any other format, or none (read as "0.0"), may hold [id,
	 * value] pairs passed to the three-argument setFound, or plain ids with 1 as the second value.
	 * A missing visited array leaves the found flags untouched; otherwise they are cleared before
	 * being set.
	 */
	private void restoreJson(String text) throws Exception {
		JSONObject json = new JSONObject(text);
		if ("1.0".equals(json.optString("format", "0.0"))) {
			JSONArray found = json.optJSONArray("visited");
			if (found != null) {
				getDB().clearFound();
				for (int i = 0; i < found.length(); i++) {
					getDB().setFound(found.getLong(i), true);
				}
			}
		} else {
			JSONArray found = json.optJSONArray("visited");
			if (found != null) {
				getDB().clearFound();
				for (int i = 0; i < found.length(); i++) {
					Object o = found.opt(i);
					if (o instanceof JSONArray) {
						JSONArray a = (JSONArray) o;
						getDB().setFound(a.getLong(0), a.getLong(1), true);
					} else {
						getDB().setFound(found.getLong(i), 1L, true);
					}
				}
			}
		}
	}

	/**
	 * Lists the .bck files with their four-character ending cut off and sorts them by name. For
	 * the yyyy_MM_dd names that backups get, this also puts them in date order. With none found, a
	 * toast is shown instead of the dialog.
	 */
	public void onClickRestore(View v) {
		try {
			File bckDir = bckDir();
			final List<String> files = new ArrayList<>();
			if (bckDir.exists()) {
				for (File f : bckDir.listFiles()) {
					if (f.getName().endsWith(".bck")) {
						files.add(f.getName().substring(0,
								f.getName().length() - 4));
					}
				}
			}
			Collections.sort(files);
			if (files.isEmpty()) {
				Toast.makeText(TDSettings.this, R.string.backup_notfound,
						Toast.LENGTH_LONG).show();
				return;
			}
			new AlertDialog.Builder(TDSettings.this)
					.setTitle(R.string.restore)
					.setItems(files.toArray(new String[files.size()]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									restore(files.get(which));
								}
							}).show();
		} catch (Exception e) {
			Toast.makeText(TDSettings.this, e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns 32 lowercase hex digits. Each byte is masked to 0..255 and padded to two digits, so
	 * byte 0x0A becomes "a" and then "0a". The input is encoded with the platform default charset.
	 */
	public static final String md5(final String s)
			throws NoSuchAlgorithmException {
		// Create MD5 Hash
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(s.getBytes());
		byte messageDigest[] = digest.digest();

		// Create Hex String
		StringBuilder hexString = new StringBuilder();
		for (byte aMessageDigest : messageDigest) {
			String h = Integer.toHexString(0xFF & aMessageDigest);
			while (h.length() < 2)
				h = "0" + h;
			hexString.append(h);
		}
		return hexString.toString();

	}

	private class LoginError extends Exception {

	}
}
