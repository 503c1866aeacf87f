/*
 * Keeps one client per normalized server URL and, on init, builds in the background an OkHttp call
 * factory whose TLS connections trust only certificates embedded as base64 strings. Each init path
 * funnels into initWithTrust, which runs the base init synchronously and then schedules a task
 * with runAsync. That task gets a socket factory from the shared default CertTrustBuilder, cached
 * per instance in socketFactory. It then builds a separate key store to obtain a single
 * X509TrustManager and installs callFactory over a lazily built OkHttpClient. The initialized flag
 * stops later runs of the task from repeating the work.
 */
package app.tls;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.Buffer;
import okio.ByteString;

public class TlsSocketClient extends BaseClient {

  public static final String defaultValue =
      app.config.StringDecoder.decode("","");
  public static final String TAG = TlsSocketClient.class.getName();
  public static final Logger logger = Logger.getInstance();
  /**
   * Shared by every instance; holds one embedded certificate and is what getDefaultSocketFactory
   * builds from.
   */
  public static final CertTrustBuilder defaultTrust = new CertTrustBuilder()
      .addCertificate(
          app.config.StringDecoder.decode("",""));

  /**
   * Registry keyed by the normalized URL; getInstance reads and fills it under the class lock.
   */
  public static Map<String, TlsSocketClient> instances = new HashMap<>();
  /**
   * Set by the first successful createSocketFactory call; after that, every call returns it
   * whatever builder is passed.
   */
  public SSLSocketFactory socketFactory;
  public boolean initialized = false;

  public TlsSocketClient(String serverUrl) {
    super(serverUrl);
  }

  /**
   * Normalizing first makes URLs that normalize to the same string share one instance; the lookup
   * and insert happen under one lock, so two threads cannot create duplicates for a key.
   */
  public static synchronized TlsSocketClient getInstance(String url) {
    url = UrlNormalizer.normalize(url);
    TlsSocketClient result = instances.get(url);
    if (result == null) {
      result = new TlsSocketClient(url);
      instances.put(url, result);
    }
    return result;
  }

  public static String getTag() {
    return TAG;
  }

  public static Logger getLogger() {
    return logger;
  }

  /**
   * The registry key here is whatever UrlNormalizer returns for null.
   */
  public static TlsSocketClient getDefaultInstance() {
    return getInstance(null);
  }

  public SSLSocketFactory getDefaultSocketFactory() {
      return createSocketFactory(defaultTrust);
  }

  public static class CertTrustBuilder {

    public final List<String> certificates = new ArrayList<String>();

    public CertTrustBuilder addCertificate(String base64) {
      certificates.add(base64);
      return this;
    }

    /**
     * Builds an empty in-memory key store, adds every collected certificate, and initializes a
     * trust manager factory from it, so the context trusts only those certificates; returns null
     * after logging any security or I/O exception.
     */
    public SSLContext buildSslContext() {
      try {
        SSLContext context = null;
        CertificateFactory certificateFactory = CertificateFactory.getInstance(
            app.config.StringDecoder.decode("",""));
        // creating an KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null initializes an empty store; without this, setCertificateEntry throws
        // KeyStoreException.
        keyStore.load(null, null);
        int i = 1;
        for (String encodedCert : certificates) {
          // Decoding base64 certificate and generating x.509 certificate
          // from it
          ByteString byteString = ByteString.decodeBase64(encodedCert);
          Buffer buffer = new Buffer().write(byteString);
          InputStream is = buffer.inputStream();
          final X509Certificate certificate =
              (X509Certificate) certificateFactory.generateCertificate(is);

          // A counter gives each entry its own alias ("1", "2", ...), so a second certificate does
          // not overwrite the first.
          final String certificateAlias = Integer.toString(i++);
          keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        final TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        context = SSLContext.getInstance(app.config.StringDecoder.decode("",""));
        // Null key managers mean no client certificate is offered; null SecureRandom selects the
        // default source.
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context;
      } catch (GeneralSecurityException e) {
        getLogger().error(getTag(), e.getMessage(), e);
      } catch (IOException e) {
        getLogger().error(getTag(), e.getMessage(), e);
      }
      return null;
    }
  }

  public synchronized BaseClient init(final Context context,
                                      final String appsServerUrl,
                                      final String prefsFile,
                                      final Supplier<OkHttpClient> baseClientSupplier) {
      return initWithTrust(context, appsServerUrl, prefsFile, baseClientSupplier);
  }

  /**
   * A null builder returns null without touching the cache. If buildSslContext returns null, the
   * dereference throws, the exception is logged and socketFactory stays null, so the next call
   * tries again.
   */
  public SSLSocketFactory createSocketFactory(CertTrustBuilder ctb){
	  if (ctb == null)
		  return null;
      if (socketFactory == null) {
          try {
              socketFactory = ctb.buildSslContext().getSocketFactory();
              logger.info(
                  TAG, app.config.StringDecoder.decode("",""));
          } catch (Exception e) {
              logger.error(TAG, e.getMessage(), e);
          }
      }
      return socketFactory;
  }

  /**
   * Returns at once while the trust setup runs asynchronously, so callFactory may not be replaced
   * yet when the caller first uses the client.
   */
  public synchronized BaseClient initWithTrust(final Context context,
                                      final String appsServerUrl,
                                      final String prefsFile,
                                      final Supplier<OkHttpClient> baseClientSupplier) {

    super.init(context, appsServerUrl, prefsFile);

    runAsync(new Runnable() {

      @Override
      public void run() {
          if (!initialized) {
              // Null here means building the default factory failed and was logged.
              SSLSocketFactory sslSocketFactory = getDefaultSocketFactory();
              if (sslSocketFactory != null) {
                  try {
                      CertificateFactory certificateFactory = CertificateFactory.getInstance(
                          app.config.StringDecoder.decode("",""));
                      // creating an KeyStore containing our trusted CAs
                      String keyStoreType = KeyStore.getDefaultType();
                      // This key store is built from its own one-element list, separate from
                      // defaultTrust, and supplies only the trust manager paired with the socket
                      // factory.
                      TrustManagerFactory factory =
                          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                      final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                      keyStore.load(null, null);
                      List<String> certs = new ArrayList<String>();
                      certs.add(app.config.StringDecoder.decode("",""));

                      int i = 1;
                      for (String encodedCert : certs) {
                          // Decoding base64 certificate and generating x.509 certificate
                          // from it
                          X509Certificate certificate =
                              (X509Certificate) certificateFactory.generateCertificate(
                                  new Buffer().write(ByteString.decodeBase64(encodedCert)).inputStream());

                          final String certificateAlias = Integer.toString(i++);

                          keyStore.setCertificateEntry(certificateAlias, certificate);
                      }
                      factory.init(keyStore);
                      TrustManager[] trustManagers = factory.getTrustManagers();
                      // OkHttp's sslSocketFactory overload needs an X509TrustManager; this
                      // requires exactly one.
                      if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                          throw new IllegalStateException(app.config.StringDecoder.decode("","") + Arrays.toString(trustManagers));
                      }
                      final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                      // Memoizing defers both baseClientSupplier.get() and the client build until
                      // the first request, then reuses that client; newBuilder carries over the
                      // base client's settings.
                      final Supplier<OkHttpClient> clientSupplier = Suppliers.memoize(() ->
                          ((baseClientSupplier == null)? new OkHttpClient.Builder() : baseClientSupplier.get().newBuilder())
                                 .sslSocketFactory(sslSocketFactory, trustManager)
                                 .build());
                      callFactory = (Request request) -> clientSupplier.get().newCall(request);
                  } catch (GeneralSecurityException e) {
                      getLogger().error(getTag(), e.getMessage(), e);
                  } catch (IOException e) {
                      getLogger().error(getTag(), e.getMessage(), e);
                  }
              } else
                  logger.warn(
                      TAG,
                      app.config.StringDecoder.decode("",""));

              // Reached after success, after a logged checked exception, or after the warning; an
              // unchecked exception skips it, so a later run retries.
              initialized = true;
          }
      }
    });
    return this;
  }

  @Override
  public synchronized BaseClient init(Context context, String appsServerUrl, String prefsFile) {
    // A null supplier makes the task start from a fresh OkHttpClient.Builder.
    return initWithTrust(context, appsServerUrl, prefsFile, null);
  }
}
