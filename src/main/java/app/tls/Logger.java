/*
 * Passes messages to Android's Log at info, warn or error level through one shared static
 * instance.
 */
package app.tls;

import android.util.Log;

public class Logger {

  public static final Logger instance = new Logger();

  public static Logger getInstance() {
    return instance;
  }

  public void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public void error(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }
}
