/*
 * Tests the data rules below the screens. It covers how TDenikDB.fetchAllItems combines filter
 * fields, map bounds, a reference position and a text query, and how Mapping fields turn JSON
 * values into table columns. It also checks the degree-and-second conversions and formats of
 * GeoTools, the item shortcut of TDHelper, and that TDHelper.unzip accepts zipped or plain input.
 */
package org.rentanex.tdenik;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class RulesTest extends AppTest {
	private static List<Long> ids(Cursor c) {
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext()) {
			// Reads _id from each remaining row in cursor order, so the list keeps the query's
			// sort.
			ids.add(c.getLong(c.getColumnIndex("_id")));
		}
		return ids;
	}

	@Test
	public void fetchAllItemsAppliesFilterBoundsAndSort() throws Exception {
		TDenikDB db = importCatalogue().getDB();
		// With 102 and 107 found, the found filter has both found and unfound items to split.
		db.setFound(102, true);
		db.setFound(107, true);
		TDFilter.Filter f = new TDFilter.Filter();
		f.c_sort = 1;
		f.c_typ = 2;
		// Type 2 under sort position 1 keeps 107 and 111, in that order.
		assertEquals(Arrays.asList(107L, 111L), ids(db.fetchAllItems(null, null, f)));
		f.c_typ = 0;
		f.c_region = 2;
		f.c_found = 2;
		// Only 110 survives, and it is not found, so c_found = 2 selects unfound items.
		assertEquals(Arrays.asList(110L), ids(db.fetchAllItems(null, null, f)));
		f.c_region = 0;
		f.c_okres = 2;
		f.c_stat = 1;
		f.c_category = 2;
		f.c_found = 0;
		assertEquals(Arrays.asList(109L), ids(db.fetchAllItems(null, null, f)));
		f = new TDFilter.Filter();
		f.c_oblast = 2;
		assertEquals(Arrays.asList(108L), ids(db.fetchAllItems(null, null, f)));
		f.c_oblast = 0;
		f.c_found = 1;
		f.c_sort = 2;
		// c_found = 1 keeps just the two found items, and sort 2 orders 107 before 102.
		assertEquals(Arrays.asList(107L, 102L), ids(db.fetchAllItems(null, null, f)));

		f = new TDFilter.Filter();
		LatLngBounds box = new LatLngBounds(new LatLng(49.53, 15.24), new LatLng(49.49, 15.19));
		assertEquals(Arrays.asList(101L, 102L), ids(db.fetchAllItems(null, null, f, box)));
		// Positions are passed in whole seconds from GeoTools.convert. The nearest items to 49.45,
		// 15.05 are 107, then 104.
		List<Long> near = ids(db.fetchAllItems(GeoTools.convert(49.45), GeoTools.convert(15.05), f));
		assertEquals(Arrays.asList(107L, 104L), near.subList(0, 2));
		// Negative coordinates work as well: from 49° S 15° W, item 112 is nearest. A null text
		// applies no text filter.
		List<Long> west = ids(db.fetchAllItems(GeoTools.convert(-49.0), GeoTools.convert(-15.0), (String) null));
		assertEquals(Long.valueOf(112), west.get(0));
		// The lower-case "na" still matches, so the text search ignores case here.
		assertEquals(Arrays.asList(102L), ids(db.fetchAllItems(null, null, "na Vrchu")));
		// An apostrophe in the query does not break the SQL; the search simply finds nothing.
		assertEquals(0, ids(db.fetchAllItems(null, null, "it's")).size());
	}

	@Test
	public void mappingFieldTypes() throws Exception {
		// A null path opens an in-memory database, apart from the app's own data.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table t (s varchar default 'd', l integer, g integer)");
		// The type letters as the results show: 's' stores text, 'l' stores a whole number, 'g'
		// stores degrees as whole seconds.
		Mapping m = new Mapping("k", "t").add("s", "s", 's').add("l", "l", 'l').add("g", "g", 'g');
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "t");
		ObjectMapper json = new ObjectMapper();
		// Row 1 sets all three fields. Row 2 has a null s and a small negative g. Row 3 lacks s
		// and has null l and g.
		for (String row : new String[] {"{\"s\":\"x\",\"l\":7,\"g\":50.5}", "{\"s\":null,\"g\":-0.00099}", "{\"l\":null,\"g\":null}"}) {
			ih.prepareForInsert();
			for (Mapping.MappingFields field : m.getFields()) {
				field.set(ih, (ObjectNode) json.readTree(row));
			}
			ih.execute();
		}
		Cursor c = db.rawQuery("select s || '/' || l || '/' || g from t order by rowid", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(c.getString(0));
		}
		// 50.5 × 3600 = 181800. -0.00099 × 3600 = -3.564 becomes -3, cut toward zero. A null or
		// absent string leaves the column default d, and a null or absent number is stored as 0.
		assertEquals(Arrays.asList("x/7/181800", "d/0/-3", "d/0/0"), rows);
		// An unknown type letter is rejected when set runs, not when the field is built.
		assertThrows(IllegalArgumentException.class, () -> new Mapping.MappingFields("s", "s", 'x').set(ih, json.createObjectNode()));
	}

	@Test
	public void geoToolsAndShortcut() {
		// 3725 s = 1° 2' 5'', each part padded to two digits.
		assertEquals("01°02'05''", GeoTools.format(3725));
		// 178200 s = 49.5° and 54720 s = 15.2°, shown as latitude - longitude.
		assertEquals("49°30'00'' - 15°12'00''", GeoTools.format(178200, 54720));
		assertEquals(50.5, GeoTools.convert(181800L), 0);
		assertEquals(Long.valueOf(181800), GeoTools.convert(50.5));
		assertNull(GeoTools.convert((Long) null));
		assertNull(GeoTools.convert((Double) null));
		// Both values are seconds: -54000 s = -15°.
		LatLng p = GeoTools.latlng(181800, -54000);
		assertEquals(50.5, p.latitude, 0);
		assertEquals(-15, p.longitude, 0);
		// The code TUR and a null code add nothing before the number; any other code, here C, is
		// put in front of it.
		assertEquals("TV-12", TDHelper.shortcut("TV", "TUR", 12));
		assertEquals("TV-12", TDHelper.shortcut("TV", null, 12));
		assertEquals("TV-C12", TDHelper.shortcut("TV", "C", 12));
	}

	@Test
	public void unzipTakesZippedOrPlainInput() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("a.json"));
			zip.write("{\"a\":1}".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("b.json"));
			zip.write("{\"b\":2}".getBytes("UTF-8"));
		}
		// Both inputs must give the same text. For the zip, only the first entry is written out.
		for (byte[] in : new byte[][] {zipped.toByteArray(), "{\"a\":1}".getBytes("UTF-8")}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TDHelper.unzip(new BufferedInputStream(new ByteArrayInputStream(in)), out);
			assertEquals("{\"a\":1}", out.toString("UTF-8"));
		}
	}
}
