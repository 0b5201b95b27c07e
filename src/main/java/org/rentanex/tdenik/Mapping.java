/*
 * Describes how each downloaded JSON record type maps to a local database table. Each Mapping
 * holds a record key, a URL key, a table name and an ordered list of field bindings.
 * MappingFields.set reads one JSON value and binds it to an insert helper column according to a
 * one-letter type code. The static list holds every mapping known to the app.
 */
package org.rentanex.tdenik;

import android.database.DatabaseUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.util.ArrayList;
import java.util.List;

/** Information about URL to table mapping */
public class Mapping {
	private String key;
	private String urlkey;
	private String table;
	/**
	 * Field bindings are kept in the order they are added through the fluent add calls.
	 */
	private List<MappingFields> fields = new ArrayList();
	/**
	 * Filled once in the static block below and treated as the fixed set of synced tables.
	 */
	public static final List<Mapping> mappings;
	static {
		mappings = new ArrayList();
		mappings.add(new Mapping("kategorie", "Category")
		  .add("_id", "id", 'l').add("shortcut", "zkratka", 's')
		  .add("oblast", "id_oblast_zajmu", 'l')
		  .add("name", "nazev", 's'));
		mappings.add(new Mapping("oblasti", "Oblasti")
			.add("_id", "id", 'l').add("shortcut", "zkratka", 's')
			  .add("isturisticke", "is_turisticke", 'l')
			  .add("name", "nazev", 's'));
		mappings.add(new Mapping("typy", "Typ")
			  .add("_id", "id", 'l').add("shortcut", "zkratka", 's')
			  .add("name", "nazev", 's')
			  .add("istvwc", "is_tv_wc", 'l'));
		mappings.add(new Mapping("staty", "Stat")
			  .add("_id", "id", 'l').add("shortcut", "zkratka", 's')
			  .add("name", "nazev", 's'));
		mappings.add(new Mapping("okresy", "Okres")
			  .add("_id", "id", 'l').add("shortcut", "zkratka", 's')
			  .add("name", "nazev", 's'));
		mappings.add(new Mapping("prodejci", "Prodejny")
			  .add("_id", "id", 'l')
			  .add("name", "nazev", 's')
			  .add("gps_x", "gps_lat", 'g')
			  .add("gps_y", "gps_lon", 'g')
			  .add("web", "url", 's')
			  .add("tel", "telefon", 's'));			
		mappings.add(new Mapping("regiony", "Region")
			  .add("_id", "id", 'l').add("shortcut", "zkratka", 's')
			  .add("name", "nazev", 's'));
		// Only this mapping uses a URL key that differs from its record key; the local id column
		// is filled from the JSON "unique" value, and "id" is stored separately.
		mappings.add(new Mapping("vizitky", "vizitkyTypy", "Vizitky")
			  .add("_id", "unique", 'l')
			  .add("id", "id", 'l')
			  .add("name", "nazev", 's')
			  .add("gps_x", "gps_lat", 'g')
			  .add("gps_y", "gps_lon", 'g')
			  .add("web", "url", 's')
			  .add("tel", "telefon", 's')
			  .add("description", "popis", 's')
			  .add("odkaz", "odkaz", 's')
			  .add("category", "id_kategorie", 'l')
			  .add("oblast", "id_oblast_zajmu", 'l')
			  .add("region", "id_region", 'l')
			  .add("okres", "id_okres", 'l')
			  .add("typ", "id_typ", 'l')
			  .add("stat", "id_stat", 'l')
			  .add("zruseno", "zruseno", 'l')
			  .add("zobrazit", "zobrazit", 'l')
			  .add("opisstit", "opisovy_stitek", 'l')
			  .add("opisstit_gps_x", "opisovy_stitek_lat", 'g')
			  .add("opisstit_gps_y", "opisovy_stitek_lon", 'g')
			  .add("opisstit_desc", "opisovy_stitek_popis", 's'));
		mappings.add(new Mapping("vizitky_prodejci", "VizitkyProd")
			  .add("vizitka", "id_vizitka_unique", 'l')
			  .add("prodejna", "id_prodejce", 'l'));
		mappings.add(new Mapping("obrazky", "Obrazky")
			  .add("filename", "filename", 's')
			  .add("vizitka", "id_vizitka_unique", 'l')
			  .add("poradi", "poradi", 'l'));

		
	}
	
	public Mapping(String key, String urlkey, String table) {
		this.key = key;
		this.urlkey = urlkey;
		this.table = table;
	}
 
	public Mapping(String key, String table) {
		this(key, key, table);
	}
	public String getKey() {
		return key;
	}
	public String getUrlKey() {
		return urlkey;
	}
	public String getTable() {
		return table;
	}
	public List<MappingFields> getFields() {
		return fields;
	}
	
	/**
	 * Returns this mapping so that calls can be chained while building the static list.
	 */
	public Mapping add(String field, String key, char tp) {
		fields.add(new Mapping.MappingFields(field, key, tp));
		return this;
	}
	
	
	
	/**
	 * Type codes are 's' for text, 'l' for long integers and 'g' for GPS degrees stored as
	 * arc-seconds; any other code throws when set is called.
	 */
	public static class MappingFields {
		private char type;
		private String key;
		private String field;
		/**
		 * The column index is looked up on the first call and reused after that, so each instance
		 * assumes the same insert helper every time.
		 */
		private Integer fieldid;
		
		public MappingFields(String field, String key, char tp) {
			this.key = key;
			this.field = field;
			this.type = tp;
		}
		public void set(DatabaseUtils.InsertHelper dbh, ObjectNode node) {
			if(fieldid == null) fieldid = dbh.getColumnIndex(field);
			// The cast assumes that the JSON value, if present, is a scalar and not an object or
			// an array.
			ValueNode n = (ValueNode) node.get(key);
			switch(type) {
			case 's':
				// A missing or null text value leaves the column unbound instead of writing zero.
				if(n == null || n.isMissingNode() || n.isNull())
					break;
				else
					dbh.bind(fieldid, n.asText());
				break;
			case 'l':
				if(n == null || n.isMissingNode() || n.isNull())
					dbh.bind(fieldid, 0);
				else dbh.bind(fieldid, n.asLong());
				break;
			// Degrees become whole arc-seconds; for example, 49.5 is stored as 178200, and an
			// absent value is stored as 0.
			case 'g':
				if(n == null || n.isMissingNode() || n.isNull()) {
					dbh.bind(fieldid, 0);
				}
				else {
					
					dbh.bind(fieldid, GeoTools.convert(n.asDouble()));
				}
				break;
			default:
				throw new IllegalArgumentException("Illegal type " + type);
			}
		}
	}
	
}
