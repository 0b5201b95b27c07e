/*
 * Shows a list of diary items from the local database and opens an item's detail when it is
 * tapped. onCreate picks one of three modes from the launching intent: a search query, a point
 * handed over by the map, or the device location. onResume then either asks the user to update the
 * data or starts the list load. Every load runs TDListRefresh: its background step queries getDB()
 * with the reference point x/y, the query or the shared filter, and its UI step binds the cursor
 * through showItems. A location fix or a mode change starts another load, and the scroll position
 * is saved on pause and reapplied after each load.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TuristickyDenik extends TDenikActivity implements LocationListener {

    ListView list = null;

    LocationManager mlocManager;

    /**
     * Created once per process in the static block and passed to the database fetch whenever no
     * query is active.
     */
    public static final TDFilter.Filter filter;
    
    static {
            filter = new TDFilter.Filter();
    }

    /**
     * True until onCreate finds both a stored last-update time and a matching data version. While
     * true, onResume asks the user whether to update.
     */
    boolean needUpdate = true;
    
    /**
     * Supplies the row icons in showItems.
     */
    ImageLoader imgLoader = new ImageLoader(false, this);

    /**
     * Set only when the activity is started without a search or search-near action. The first
     * onResume clears it, so the location lookup runs once per instance.
     */
    private boolean needLocation = false;

    /**
     * Pixel offset of the first visible row's top edge, recorded by storePos. It is negative when
     * that row is partly scrolled off.
     */
    private int firstVisibleTop = 0;

    private int firstVisiblePosition = 0;
    
    /**
     * Non-null means search mode, and doInBackground then uses the query instead of the filter.
     */
    String query = null;

    /**
     * Reference point x and y hold values produced by GeoTools.convert, and null means no point.
     * doInBackground writes them on its worker thread, and UI-thread code writes them too.
     */
    Long x = null;
    
    Long y = null;

    /**
     * Static, so the choice of text search versus place search survives new instances in the same
     * process. True searches the query as text, and false geocodes it.
     */
    static boolean inText = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        SharedPreferences pref = getSharedPreferences(TDSettings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Worked example: a stored LAST_UPDATE of 0 (never updated) gives true, and a stored
        // version other than DATA_VER gives true. Only a nonzero time together with an equal
        // version gives false.
        needUpdate = !(0 != pref.getLong(TDSettings.LAST_UPDATE, 0) && TDSettings.DATA_VER == pref.getInt(TDSettings.DATA_VER_OPT, 0));
        
        list = (ListView) findViewById(R.id.MainList);

        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // For a cursor-backed list the id here is the row's _id column, and VDetail
                // receives it as the row key.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(TuristickyDenik.this, VDetail.class);
                    intent.putExtra(VDetail.KEY_ROWID, id);
                    startActivity(intent);
                }
            });

        }

        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            Logger.log("Query: " + query);
        } else {
            // For search near, a missing extra reads as 0 rather than null, so x and y are always
            // set in this branch.
            if ("SEARCH_NEAR".equals(intent.getAction())) {
                x = intent.getLongExtra(TDMap.KEY_X, 0);
                y = intent.getLongExtra(TDMap.KEY_Y, 0);
            } else {
                needLocation = true;
            }
        }
    }

    /**
     * Records the index of the first visible row and its top offset, so restorePos can return to
     * the same scroll spot even when the row is partly hidden.
     */
    private void storePos() {
        if (list != null){
            firstVisiblePosition = list.getFirstVisiblePosition();
            final View view = list.getChildAt(0);
            firstVisibleTop = (view != null) ? view.getTop() : 0;
        }
    }

    private void restorePos() {
        if (list != null) {
            list.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
        }
    }

    @Override
    protected void onPause() {
        storePos();
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter may not be set yet at this point. onPostExecute applies the same position
        // again once the list is filled.
        restorePos();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        storePos();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // "Yes" clears needUpdate and opens settings with DO_UPDATE. "No" leaves needUpdate true,
        // so every later resume asks again, and this load goes ahead with the old data.
        if (needUpdate) {
            new AlertDialog.Builder(TuristickyDenik.this).setMessage(R.string.needUpdate)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            needUpdate = false;
                            Intent i = new Intent(TuristickyDenik.this, TDSettings.class);
                            i.putExtra("DO_UPDATE", true);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (needLocation) {
                                needLocation = false;
                                reloadLocation();
                            } else {
                                refresh();
                            }
                        }
                    }).show();
        } else {
            if (needLocation) {
                needLocation = false;
                reloadLocation();
            } else {
                refresh();
            }
        }
    }

    /**
     * Flips the mode for all instances. The flip only changes the result while a query is set.
     */
    public void onClickChangeSearch(final View view) {
        inText = !inText;
        refresh();
    }
    
    protected void refresh() {
            // Each call starts a new task, so several loads can overlap, and the last one to
            // finish sets the adapter.
            new TDListRefresh().execute();
    }

    /**
     * A null location leaves x and y unchanged, so the previous point stays in use.
     */
    private void useLocation(final Location location) {
        if (location != null) {
            x = GeoTools.convert(location.getLatitude());
            y = GeoTools.convert(location.getLongitude());
        }
    }

   
    private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 123;

    /**
     * Without the permission this only asks for it and returns: no refresh and no location request
     * happen in this call, and a grant calls it again.
     */
    private void reloadLocation() {
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_ACCESS_FINE_LOCATION);
        }
        else {
            query = null;
            if (mlocManager == null) {

                mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            }

            // Uses the newer of the two last-known fixes. Worked example: GPS missing and network
            // at time 5000 gives 0 < 5000, so network wins. Network missing gives networkTime 0,
            // so GPS wins. Equal times also go to GPS.
            final Location gpsPos = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            final Location networkPos = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpsPos != null || networkPos != null) {
                final long gpsTime = gpsPos != null ? gpsPos.getTime() : 0;
                final long networkTime = networkPos != null ? networkPos.getTime() : 0;
                if (gpsTime < networkTime) {
                    useLocation(networkPos);
                } else {
                    useLocation(gpsPos);
                }
            }

            // Loads right away with the last-known point, before a fresh fix arrives.
            refresh();

            Toast.makeText(this, R.string.location, Toast.LENGTH_SHORT).show();

            // Subscribes to every enabled provider with no minimum time or distance.
            // onLocationChanged removes all subscriptions on the first fix from either provider.
            boolean subscribed = false;
            if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                subscribed = true;
            }
            if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                subscribed = true;
            }
            if (!subscribed) {
                Toast.makeText(this, R.string.err_position, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted location does what the call that asked for it could not.
        if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            reloadLocation();
        }
    }

    /**
     * Runs the database query off the UI thread. Status text reaches the InfoText view through
     * publishProgress, and onPostExecute binds the cursor on the UI thread.
     */
    private class TDListRefresh extends AsyncTask<Void, String, Cursor> {

        protected void onPostExecute(final Cursor result) {
            startManagingCursor(result);
            showItems(result);
            // Reapplies the scroll position saved by storePos, now that the new adapter is in
            // place.
            restorePos();
        }

        protected void onProgressUpdate(final String... values) {
            final TextView text = (TextView) findViewById(R.id.InfoText);
            // publishProgress(null) arrives here as a null array, which hides the info line.
            if (values == null || values.length == 0 || values[0] == null) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(values[0]);
            }
        }

        @Override
        protected Cursor doInBackground(final Void... params) {
            Cursor cursor = null;

            if (list != null) {
                if (query != null) {
                    // Text mode drops the reference point, so the query is not tied to a place and
                    // no distances are shown afterwards.
                    if (inText) {
                        x = null;
                        y = null;
                        publishProgress(getString(R.string.info_search_text, query));
                        cursor = getDB().fetchAllItems(x, y, query);
                    } else {
                        final Geocoder gc = new Geocoder(TuristickyDenik.this);
                        try {
                            // Only the first geocoder match is used. An empty result or any
                            // exception falls back to a text search that keeps the current x and
                            // y.
                            final List<Address> results = gc.getFromLocationName(query, 1);
                            if (results.isEmpty()) {
                                publishProgress(getString(R.string.info_search_notfound, query));
                                cursor = getDB().fetchAllItems(x, y, query);
                            } else {
                                final Address addr = results.get(0);
                                publishProgress(getString(R.string.info_search_near, query));
                                x = GeoTools.convert(addr.getLatitude());
                                y = GeoTools.convert(addr.getLongitude());
                                // The cast picks the filter overload. A found place becomes the
                                // new reference point, and no filter is applied.
                                cursor = getDB().fetchAllItems(x, y, (TDFilter.Filter) null);
                            }
                        } catch (Exception e) {
                            publishProgress(getString(R.string.info_search_error, query));
                            cursor = getDB().fetchAllItems(x, y, query);
                        }
                    }
                } else {
                    // Without a query the info line is hidden and the shared filter applies.
                    publishProgress(null);
                    cursor = getDB().fetchAllItems(x, y, TuristickyDenik.filter);
                }   
            }
            return cursor;
        }
    }

    /**
     * Maps _id, name, cat and gps_x to the four row views. The binder below overrides the id, icon
     * and distance views, and other views fall through to default text binding.
     */
    private void showItems(final Cursor cursor) {

        startManagingCursor(cursor);

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.line, cursor, new String[] {"_id", "name", "cat", "gps_x" }, new int[] {
                R.id.ItemId, R.id.ItemTitle, R.id.ItemCat, R.id.ItemDistance });

        // Converts the stored point back to degrees once for all rows, for use with
        // Location.distanceBetween.
        final Double dx = GeoTools.convert(x);
        final Double dy = GeoTools.convert(y);

        final float[] dist = new float[1];

        // Column indexes are looked up once and captured by the binder, rather than looked up
        // again for every row.
        final int cxi = cursor.getColumnIndex("gps_x");
        final int cyi = cursor.getColumnIndex("gps_y");
        final int foundi = cursor.getColumnIndex("found");
        final int vid = cursor.getColumnIndex("id");
        final int styp = cursor.getColumnIndex("styp");
        final int soblast = cursor.getColumnIndex("soblast");

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
                if (view.getId() == R.id.ItemId) {
                    ((TextView) view).setText(TDHelper.shortcut(cursor.getString(styp), cursor.getString(soblast), cursor.getLong(vid)));
                    return true;
                } else if (view instanceof ImageView) {
                    // The icon depends on the bound column's value and on whether the found column
                    // is above 0.
                    final long id = cursor.getLong(columnIndex);
                    final ImageView icon = (ImageView) view;
                    icon.setImageDrawable(imgLoader.getIcon(id, cursor.getInt(foundi) > 0));
                    return true;
                } else if (view.getId() == R.id.ItemDistance) {
                    if (x != null && y != null && dx != null && dy != 0) {
                        final double txd = GeoTools.convert(cursor.getLong(cxi));
                        final double tyd = GeoTools.convert(cursor.getLong(cyi));
                        Location.distanceBetween(dx, dy, txd, tyd, dist);
                        ((TextView) view).setText(((long) (dist[0] / 1000)) + "km");
                    }
                    return true;
                } else {
                    // False tells SimpleCursorAdapter to bind this view itself.
                    return false;
                }
            }
        });

        // The task can finish after the activity has started closing, and then the adapter is not
        // set.
        if (!isFinishing()) {
            try {
                list.setAdapter(adapter);
            } catch (final Exception e) {
                Log.e("Tdenik", "Unable to publicate items", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A fix that has not come yet is no longer waited for.
        if (mlocManager != null) {
            mlocManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Accepts a single fix: it unsubscribes first, stores the point, shows it, then reloads the
     * list.
     */
    public void onLocationChanged(Location location) {
        mlocManager.removeUpdates(this);
        useLocation(location);
        Toast.makeText(this, "Aktuální poloha " + GeoTools.format(x,y), Toast.LENGTH_LONG).show();
        refresh();
    }

    /**
     * The three empty provider callbacks are required by LocationListener and are not used here.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
           return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from a menu action is logged and swallowed, and the superclass result is
        // still returned.
        try {
            Intent intent;
            switch (item.getItemId()) {
            case R.id.menu_reload:
                // Cleared here as well because reloadLocation only clears the query when
                // permission is already granted. While a permission request is pending, the list
                // would otherwise stay in search mode.
                query = null;
                reloadLocation();
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            case R.id.menu_map:
                try {
                    intent = new Intent(this, TDMap.class);
                    // The map gets the current reference point only when one is known.
                    if (x != null) {
                        intent.putExtra(TDMap.KEY_X, x);
                        intent.putExtra(TDMap.KEY_Y, y);
                    }
                    startActivity(intent);
                } catch (final NoClassDefFoundError e) {
                    Toast.makeText(this, R.string.gmapnotfound, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_settings:
                intent = new Intent(this, TDSettings.class);
                startActivity(intent);
                break;
            case R.id.menu_filter:
                intent = new Intent(this, TDFilter.class);
                startActivity(intent);
                break;
            case R.id.menu_view:
                selectItem();
                break;
            }
        } catch (Exception e) {
            Logger.error("Error on menu action", e);
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Asks for an item type, an area and a number, then opens the matching item. The last chosen
     * type and area are kept in shared preferences under valueItemType and valueItemOblast.
     */
    private void selectItem() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.openItem);

        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.select_item, null);
        
        final SharedPreferences pref = getSharedPreferences(TDSettings.SHARED_PREFERENCES, Context.MODE_PRIVATE);

        ArrayAdapter<TDenikDB.SpinnerObject> adapter = new ArrayAdapter<TDenikDB.SpinnerObject>(this, android.R.layout.simple_spinner_item,  getDB().getTypes());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)layout.findViewById(R.id.ItemType)).setAdapter(adapter);
        
        try {
            final Long idValue = pref.getLong("valueItemType", -1);
            if (idValue >= 0) {
                // A probe object carrying only the stored id is passed to getPosition, which
                // searches by equals. Any failure is logged, and the spinner keeps its first
                // entry.
                final int position = adapter.getPosition(new TDenikDB.SpinnerObject(idValue, ""));
                ((Spinner)layout.findViewById(R.id.ItemType)).setSelection(position);
            }
        } catch (final Exception e) {
            Logger.error("unable to set spinner", e);
        }
        
        adapter = new ArrayAdapter<TDenikDB.SpinnerObject>(this, android.R.layout.simple_spinner_item,  getDB().getOblasti());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)layout.findViewById(R.id.ItemOblast)).setAdapter(adapter);
        
        try {
            final Long idValue = pref.getLong("valueItemOblast", -1);
            if (idValue >= 0) {
                final int position = adapter.getPosition(new TDenikDB.SpinnerObject(idValue, ""));
                ((Spinner)layout.findViewById(R.id.ItemOblast)).setSelection(position);
            }
        } catch (final Exception e) {
            Logger.error("unable to set spinner", e);
        }

        builder.setView(layout);
        
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // The spinner choices are saved before the number is parsed, so they are
                    // remembered even when the lookup fails.
                    final SharedPreferences.Editor edit = getSharedPreferences(TDSettings.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
                    final String value = ((EditText)layout.findViewById(R.id.ItemNumber)).getText().toString();
                    final Long idValue = ((TDenikDB.SpinnerObject)((Spinner)layout.findViewById(R.id.ItemType)).getSelectedItem()).getId();
                    edit.putLong("valueItemType", idValue);
                    final Long oblastValue = ((TDenikDB.SpinnerObject)((Spinner)layout.findViewById(R.id.ItemOblast)).getSelectedItem()).getId();
                    edit.putLong("valueItemOblast", oblastValue);
                    edit.commit();
                    // Empty or non-numeric text throws here and ends in the same not-found toast
                    // as a missing item.
                    final Long id = Long.parseLong(value);
                    final Cursor c = getDB().checkItem(id, idValue, oblastValue);
                    try {
                        if (c.moveToFirst()){
                            final Intent intent = new Intent(TuristickyDenik.this, VDetail.class);
                            // The first column of the first matching row is the row key that
                            // VDetail expects.
                            intent.putExtra(VDetail.KEY_ROWID, c.getLong(0));
                            startActivity(intent);
                        } else {
                            Toast.makeText(TuristickyDenik.this, R.string.err_not_foud, Toast.LENGTH_LONG).show();
                        }
                    } finally {
                        // Closed in finally, so the cursor is released even if starting the
                        // activity throws.
                        c.close();
                    }
                } catch (final Exception e){
                    Toast.makeText(TuristickyDenik.this, R.string.err_not_foud, Toast.LENGTH_LONG).show();
                }
            }
        });
        
        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        // Opens the keyboard with the dialog, so the number can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
