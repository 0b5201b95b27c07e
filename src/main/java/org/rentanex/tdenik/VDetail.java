/*
 * Shows the detail screen for one item, whose row id comes from saved state or the launching
 * intent. It fills text views and a shop list from database cursors, then loads preview images one
 * at a time through a chain of background tasks that prefer a file cache in external app storage.
 * Tapping the mark toggles a found flag in the local database. On pause, if that flag differs from
 * the loaded value and autosync is enabled, a background task sends the new state to the server
 * with stored credentials and shows any returned message. Menu actions pass the item's coordinates
 * to a geo intent, a nearby search or a map.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class VDetail extends TDenikActivity{

	public static final String KEY_ROWID = "VDETAIL_ID";
	/**
	 * Views filled from the item cursor; position i pairs with fldsCName[i], so both arrays must
	 * keep the same length and order.
	 */
	private static final int flds[] =  {
		R.id.VDetailTitle,
		R.id.VDetailTyp,
		R.id.VDetailOblast,
		R.id.VDetailStat,
		R.id.VDetailOkres,
		R.id.VDetailCategory,
		R.id.VDetailDesc,
		R.id.VDetailRegion,
		R.id.VDetailTel,
		R.id.VDetailWeb
	};

	// column names matching the views in flds
	private static final String fldsCName[] = {
		"name",
		"typ",
		"oblast",
		"stat",
		"okres",
		"category",
		"description",
		"region",
		"tel",
		"web",
	};

	private Long mRowId;
	/**
	 * The found value as loaded from the database, kept so onPause can tell whether the user
	 * changed it.
	 */
	private boolean foundOrig;
	boolean found = false;
	/**
	 * Raw values of the gps_x and gps_y columns, passed unchanged to GeoTools and to other
	 * activities.
	 */
	long gpsx, gpsy;
	String title ="";
	/**
	 * Static, so the cache-unavailable toast appears at most once per process, across all
	 * instances of this screen.
	 */
	private static boolean userWarned=false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.detail);
	    TDHelper.allowHomeButton(this);

	    // A row id in saved state is preferred; otherwise the intent extra is used, and with no
	    // extras at all mRowId stays null.
	    mRowId = (savedInstanceState == null) ? null :
	    	(Long) savedInstanceState.getSerializable(KEY_ROWID);
		if(mRowId == null) {
			 Bundle extras = getIntent().getExtras();
			 mRowId = extras != null ? extras.getLong(KEY_ROWID) : null;
		}
		
		populateFields();

		// File names are copied into a list and the cursor is closed before any task starts, so
		// the tasks only ever see the list.
		Cursor obrazky=getDB().fetchObrazky(mRowId);
		List<String> names = new ArrayList<String>();
		int column = obrazky.getColumnIndexOrThrow("filename");
		while(obrazky.moveToNext()) {
			names.add(obrazky.getString(column));
		}
		obrazky.close();
		// Only one task is started here; each finished task starts the next one.
		new DownloadImgsTask(names).execute();
	}

	@Override
	protected void onPause() {
		// Syncs only when the flag differs from the loaded value, so toggling twice sends nothing,
		// and only when the autosync preference (default false) is set.
		if(foundOrig!=found
				&& getSharedPreferences(TDSettings.SHARED_PREFERENCES, Activity.MODE_PRIVATE).getBoolean(TDSettings.AUTOSYNC, false)) {
			new Updater(mRowId,found).execute();
		}
		super.onPause();
	}

	/**
	 * Each instance loads just the first name in the shared list; onPostExecute removes that name
	 * and starts a new task on the same list, so images arrive in sequence and are appended in
	 * list order.
	 */
	private  class DownloadImgsTask extends AsyncTask<Long, Integer, Drawable> {

		List<String> imgs;
		public DownloadImgsTask(List<String> imgs) {
			this.imgs=imgs;
		}

		@Override
		protected void onPostExecute(Drawable drw) {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			if(drw != null) {
				try {
					LinearLayout pics=(LinearLayout)findViewById(R.id.images);
					ImageView img = new ImageView(VDetail.this);
					int displayWidth = dm.widthPixels;
					// Scales the image to the full display width while keeping its aspect ratio,
					// e.g. a 1080 px display and a 400x300 image give 1080*300/400 = 810 px
					// height.
					int height = displayWidth * drw.getIntrinsicHeight() / drw.getIntrinsicWidth();
					img.setImageDrawable(drw);
					img.setLayoutParams (new LinearLayout.LayoutParams(displayWidth, height,1));

				    pics.addView(img);
				} catch(Exception e) {
					Log.e("VDetail","Unable to format image", e);
				}
			}
			// The name is removed even when drw is null, so a failed image is skipped rather than
			// retried.
			if(!imgs.isEmpty()) {
				imgs.remove(0);
				if(!imgs.isEmpty()) {
					new DownloadImgsTask(imgs).execute();
				}
			}
		}
		
		@Override
		protected Drawable doInBackground(Long... ids) {
			if(imgs.isEmpty()) return null;
			// A cached file, if present, avoids the network entirely.
			Drawable img = loadFromSD();
			if(img!=null) { return img; }

			try {
				File file = cachedFile();
				String url = String.format("http://static.turisticky-denik.cz/images/vizitky/preview/%1$s", imgs.get(0));
				// Without a cache directory the bytes are decoded in memory and not stored;
				// otherwise they are written to the cache file and read back from it.
				if(file==null) {
					byte[] data = TDHelper.download(url);
		            return new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
				} else {
					TDHelper.downloadFromUrl(url,file);
					return loadFromSD();
				}
			} catch (Exception e) {
				Logger.error("Unable to load",e);
				return null;
			}
		}

        @Override
        protected void onProgressUpdate(Integer... resId) {
            // Only cachedFile publishes progress, always with a string resource id.
            Toast.makeText(VDetail.this, resId[0], Toast.LENGTH_LONG).show();
			Logger.log("Cache not available progress");
        }

		/**
		 * Returns the path under the obrazky subdirectory named after the current first list
		 * entry, whether or not that file exists yet; returns null when external storage is
		 * unavailable or the subdirectory cannot be created. The .nomedia marker keeps media
		 * scanners from indexing the cached images.
		 */
		private File cachedFile() {
			File dir = getExternalFilesDir(null);
			if(dir!=null) {
				dir.mkdirs();
			}
			if(dir!=null && dir.exists()) {
				try {
					File nomedia = new File(dir, ".nomedia");
					if(!nomedia.exists()) {
						nomedia.createNewFile();
					}
				}catch(Exception ex) {
					Log.e("VDetail","Unable to set nomedia flag",ex);
				}
				dir=new File(dir,"obrazky");
				dir.mkdirs();
				if(dir.exists()) {
					dir=new File(dir, imgs.get(0));
					return dir;
				}
			} else {
				if(!userWarned) {
					userWarned=true;
		            publishProgress(R.string.errCacheNotAvailable);
					Logger.log("Cache not available");
				}
			}
			return null;
		}

		/**
		 * Returns null when there is no cache directory, when the file is absent, or when loading
		 * throws.
		 */
		private Drawable loadFromSD() {
			try {
				File file = cachedFile();
				if(file == null) { return null; }
				if(file.exists()) {
					return Drawable.createFromPath(file.getAbsolutePath());
				}
			} catch(Exception e) {
				Logger.error("Unable to load from SD", e);
				return null;
			}
			return null;
		}
	}

    /**
     * Reports the found state of one item to the server; doInBackground returns null on success or
     * a message to show.
     */
    private class Updater extends AsyncTask<Void,String,String> {

        long id;boolean found;

        public Updater(long id, boolean found) {
            this.id = id;
            this.found = found;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(String... values) {}

        @Override
        protected void onPostExecute(String msg) {
            // No dialog is shown while the activity is finishing, which is common because this
            // task is started from onPause.
            if(msg != null && !isFinishing()) {
                new AlertDialog.Builder(VDetail.this)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok,null)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                SharedPreferences prefs =
                        getSharedPreferences(TDSettings.SHARED_PREFERENCES, Activity.MODE_PRIVATE);
                final String username=prefs.getString("web_username","");
                final String password=prefs.getString("web_password","");

                // The username is URL-encoded, the password is sent as its TDSettings.md5 hash,
                // and the flag chooses which parameter name carries the item id.
                JSONObject json = TDHelper.downloadJSON(TDSettings.URL+"&data"+
                        "&user="+URLEncoder.encode(username, "UTF-8")+
                        "&pass="+TDSettings.md5(password)+
                        "&data&set&"+(found?"navstiveno":"nenavstiveno")+"="+id);
                JSONObject user=json.optJSONObject("user");
                String login=user.optString("login");
                // Any login value other than OK (ignoring case) is reported as a login failure.
                if(!"OK".equalsIgnoreCase(login)) {
                    return getString(R.string.login_failed);
                }
                return null;
            } catch(Exception e) {
                Logger.error(e.getMessage(), e);
                // The exception message becomes the dialog text.
                return e.getMessage();
            }
        }
    }

	private void populateFields() {
		// Nothing is filled in when there is no row id or the cursor has no row.
		if (mRowId != null) {
			Cursor detail = getDB().fetchItem(mRowId);
			try {
				if(detail.moveToFirst()) {
			    	 title = detail.getString(detail.getColumnIndexOrThrow("name"));
					 tv(R.id.VDetailId).setText(TDHelper.shortcut(
					            detail.getString(detail.getColumnIndexOrThrow("styp")),
					            detail.getString(detail.getColumnIndexOrThrow("soblast")),
					            detail.getLong(detail.getColumnIndexOrThrow("id"))
					 ));

					 for(int i=0;i<flds.length;i++) {
						 String txt=detail.getString(detail.getColumnIndexOrThrow(fldsCName[i]));
						 // Empty columns are hidden with INVISIBLE, which keeps their space in the
						 // layout.
						 if(txt==null || txt.length()==0) {
							 tv(flds[i]).setVisibility(View.INVISIBLE);
						 } else {
							 tv(flds[i]).setText(txt);
						 }
					 }
					 gpsx=detail.getLong(detail.getColumnIndexOrThrow("gps_x"));
					 gpsy=detail.getLong(detail.getColumnIndexOrThrow("gps_y"));
					 tv(R.id.VDetailGPS).setText(GeoTools.format(gpsx, gpsy));
					 // Any positive value in the found column counts as found.
					 found = detail.getInt(detail.getColumnIndexOrThrow("found"))>0;
					 foundOrig=found;
			    	 ImageView mimg = (ImageView)findViewById(R.id.VMarkImage);
			    	 mimg.setImageResource(found?R.drawable.mark1:R.drawable.mark0);
			    	 
			    	 // Inflates one shopline view per shop row; an empty web or tel entry is
			    	 // hidden with GONE, which removes its space.
			    	 Cursor shops=getDB().fetchItemShops(mRowId);
			    	 try {
					     LinearLayout shlist = (LinearLayout) findViewById(R.id.ShopList);
					     LayoutInflater inflater = getLayoutInflater();
					     if(shops.moveToFirst()) {
						     do {
								 View sh = inflater.inflate(R.layout.shopline, null);
								 ((TextView)sh.findViewById(R.id.ShopName)).setText(shops.getString(shops.getColumnIndex("name")));
								 String txt=shops.getString(shops.getColumnIndex("web"));
								 if(txt==null || txt.length()==0) {
									 ((TextView)sh.findViewById(R.id.ShopWeb)).setVisibility(View.GONE);
								 } else {
									 ((TextView) sh.findViewById(R.id.ShopWeb)).setText(txt);
								 }
								 txt=shops.getString(shops.getColumnIndex("tel"));
								 if(txt==null || txt.length()==0) {
									 ((TextView)sh.findViewById(R.id.ShopTel)).setVisibility(View.GONE);
								 } else {
									 ((TextView) sh.findViewById(R.id.ShopTel)).setText(txt);
								 }
							     shlist.addView(sh);
							 } while(shops.moveToNext());
					     }
			    	 } finally {
			    		 shops.close();
			    	 }
				}
			}finally {
				detail.close();
			}
		}
	}

	private TextView tv(int id) {
		return (TextView)findViewById(id);
	}



	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menudetail, menu);
	    return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Errors from any menu action are logged rather than propagated.
		try {
			switch (item.getItemId()) {
			case R.id.menu_navigage:
				// The converted coordinates are used both as the map position and as a query
				// labelled with the encoded title.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("geo:" + GeoTools.convert(gpsx) + "," + GeoTools.convert(gpsy)
								+ "?q=" + GeoTools.convert(gpsx) + ","
								+ GeoTools.convert(gpsy) + "(" + Uri.encode(title) + ")")));
				break;
			case R.id.menu_near:
				Intent near = new Intent(this, TuristickyDenik.class);
				near.setAction("SEARCH_NEAR");
				near.putExtra(TDMap.KEY_X, gpsx);
				near.putExtra(TDMap.KEY_Y, gpsy);
				startActivity(near);
				break;
			case R.id.menu_map:
				try {
					Intent intent = new Intent(this, TDMap.class);
					intent.putExtra(TDMap.KEY_X, gpsx);
					intent.putExtra(TDMap.KEY_Y, gpsy);
					intent.putExtra(TDMap.ITEM_ID, mRowId);
					startActivity(intent);
				} catch (NoClassDefFoundError e) {
					Toast.makeText(this, R.string.gmapnotfound, Toast.LENGTH_LONG).show();
				}
				break;
			case android.R.id.home:
				Log.i("TD","finishing...");
				finish();
				break;
			}
		} catch (Exception e) {
			Logger.error("Error on menu action", e);
		}
	    // Falls through to the superclass even for items handled above.
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * The new state goes to the local database at once; the server update waits for onPause.
	 */
	public void onClickMark(View v) {
		found=!found;
		getDB().setFound(mRowId,found);
   	 	ImageView mimg = (ImageView)findViewById(R.id.VMarkImage);
   	 	mimg.setImageResource(found?R.drawable.mark1:R.drawable.mark0);
	}

	public void onClickWeb(View v) {
		String url = ((TextView)v).getText().toString();
		if (url!=null && url.length()>0) {
			if(!url.startsWith("http")) url = "http://"+url;
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
		}
	}

	public void onClickTel(View v) {
		String num = ((TextView)v).getText().toString();
		if (num!=null && num.length()>0) {
			// Spaces are removed and the text is split on commas, and only the first number is
			// dialled, e.g. "123 456, 789" becomes "tel:123456".
			String[] numbers=num.replaceAll(" ","").split(",");
			Uri uri = Uri.parse("tel:"+numbers[0]);
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
		}
	}
}
