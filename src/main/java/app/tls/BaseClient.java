/*
 * Holds a client's settings: a fixed server URL, plus a context, apps-server URL and preferences
 * file set by init, and a replaceable OkHttp call factory. One static single-thread executor runs
 * every instance's tasks in order.
 */
package app.tls;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class BaseClient {

  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  public final String serverUrl;
  public Context context;
  public String appsServerUrl;
  public String prefsFile;
  public Call.Factory callFactory = new OkHttpClient();

  public BaseClient(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * Returns this so the call can chain after construction.
   */
  public synchronized BaseClient init(Context context, String appsServerUrl, String prefsFile) {
    this.context = context;
    this.appsServerUrl = appsServerUrl;
    this.prefsFile = prefsFile;
    return this;
  }

  public void runAsync(Runnable task) {
    executor.execute(task);
  }
}
