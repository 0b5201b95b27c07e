/*
 * Wraps the app's local SQLite database, whose main table Vizitky holds the items, alongside
 * lookup tables for types, areas, categories, regions, districts, states, shops and images. The
 * constructor opens the database through the nested helper, which creates or migrates the schema
 * on first open, and then fills a static category-to-icon map shared by all instances, downloading
 * missing icons into the image cache. Query methods return Cursors the caller must close, and
 * write methods go through getWriteDb, which swaps a read-only handle for a writable one. close
 * releases both the handle and the helper.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDenikDB {

	private static final String DATABASE_NAME = "tdenikdb";
	/**
	 * checkDB compares this against the thresholds 141013 and 160930, and raising it makes
	 * SQLiteOpenHelper call onUpgrade with the stored version.
	 */
	private static final int DATABASE_VERSION = 160930;
	
	/**
	 * Starts as the handle chosen in open and may be replaced by getWriteDb with a writable one.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	private final Activity mCtx;

	/**
	 * Opens read-only by default; writes still work because getWriteDb reopens the handle as
	 * writable when needed.
	 */
	public TDenikDB(Activity ctx) throws Exception {
		this(ctx, false);
	}
	
    public TDenikDB(Activity ctx, boolean writeAccess) throws Exception {
		this.mCtx = ctx;
		this.open(writeAccess);
	}

    /**
     * Opens the database (writable or readable) and preloads the category icons.
     * @param writeAccess true to open the database for writing
     * @return this instance
     */
    private TDenikDB open(boolean writeAccess) throws Exception {
		// The schema is created or upgraded during the getWritableDatabase or getReadableDatabase
		// call, not when the helper is constructed.
		mDbHelper = new DatabaseHelper(mCtx);
		if (writeAccess) {
			mDb = mDbHelper.getWritableDatabase();
		} else {
			mDb = mDbHelper.getReadableDatabase();
		}
		// preload
		TDenikDB.loadCatImg(this);
		return this;
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Return total number of record stored in DB 
	 * @return count of rows
	 */
	public int count() {
		try {
			Cursor c = mDb.rawQuery("select count(*) from Vizitky", null);
			try {
				if (c.moveToNext())
					return c.getInt(0);
			} finally {
				c.close();
			}
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Counts only rows whose found flag is exactly 1, so rows with 0 or null found are left out.
	 */
	public int foundCount() {
		try {
			Cursor c = mDb.rawQuery("select count(*) from Vizitky where found = 1", null);
			try {
				if (c.moveToNext())
					return c.getInt(0);
			} finally {
				c.close();
			}
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Builds the shared select list without a where or order clause, so callers must append those.
	 * With coordinates, distance is a squared offset with the x difference weighted by 2.37; pgs_x
	 * = 100 gives "gps_x-100", and pgs_x = -100 or 0 gives "gps_x+100" or "gps_x+0". For a 10 by
	 * 10 offset the distance is 237 + 100 = 337. Without both coordinates distance is the constant
	 * 0.
	 */
	private StringBuilder baseQuery(Long pgs_x, Long pgs_y) {
		StringBuilder qBuild = new StringBuilder();
		qBuild.append("select _id, id, typ, oblast, name, ");
		qBuild.append("(select shortcut from typ c where c._id=typ) as styp, ");
		qBuild.append("(select shortcut from Oblasti c where c._id=oblast) as soblast, ");
		qBuild.append("gps_x, gps_y, ");
		if (pgs_x != null && pgs_y != null) {
			String ngs_x = "gps_x" + (pgs_x > 0 ? "" : "+") + (-pgs_x);
			String ngs_y = "gps_y" + (pgs_y > 0 ? "" : "+") + (-pgs_y);
			qBuild.append("((");
			qBuild.append(ngs_x);
			qBuild.append(")*(");
			qBuild.append(ngs_x);
			qBuild.append(")*2.37 + (");
			qBuild.append(ngs_y);
			qBuild.append(")*(");
			qBuild.append(ngs_y);
			qBuild.append(")) as distance,");
		} else {
			qBuild.append(" 0 as distance, ");
		}
		qBuild.append(" category as cat, found as found ");
		qBuild.append(" from Vizitky ");
		return qBuild;		
	}

	/**
	 * A null text falls back to the filter overload with no filter, which orders by distance.
	 * Otherwise the text is bound as a parameter wrapped in % wildcards and matches as a substring
	 * of name or description.
	 */
	public Cursor fetchAllItems(Long pgs_x, Long pgs_y, String pFilter) {
		if (pFilter == null)
			return fetchAllItems(pgs_x, pgs_y, (TDFilter.Filter) null);

		StringBuilder b = baseQuery(pgs_x, pgs_y);
		b.append(" where name like ? or description like ? order by id asc");
		
		return mDb.rawQuery(b.toString(), new String[] {"%" +pFilter + "%", "%" + pFilter + "%"});		
	}

	public Cursor fetchAllItems(Long pgs_x, Long pgs_y, TDFilter.Filter filter) {
		return fetchAllItems(pgs_x, pgs_y, filter, null);
	}
	
	/**
	 * A filter field equal to 0 adds no constraint. c_found 1 keeps found rows, 2 keeps rows with
	 * 0 or null found, and other values keep all. The bounds are only applied when a filter is
	 * given.
	 */
	public Cursor fetchAllItems(Long pgs_x, Long pgs_y, TDFilter.Filter filter, LatLngBounds bounds) {
		StringBuilder qBuild = baseQuery(pgs_x, pgs_y);
		if (filter != null) {
			qBuild.append(" where 1=1 ");
			if (filter.c_category != 0) {
				qBuild.append(" and category = ");
				qBuild.append(filter.c_category);
			}
			if (filter.c_found == 1) {
				qBuild.append(" and found = 1 ");
			} else if (filter.c_found == 2) {
				qBuild.append(" and (found = 0 or found is null) ");
			}
			if (filter.c_okres != 0) {
				qBuild.append(" and okres = ");
				qBuild.append(filter.c_okres);
			}
			if (filter.c_region != 0) {
				qBuild.append(" and region = ");
				qBuild.append(filter.c_region);
			}
			if (filter.c_stat != 0) {
				qBuild.append(" and stat = ");
				qBuild.append(filter.c_stat);
			}
			if (filter.c_typ != 0) {
				qBuild.append(" and typ = ");
				qBuild.append(filter.c_typ);
			}
			if (filter.c_oblast != 0) {
				qBuild.append(" and oblast = ");
				qBuild.append(filter.c_oblast);
			}
			
			if (bounds != null) {
				// Map bounds come in degrees and are multiplied by 3600 to match the gps columns,
				// so latitude 50.0 becomes 180000. Min and max make the order of the two corners
				// irrelevant.
				qBuild.append(" and gps_x between " + Math.min(bounds.northeast.latitude, bounds.southwest.latitude) * 3600d  + " and " + Math.max(bounds.northeast.latitude, bounds.southwest.latitude) * 3600d);
				qBuild.append(" and gps_y between " + Math.min(bounds.northeast.longitude, bounds.southwest.longitude) * 3600d  + " and " + Math.max(bounds.northeast.longitude, bounds.southwest.longitude) * 3600d);
			}

			// Sort 0 orders by distance with id as a tiebreak, 1 orders by id, and any other value
			// orders by name.
			if (filter.c_sort == 0) {
				qBuild.append(" order by distance, id asc ");
			} else if (filter.c_sort == 1) {
				qBuild.append(" order by id asc ");
			} else {
				qBuild.append(" order by name asc ");
			}
		} else {
			qBuild.append(" order by distance asc ");
		}

		return mDb.rawQuery(qBuild.toString(), null);
	}
	
	/**
	 * Return a Cursor over the ids of all currently visited items in the database
	 * 
	 * @return Cursor over the visited items, ordered by _id
	 */
	public Cursor fetchVisited() {
		return mDb.rawQuery("select _id from Vizitky where found = 1 order by _id asc", null);
	}

	/**
	 * Resolves the lookup ids into names with subselects, so the typ, oblast, stat, okres,
	 * category and region columns hold names here, and styp and soblast hold shortcuts.
	 */
	public Cursor fetchItem(long id) {
		return mDb.rawQuery(
			    "select _id, id, name, "+
				"(select c.shortcut from typ c where c._id=a.typ) as styp, "+
			    "(select c.name from typ c where c._id=a.typ) as typ, "+
			    "(select c.shortcut from Oblasti c where c._id=a.oblast) as soblast, "+
				"(select c.name from Oblasti c where c._id=a.oblast) as oblast, "+
			    "(select c.name from stat c where c._id=a.stat) as stat, "+
			    "(select c.name from okres c where c._id=a.okres) as okres, "+
				"description, gps_x, gps_y, tel,web,"+
			    "(select name from category c where c._id=a.category) as category, "+
			    "(select name from region c where c._id=a.region) as region, "+
			    "found as found "+
			    "from Vizitky a where _id =" + id, null);
	}


	/**
	 * Finds the local _id for an item's public id, type and area, and returns an empty cursor when
	 * the combination is not stored.
	 */
	public Cursor checkItem(long id, long typ, long oblast) {
		return mDb.rawQuery(
				"select _id from Vizitky a where id =" + id + " and typ = " + typ + " and oblast = " + oblast
				, null);
	}

	/**
	 * The where condition on b.vizitka drops shops without a link row, so only shops linked to
	 * this item are returned.
	 */
	public Cursor fetchItemShops(long vizitka) {
		return mDb.rawQuery(
				"select a._id, a.name, a.web, a.tel, a.gps_x, a.gps_y from PRODEJNY a left join VIZITKYPROD b on a._id = b.prodejna where b.vizitka =" + vizitka
				, null);
	}
	
	/**
	 * Orders images by poradi descending, so the highest order number comes first.
	 */
	public Cursor fetchObrazky(long vizitka) {
		return mDb.rawQuery(
				"select a._id, a.filename from Obrazky a where a.vizitka =" + vizitka + " order by poradi desc"
				, null);
	}


	/**
	 * Set record as found (true) or not found (false)
	 * 
	 * @param id ID of record (column id)
	 * @param typ type of record
	 * @param found true or false
	 */
	@Deprecated
	public void setFound(long id, long typ, boolean found) {
		// Matches only rows with oblast 1 in addition to the public id and type.
		getWriteDb().execSQL("update VIZITKY set found = " + (found ? "1" : "0") + " where id=" + id + " and typ = " + typ + " and oblast =1");
	}

	/**
	 * Set recordId as found (true) or not found (false)
	 * 
	 * @param id local ID of record (from _ID)
	 * @param found true or false
	 */
	public void setFound(long id, boolean found) {
		// Matches by the local _id, the same key fetchVisited and fetchItem use.
		getWriteDb().execSQL("update VIZITKY set found = " + (found ? "1" : "0") + " where _id=" + id);
	}


	public void clearFound() {
		getWriteDb().execSQL("update VIZITKY set found = 0");
	}

	/**
	 * Returns the current handle, which is read-only unless the instance was opened for writing or
	 * getWriteDb has already run.
	 */
	public SQLiteDatabase getMDb() {
		return this.mDb;
	}
	
	/**
	 * Replaces the stored handle, so later calls to getMDb also get the writable one.
	 */
	public SQLiteDatabase getWriteDb() {
		if (mDb.isReadOnly()) {
			mDb = mDbHelper.getWritableDatabase();
		}
		return this.mDb;
	}


	/**
	 * Maps Category._id to an icon name of "cat" plus the lowercased shortcut. Null means not
	 * loaded yet, and the map is shared by every instance in the process.
	 */
	private static Map<Long, String> categs;
	
	/**
	 * Reload the category image names and download missing icons
	 */
	public void reloadCatImg() {
		// Clearing the map first is required, because loadCatImg does nothing while a map is
		// present.
		TDenikDB.categs = null;
		TDenikDB.loadCatImg(this);
	}

	/**
	 * Synchronized on the class so that concurrent openers build the map only once. For a category
	 * with id 3 and shortcut "H", it stores "cath" and ensures cached files "cath" and "mcath"
	 * exist, one for each icon variant.
	 */
	private static synchronized void loadCatImg(TDenikDB tdb) {
		if (TDenikDB.categs == null) {
			TDenikDB.categs = new HashMap<Long, String>();
			Cursor c = tdb.getMDb().rawQuery("select _id, shortcut from Category", null);
			try {
				int col_id = c.getColumnIndex("_id");
				int col_short= c.getColumnIndex("shortcut");
				long id;
				String icn;
				
				if (c.moveToFirst()) {
					do {
						icn = "cat" + c.getString(col_short).toLowerCase();
						id = c.getLong(col_id);
						TDenikDB.categs.put(id, icn);
						
						// check if image is downloaded
						try {
							File ic = ImageLoader.cachedFile(icn, tdb.mCtx);
							if (!ic.exists()) {
								ic.getParentFile().mkdirs();
								TDHelper.downloadFromUrl(String.format("http://icons.example/css/images/%1$d-white.png", id), ic);
							}
							ic = ImageLoader.cachedFile("m" + icn, tdb.mCtx);
							if (!ic.exists()) {
								ic.getParentFile().mkdirs();
								TDHelper.downloadFromUrl(String.format("http://icons.example/css/images/%1$d-black.png", id), ic);
							}
						} catch (Exception e) {
							Log.e(TDenikDB.class.getSimpleName(), "Unable to load icon img", e);
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * An unknown id is mapped to "mcatdefault" and remembered. If the map was never loaded, the
	 * resulting exception also yields "mcatdefault" without storing anything.
	 */
	public static String getCatImg(long pId_cat) {
		try {
			String ret = TDenikDB.categs.get(pId_cat);
			if (ret == null) {
				TDenikDB.categs.put(pId_cat, "mcatdefault");
				ret = "mcatdefault";
			}
			return ret;
		} catch (Exception e) {
			return "mcatdefault";
		}
	}

	/**
	 * Simple class that builds and interfaces with the database
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private SQLiteDatabase myDataBase; 

		private final Activity myContext;

		/**
		 * Constructor
		 * @param context to use to open or create the database
		 */
		DatabaseHelper(Activity context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.myContext = context;
		}

		@Override
		public synchronized void close() {

			if (myDataBase != null)
				myDataBase.close();
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			 // Passing the current version as oldVersion skips both migration branches, since
			 // neither threshold is above it, so only the create statements run.
			 checkDB(db, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old-cache cleanup runs on every upgrade call, even when the version comparison
			// skips checkDB.
			if (oldVersion < newVersion) {
				checkDB(db, oldVersion);
			}
			
	    	TDHelper.removeOldCache();
		}
		
		private void executeUpdate(SQLiteDatabase db, String sql) {
			executeUpdate(db, sql, false);
		}

		/**
		 * Failures are only logged, plus a toast unless silent, so a failed schema step never
		 * stops the steps after it.
		 */
		private void executeUpdate(SQLiteDatabase db, String sql, boolean silent) {
			try {
				db.execSQL(sql);
			} catch (Exception e1) {
				Logger.error("Unable to run query " + sql, e1);
				if (!silent) {
					try {
						Toast.makeText(this.myContext, "Nastala chyba při aktualizaci DB...", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
				}
			}				
		}
		
		/**
		 * Reports true both for zero rows and for any query failure, such as a missing table.
		 */
		private boolean emptyTable(SQLiteDatabase db, String tableName) {
			try {
				Cursor c = db.rawQuery("select count(*) from " + tableName, null);
				if (c.moveToNext()) {
					return c.getInt(0) < 1;
				}
			} catch (Exception e) {
			}
			
			return true;
		}
		
		/**
		 * Safe to run repeatedly, because every create uses "if not exists". Migration steps are
		 * gated on the version the database is coming from.
		 */
		private void checkDB(SQLiteDatabase db, int oldVersion) {
			// drop current DB

			if (oldVersion < 141013) {
				// store visited
				try {
					// Saves found items as {"visited":[[_id, typ], ...]} in preferences before the
					// tables are dropped. If Vizitky is missing, the failure is logged and the
					// drops still run.
					Cursor c = db.rawQuery("select _id, typ from Vizitky where found = 1", null);
					JSONObject js = new JSONObject();
					JSONArray vizitky = new JSONArray();
					try {
						while (c.moveToNext()) {
							JSONArray vizitka = new JSONArray();
							vizitka.put(c.getLong(0));
							vizitka.put(c.getLong(1));
							vizitky.put(vizitka);
						}
					} finally {
						c.close();
					}
					
					js.put("visited", vizitky);
					
					SharedPreferences shPref = this.myContext.getSharedPreferences(
							TDSettings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shPref.edit();
					editor.putString(TDSettings.STORED_FOUND_JSON, js.toString());
					editor.commit();
				} catch (Exception e) {
					Log.i("TDenikDB", "Unable to store old found", e);
				}
				
				// Run silently so that a table missing on an old schema raises no toast.
				executeUpdate(db, "drop TABLE if exists Category" , true);
				executeUpdate(db, "drop TABLE if exists Prodejny" , true);
				executeUpdate(db, "drop TABLE if exists Region" , true);
				executeUpdate(db, "drop TABLE if exists Typ" , true);
				executeUpdate(db, "drop TABLE if exists Okres" , true);
				executeUpdate(db, "drop TABLE if exists Stat" , true);
				executeUpdate(db, "drop TABLE if exists Obrazky" , true);
				executeUpdate(db, "drop TABLE if exists Vizitky" , true);
				executeUpdate(db, "drop TABLE if exists VizitkyProd" , true);
				executeUpdate(db, "drop TABLE if exists Foto" , true);
			}
			
			Log.i("TDenikDB", "Updating DB");

			// create all possibly missing DB structures
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Oblasti ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null default 'H',"
					+ "  name varchar not null"
					+ ", isturisticke integer not null default 1)");
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Category ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null default 'H'," // code of category
					+ "  name varchar not null" // name
					+ ", oblast integer not null"
					+ ")");
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Prodejny ("
					+ "  _id INTEGER PRIMARY KEY ASC"
					+ ", name varchar not null"
					+ ", gps_x integer" 
					+ ", gps_y integer" 
					+ ", web varchar"
					+ ", tel varchar"
					+ ")");
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Region ("
					+ "  _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null default ''"
					+ ", name varchar not null"
					+ ")");
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Typ ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null,"
					+ "  name varchar not null"
					+ ", istvwc integer not null default 1)");
			
			executeUpdate(db, ""
					+ "CREATE TABLE if not exists Okres ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null,"
					+ "  name varchar not null)");
			executeUpdate(db, 
					  "CREATE TABLE if not exists Stat ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", shortcut varchar not null,"
					+ "  name varchar not null)");
			executeUpdate(db, 
					  "CREATE TABLE if not exists Obrazky ("
					+ "    _id INTEGER PRIMARY KEY ASC"
					+ ", filename varchar not null"
					+ ", vizitka INTEGER not null"
					+ ", poradi INTEGER not null default 1"
					+ ") ");
			// Indexes the image owner column, which fetchObrazky filters on.
			executeUpdate(db, "CREATE INDEX if not exists obrazkyidx ON Obrazky (vizitka);", true);
			executeUpdate(db, 
					  "CREATE TABLE if not exists Vizitky ( _id INTEGER PRIMARY KEY ASC,"
					+ " id INTEGER not null, "
					+ "oblast INTEGER not null, "
					+ "typ INTEGER not null, "
					+ "stat INTEGER not null, "
					+ "okres INTEGER not null, "
					+ "name varchar not null, "
					+ "gps_x integer, "
					+ "gps_y integer, "
					+ "zruseno integer not null, "
					+ "zobrazit integer not null, "
					+ "opisstit integer not null, "
					+ "opisstit_gps_x integer, "
					+ "opisstit_gps_y integer, "
					+ "opisstit_desc varchar, "
					+ "web varchar, "
					+ "odkaz varchar, "
					+ "tel varchar, "
					+ "description varchar, "
					+ "category integer not null, "
					+ "region integer not null, "
					+ "found integer not null default 0)");
			executeUpdate(db, 
					  "CREATE TABLE if not exists VizitkyProd (vizitka INTEGER not null "
					+ ", prodejna INTEGER not null "
					+ ")");
			Log.i("TDenikDB", "Updated");

			// Removes LAST_UPDATE and every mapping's URL key from the preferences, after the
			// tables above already exist.
			if (oldVersion < 160930) {
				// reset stored update markers
				SharedPreferences shPref = this.myContext.getSharedPreferences(
						TDSettings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shPref.edit();
				editor.remove(TDSettings.LAST_UPDATE);
				for (Mapping m : Mapping.mappings) {
					editor.remove(m.getUrlKey());
				}
				editor.commit();
			}
		}
		

		
	}

	public List<SpinnerObject> getTypes() {
		return getSpinnerList("select _id, shortcut || ' - ' || name from Typ order by _id asc");
	}


	public List<SpinnerObject> getOblasti() {
		return getSpinnerList("select _id, shortcut || ' - ' || name from Oblasti order by _id asc");
	}
	
	public List<SpinnerObject> getCategories() {
		return getSpinnerList("select _id, shortcut || ' - ' || name from Category order by shortcut asc");
	}

	public List<SpinnerObject> getRegions() {
		return getSpinnerList("select _id, name from Region order by name asc");
	}
	
	public List<SpinnerObject> getOkresy() {
		return getSpinnerList("select _id, shortcut || ' - ' || name from Okres order by shortcut asc");
	}

	public List<SpinnerObject> getStates() {
		return getSpinnerList("select _id, shortcut || ' - ' || name from Stat order by shortcut asc");
	}
	
	/**
	 * Column 0 must be the id and column 1 the label. A query with no rows gives an empty list,
	 * and the cursor is closed even if reading fails.
	 */
	private List<SpinnerObject> getSpinnerList(String query) {
		List<SpinnerObject> types = new ArrayList<SpinnerObject>();
		Cursor c = mDb.rawQuery(query, null);
		try {
			if (c.moveToFirst()) {
				do {
					types.add(new SpinnerObject(c.getLong(0), c.getString(1)));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}		
		
		return types;
	}

	
	/**
	 * Pairs an id with a display label; toString returns the label, which is what list adapters
	 * show by default.
	 */
	public static class SpinnerObject {
		private long id;
		private String text;

		public SpinnerObject(long pId, String pText) {
			this.id = pId;
			this.text = pText;
		}

		public long getId() {
			return id;
		}
		public String getValue() {
			return text;
		}
		
		@Override
		public String toString() {
			return text;
		}

		@Override
		public boolean equals(Object o) {
			// Equality depends on the id alone, so two entries with different labels but the same
			// id are equal.
			return o instanceof SpinnerObject && ((SpinnerObject) o).id == id;
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit id the same way Long.hashCode does, so equal ids always give equal
			// hashes.
			return (int) (id ^ (id >>> 32));
		}
	}
}
