/*
 * Robolectric tests for TlsSocketClient: URLs that normalize alike share one instance, and init
 * plus queued work leaves a client whose call factory reaches a MockWebServer. A trust setup that
 * fails logs an error and returns null.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class TlsSocketClientTest {

  /**
   * Reports whether ShadowLog captured any line under the client's tag at the given priority, such
   * as Log.WARN.
   */
  static boolean logged(int type) {
    List<LogItem> logs = ShadowLog.getLogsForTag(TlsSocketClient.TAG);
    return logs.stream().anyMatch(item -> item.type == type);
  }

  @Test
  public void oneClientPerServerUrl() {
    TlsSocketClient client = TlsSocketClient.getInstance("https://one.test/");
    assertSame(client, TlsSocketClient.getInstance(" https://one.test "));
    assertEquals("https://one.test", client.serverUrl);
    assertNotSame(client, TlsSocketClient.getInstance("https://two.test"));
    // A null URL yields the default instance.
    assertSame(TlsSocketClient.getDefaultInstance(), TlsSocketClient.getInstance(null));
  }

  @Test
  public void initSetsUpAgainstAppsServerAndRequestsReachIt() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setBody("first"));
      server.enqueue(new MockResponse().setBody("second"));
      String url = server.url("/").toString();
      TlsSocketClient client = TlsSocketClient.getInstance(url);

      assertSame(client, client.init(context, url, "prefs"));
      assertSame(context, client.context);
      assertEquals(url, client.appsServerUrl);
      assertEquals("prefs", client.prefsFile);

      CountDownLatch done = new CountDownLatch(1);
      // The shared executor runs tasks one at a time in order, so once this latch task runs,
      // anything queued earlier has run too and initialized can be checked.
      client.runAsync(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
      assertTrue(client.initialized);
      // The hidden certificate type cannot be built here: the warning is logged, the default stays.
      assertTrue(logged(Log.WARN));

      // The server answers in enqueue order, so the two calls must get "first" then "second", and
      // exactly two requests arrive.
      for (String body : new String[] {"first", "second"}) {
        try (Response response = client.callFactory.newCall(
            new Request.Builder().url(server.url("/apps")).build()).execute()) {
          assertEquals(body, response.body().string());
        }
      }
      assertEquals(2, server.getRequestCount());
    }
  }

  @Test
  public void trustThatCannotBeBuiltIsLoggedAndGivesNull() {
    TlsSocketClient client = TlsSocketClient.getInstance("https://trust.test");
    assertNull(client.createSocketFactory(null));

    // A builder given a certificate string it cannot use builds no SSLContext and logs at error
    // level.
    assertNull(new TlsSocketClient.CertTrustBuilder().addCertificate("AAAA").buildSslContext());
    assertTrue(logged(Log.ERROR));
    // No socket factory results: the getter and the field both stay null.
    assertNull(client.getDefaultSocketFactory());
    assertNull(client.socketFactory);
  }
}
