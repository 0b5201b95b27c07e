/*
 * Sends info, debug and error messages to the Android log under one shared tag, with debug logged
 * at info level.
 */
package org.rentanex.tdenik;

import android.util.Log;

public class Logger {
  public static void log(String msg) {
    Log.i("TDen", msg);
  }
  public static void debug(String msg) {
    Log.i("TDen", msg);
  }
  public static void error(String msg, Throwable t) {
    Log.e("TDen", msg, t);
  }
}
