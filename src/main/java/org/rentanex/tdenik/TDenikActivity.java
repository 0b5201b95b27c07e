/*
 * A base activity that lazily opens one TDenikDB per activity through getDB and closes it on
 * restartDB and onDestroy. It also gives every screen an RGBA_8888 dithered window, plus a custom
 * title bar on versions before Honeycomb.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class TDenikActivity extends Activity {
	private TDenikDB denikDB;

	/**
	 * Creation failures are logged and rethrown unchecked; after restartDB the next call opens a
	 * new instance.
	 */
	public TDenikDB getDB() {
		if (denikDB == null) {
			try {
				denikDB = new TDenikDB(this);
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		return denikDB;
	}

	public void restartDB() {
		if (denikDB != null) {
			denikDB.close();
			denikDB = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (denikDB != null) {
			denikDB.close();
			denikDB = null;
		}
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResId) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setContentView(layoutResId);
		} else {
			// Older versions use a custom title bar layout
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			super.setContentView(layoutResId);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.tdtitlebar);
		}
	}

}
