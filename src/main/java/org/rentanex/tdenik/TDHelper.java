/*
 * Holds static helpers for downloading URL content into a file, a byte array, a string or a JSON
 * object, and for transparently extracting the first entry when the response is a zip archive. It
 * also enables the action bar home button through reflection, builds display shortcuts, and
 * deletes an old image cache from external storage. Every download path passes through the private
 * downloadFromUrl and then unzip.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TDHelper {

	/**
	 * The file stream is closed here even if the download fails; copyAndClose closes only the
	 * input side.
	 */
	public static void downloadFromUrl(String url, File f) throws MalformedURLException, IOException {
		OutputStream os = new FileOutputStream(f);
		try {
			downloadFromUrl(url, os);
		} finally {
			os.close();
		}
	}

	public static JSONObject downloadJSON(String url) throws MalformedURLException, IOException, JSONException {
		return new JSONObject(downloadString(url));
	}
	
	/**
	 * The downloaded bytes are decoded as UTF-8.
	 */
	public static String downloadString(String url) throws MalformedURLException, IOException, JSONException {
		byte[] buf = download(url);
		return new String(buf, "utf-8");
	}

	public static byte[] download(String url) throws MalformedURLException, IOException, JSONException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		downloadFromUrl(url, baos);
		return baos.toByteArray();
	}
		
	/**
	 * The temp file is created in the activity's cache directory and is only scheduled for
	 * deletion when the process exits.
	 */
	public static File downloadToTmp(Activity act, String url) throws MalformedURLException, IOException, JSONException {
		File f = File.createTempFile("dwnl", null, act.getCacheDir());
		f.deleteOnExit();
		downloadFromUrl(url, f);
		return f;
	}
	
	/**
	 * Opens the URL content as a stream and buffers it so that unzip can peek at its first bytes.
	 */
	private static void downloadFromUrl(String url, OutputStream os) throws MalformedURLException, IOException {
		URL fileUrl = new URL(url);
		InputStream is = (InputStream) fileUrl.getContent();
		BufferedInputStream bis = new BufferedInputStream(is);
		unzip(bis, os);
	}
	
	/**
	 * The stream is marked before reading two signature bytes and then reset, so the normal copy
	 * path still starts at the first byte.
	 */
	public static void unzip(BufferedInputStream bis, OutputStream os) throws IOException {
		byte[] sig = new byte[2];
		bis.mark(10);
		bis.read(sig);
		bis.reset();
		// "PK" marks a zip archive, and only its first entry is copied. Errors on this path are
		// logged and passed on, so a broken archive is not taken for a whole download.
		if(sig[0]=='P' && sig[1]=='K') {
			ZipInputStream zip = new ZipInputStream(bis);
			try {
				zip.getNextEntry();
				copyAndClose(zip, os);
			} catch(Exception ex) {
				Logger.error(ex.getMessage(), ex);
				zip.close();
				throw new IOException(ex.getMessage(), ex);
			}
		} else {
			copyAndClose(bis, os);
		}
	}

	/**
	 * Copies in 10240-byte chunks until read returns -1. The input is closed even on failure,
	 * while the output is left open for the caller.
	 */
	public static void copyAndClose(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buf = new byte[10240];
			int s;
			while((s=is.read(buf))>=0) {
				os.write(buf, 0, s);
			}
		} finally {
			try { is.close(); } catch (Exception ex) {}
		}
	}

	/**
	 * Calling through reflection keeps this code runnable on API levels below 11, where
	 * getActionBar does not exist; any failure is only logged.
	 */
	public static void allowHomeButton(Activity act) {
		if (Build.VERSION.SDK_INT >= 11) {
			// use the following code to make the home button appear in the action bar
			try {
				Method _getActionBar = Activity.class.getMethod("getActionBar");
				Object ab = _getActionBar.invoke(act);
				Method _setDisplayHomeAsUpEnabled = ab.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class);
				_setDisplayHomeAsUpEnabled.invoke(ab, true);
			} catch(Exception ex) {
				Log.i("TD", "Unable to setDisplayHomeAsUpEnabled", ex);
			}
		}
	}


	/**
	 * For example, ("KAT", "TUR", 12) gives "KAT-12" and ("KAT", "X", 12) gives "KAT-X12". A null
	 * type is omitted, while a null category is appended as "null".
	 */
	public static String shortcut(String category, String type, long id) {
		StringBuilder sb = new StringBuilder();
		sb.append(category);
		sb.append("-");
		if(type != null && !"TUR".equals(type)) {
			sb.append(type);
		}
		sb.append(id);
		return sb.toString();
	}

	public static void removeOldCache() {
		try {
        File dir = Environment.getExternalStorageDirectory();
        // The path is the external data directory named after the app package, and only its
        // "obrazky" subfolder is removed.
        File oldcache = new File(dir, "/Android/data/" + VDetail.class.getPackage().getName());
        if(!oldcache.exists())
        	return;

        deleteRecursive(new File(oldcache, "obrazky"));
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Children are deleted before their parent, because a directory can only be removed once it is
	 * empty.
	 */
	static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child: fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

}
