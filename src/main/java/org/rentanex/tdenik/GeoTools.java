/*
 * Converts between coordinates stored as whole arc-seconds in long values and the degrees used by
 * map points, and formats arc-second counts as degree-minute-second text.
 */
package org.rentanex.tdenik;

import com.google.android.gms.maps.model.LatLng;

public class GeoTools {
	public static final double SECONDS_TO_DEGREES = 1/3600.;

	/**
	 * Splits the total into seconds, minutes and degrees by taking remainders of 60; for example,
	 * 3725 gives s=5, then 62 gives m=2 and h=1, so the result is "01°02'05''".
	 */
	public static String format(long ps) {
		long s = ps%60;
		ps = (ps - s) / 60;
		long m = ps % 60;
		ps = (ps - m) / 60;
		long h = ps;
		return String.format("%1$02d°%2$02d'%3$02d''", h, m, s);
	}
	
	public static String format(long ps1, long ps2) {
		return format(ps1) + " - " + format(ps2);
	}
	
	public static LatLng latlng(double gx, double gy) {
		return new LatLng(gx*SECONDS_TO_DEGREES, gy*SECONDS_TO_DEGREES);
	}

	/**
	 * The cast truncates toward zero, so 50.0001 degrees gives 180000.36, which is stored as
	 * 180000 seconds.
	 */
	public static Long convert(Double x) {
		if(x == null || x == Double.NaN) return null;
		return (long)(x * 3600);
	}

	public static Double convert(Long gps) {
		if(gps == null) return null;
		return gps.longValue()/3600.;
	}

}
