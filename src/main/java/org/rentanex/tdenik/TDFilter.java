/*
 * Shows a screen of spinners for editing the shared list filter held on TuristickyDenik. Spinners
 * are filled from the database and set to the stored filter values. The choices are written back
 * into the same filter object when the screen pauses or the home button is pressed. An id of 0 in
 * any long field means no restriction.
 */
package org.rentanex.tdenik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class TDFilter extends TDenikActivity {

	private Filter filter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		TDHelper.allowHomeButton(this);
		// This is the shared filter object itself, so writing to it changes the filter used
		// elsewhere without any result being passed back.
		filter = TuristickyDenik.filter;
		update();
	}
    
    private void update() {
		((Spinner)findViewById(R.id.c_sort)).setSelection(filter.c_sort);
		((Spinner)findViewById(R.id.c_found)).setSelection(filter.c_found);

		// Each list gets an "all" entry with id 0 prepended by loadSpinnerData.
		loadSpinnerData(R.id.c_typ, getDB().getTypes(), filter.c_typ);
		loadSpinnerData(R.id.c_category, getDB().getCategories(), filter.c_category);
		loadSpinnerData(R.id.c_okres, getDB().getOkresy(), filter.c_okres);
		loadSpinnerData(R.id.c_region, getDB().getRegions(), filter.c_region);
		loadSpinnerData(R.id.c_stat, getDB().getStates(), filter.c_stat);
		loadSpinnerData(R.id.c_oblast, getDB().getOblasti(), filter.c_oblast);
	}
    
	@Override
    protected void onResume() {
		super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving on pause covers leaving the screen by the back button, which does not go through
        // onOptionsItemSelected.
        store();
        super.onPause();
    }


	private void store() {
		filter.c_sort = ((Spinner)findViewById(R.id.c_sort)).getSelectedItemPosition();
		filter.c_found = ((Spinner)findViewById(R.id.c_found)).getSelectedItemPosition();
		filter.c_typ = value(R.id.c_typ);
		filter.c_category = value(R.id.c_category);
		filter.c_stat = value(R.id.c_stat);
		filter.c_okres = value(R.id.c_okres);
		filter.c_region = value(R.id.c_region);
		filter.c_oblast = value(R.id.c_oblast);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId;
		try {
			itemId = item.getItemId();
			switch (itemId) {
				case android.R.id.home:	// action bar clicked
					store();
					finish();
					break;
				default:
					break;		
			}
		} catch(Exception ex) { Logger.error("Error on menu action", ex); }
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Inserts the "all" entry at position 0 with id 0, so the default filter value selects it. If
     * several entries have the same id, the last match stays selected.
     */
    private void loadSpinnerData(int rid, List<TDenikDB.SpinnerObject> objects, long sel) {
        objects.add(0, new TDenikDB.SpinnerObject(0L, getString(R.string.all)));
        ArrayAdapter<TDenikDB.SpinnerObject> dataAdapter = new ArrayAdapter<TDenikDB.SpinnerObject>(this, android.R.layout.simple_spinner_item, objects);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(rid)).setAdapter(dataAdapter);
        for(int i=0; i<objects.size(); i++) {
        	if(objects.get(i).getId()==sel) {
        		((Spinner)findViewById(rid)).setSelection(i);
        	}
        }
    }
    
    /**
     * Reads the id of the selected entry, which is 0 when "all" is chosen.
     */
    private long value(int rid) {
    	return ((TDenikDB.SpinnerObject)((Spinner)findViewById(rid)).getSelectedItem()).getId();
    }

    /**
     * update() must run before finish(). finish() leads to onPause, and onPause stores the spinner
     * values back into the filter, so without the refresh the old choices would be written over
     * the zeros.
     */
    public void onClearBtn(View v) {
    	filter.c_sort = 0;
		filter.c_found = 0;
		filter.c_typ = 0;
		filter.c_category = 0;
		filter.c_stat = 0;
		filter.c_okres = 0;
		filter.c_region = 0;
		filter.c_oblast = 0;
		update();
		finish();
    }
    
	/**
	 * A value of 0 in any field means the default sort, the default found state, or no restriction
	 * for that id.
	 */
	public static class Filter {
    	public int c_sort = 0;
    	public int c_found = 0;
		public long c_typ = 0;
		public long c_category = 0;
		public long c_stat = 0;
		public long c_okres = 0;
		public long c_region = 0;
		public long c_oblast = 0;
    }

}
