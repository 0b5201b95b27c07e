/*
 * Builds category icons for list and map display, loading PNG files from the app's icon directory
 * and scaling them to the height of a bundled marker drawable. A closed variant is the plain icon
 * with a mark drawable layered over it. Drawables are cached per display type in a static map
 * shared by every loader of that type. Map marker descriptors are built from those drawables and
 * cached statically.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Loads images from cache
 *
 */
public class ImageLoader {
	private Activity act;
	private boolean mapType;
	Map<Long, Drawable> icons;
	/**
	 * This cache is keyed only by category key, not by display type, and is shared by every
	 * instance.
	 */
	static Map<Long, BitmapDescriptor> iconsBD = new HashMap<Long, BitmapDescriptor>();
	Drawable mark;
	
	/**
	 * Holds the marker height once it has been measured; zero means it is not yet known, and every
	 * loader then reuses the measured value.
	 */
	static int preferedSize = 0;
	
	/**
	 * Holds one drawable map per display type, so loaders created with the same flag reuse icons
	 * already built.
	 */
	static Map<Boolean, Map<Long, Drawable>> allicons = new HashMap<Boolean, Map<Long,Drawable>>();
	
	public ImageLoader(boolean mapType, Activity act) {
		this.mapType = mapType;
		this.act = act;
		icons = allicons.get(mapType);
		if(icons == null) {
			icons = new HashMap<Long, Drawable>();
			allicons.put(mapType, icons);
		}
	}
	
	/**
	 * Renders the drawable at its intrinsic size onto an ARGB bitmap, then wraps that bitmap as a
	 * map marker descriptor.
	 */
	private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
	    Canvas canvas = new Canvas(); 
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    canvas.setBitmap(bitmap);
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);
	    return BitmapDescriptorFactory.fromBitmap(bitmap);
	}	
			
    protected BitmapDescriptor getBitmapDescriptor(long cat, boolean closed) {
    	// A closed category is stored under the negated id, so for example category 7 closed uses
    	// key -7 and cannot overwrite the open icon.
    	long catKey = closed ? -cat : cat;
    	if(iconsBD.containsKey(catKey)) {
    		return iconsBD.get(catKey);
    	}
    	BitmapDescriptor result = getMarkerIconFromDrawable(getIcon(cat, closed));
    	iconsBD.put(catKey, result);
    	return result;
    }

	
	protected Drawable getIcon(long cat, boolean closed) {
		long catKey = closed ? -cat : cat;
		if(icons.containsKey(catKey))
			return icons.get(catKey);
		Logger.log("Initializing: " + catKey);
		Drawable res;
		// A closed icon is built on top of the open one, which getIcon fetches or caches first.
		// The mark drawable is loaded once per loader.
		if(closed) {
			Drawable ico = getIcon(cat, false);
			if(mark == null) {
				mark = act.getResources().getDrawable(
						mapType ? R.drawable.mcmark: R.drawable.cmark);
				Logger.log("mark - " + mark.getIntrinsicHeight()+"x"+ mark.getIntrinsicWidth());
			}
			if(ico == null) {
				Logger.log("Null drawable?!?");
				res = new LayerDrawable(
					new Drawable[] {
							act.getResources().getDrawable(mapType ?
									R.drawable.mcatdefault : R.drawable.catdefault), 
							mark});
			} else {
				res = new LayerDrawable(new Drawable[] {ico, mark});
			}
		} else {
			// getDrw never returns by exception; it falls back to the default category drawable.
			res = getDrw(cat);
		}
		icons.put(catKey, res);
		return res;
	}

	private Drawable getDrw(long cat) {
		try {
			Logger.log("Loading: " + cat);
			// Category 0 always uses the seller drawable and does not look up an image name.
			if(cat == 0) {
		    	return act.getResources().getDrawable(R.drawable.seller);
			}
			String name = TDenikDB.getCatImg(cat);
			// Map icons are stored under the same name with an "m" prefix.
			if(mapType) name = "m" + name;
			File f = cachedFile(name);
			if(f.exists()) {
				Drawable drw = Drawable.createFromPath(f.getAbsolutePath());
				if(drw != null) {
					// The marker height is read on first use so that every loaded bitmap is scaled
					// to a square of that size.
					if(preferedSize == 0) {
						preferedSize = act.getResources().getDrawable(R.drawable.mcmark).getIntrinsicHeight();
					}
					BitmapDrawable loaded = (BitmapDrawable) drw;
					Bitmap scaled = Bitmap.createScaledBitmap(loaded.getBitmap(), preferedSize, preferedSize, true);

					return new BitmapDrawable(act.getResources(), scaled);
				}
				Logger.log("Unable to load drawable " + f);
			}
		} catch (Exception ex) {
		}
		// This fallback is reached when the file is missing, cannot be decoded, or any step
		// throws.
		return act.getResources().getDrawable(mapType ? R.drawable.mcatdefault : R.drawable.catdefault);
	}
	
	public File cachedFile(String name) {
		return cachedFile(name, act);
	}

	/**
	 * Builds the path "ikony/<name>.png" under the application's data directory; it does not check
	 * whether the file exists.
	 */
	public static File cachedFile(String name, Context ctx) {
		File data = new File(ctx.getApplicationInfo().dataDir);
		File dir = new File(data, "ikony");
		return new File(dir, name + ".png");
	}
}
