/*
 * Builds and caches one shared OkHttpClient whose settings come from the JMXPublisherConfiguration
 * singleton, which must already be initialised. When the mesh-endpoint flag is off, the key store
 * and trust store are loaded from configured paths and combined into a TLSv1.2 SSL context. In
 * every case an interceptor re-sends unsuccessful requests. The other public methods are the
 * store-loading and trust-manager helpers used during that build.
 */
package com.elverel.sfdc.monitoring.cloud.common;

import com.elverel.utils.FIPS;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {
  private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class.getName());

  /**
   * Set by the first completed build; later calls return it unchanged, whatever maxRetry they
   * pass.
   */
  public static OkHttpClient client;

  private HttpClientUtil() {
    throw new IllegalStateException("Utility class");
  }
  /**
   * maxRetry counts re-sends after the first attempt, so a value of 5 allows up to six calls per
   * request.
   */
  public static OkHttpClient getOkHttpClient(int maxRetry) throws Exception {
    if (client != null) {
      return client;
    }
    logger.info("Build OkHttpClient object");
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(true);
    JMXPublisherConfiguration jmxPublisherConfiguration = JMXPublisherConfiguration.getInstance();

    boolean isMeshEndpointEnabled = jmxPublisherConfiguration.getBooleanValue(JMXPublisherVariable.SFDC_FUNNEL_METRICS_MESH_ENDPOINT_ENABLED);
    // The flag defaults to "true", so the custom TLS setup runs only when the flag is configured
    // as something that does not parse as true.
    if (!isMeshEndpointEnabled) {
      logger.info("Mesh Endpoint NOT Enabled, Set Up SslContext for OkHttpClient.");
      String keystorePath = jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_PKI_KEYSTORE_DIR_PATH);
      String truststorePath = jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_PKI_TRUSTSTORE_DIR_PATH);
      KeyStore keyStore = getKeyStore(keystorePath);
      KeyStore trustStore =  getTrustStore(truststorePath);
      SSLContext sslContext = getSslContext(keyStore, trustStore);
      // The trust manager handed to OkHttp comes from a second factory built over the same trust
      // store as the SSL context.
      clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), getX509TrustManager(trustStore));
    }

    clientBuilder.addInterceptor(chain -> {
      Request request = chain.request();
      try {
        Response response = chain.proceed(request);
        int retryCount = 0;
        // isSuccessful means a 2xx code, so 3xx and error responses both trigger a re-send. The
        // loop stops at the first 2xx or once maxRetry re-sends are spent.
        while (!response.isSuccessful() && retryCount < maxRetry) {
          logger.error("Request failed, retry count={}", retryCount);
          retryCount++;
          // Each discarded response is closed before re-sending, so its connection and body are
          // released.
          response.close();
          response = chain.proceed(request);
        }
        // When retries run out, the last response is still returned to the caller; codes of 400
        // and above are only logged.
        if (response.code() >= 400) {
          logger.error("Received error response, responseCode= {}", response.code());
        }
        return response;
      } catch (Exception e) {
        logger.error("An exception occurred while publishing data, message= {}", e.getMessage(), e);
        throw e;
      }
    });
    client = clientBuilder.build();
    return client;
  }

  private static SSLContext getSslContext(KeyStore keyStore, KeyStore trustStore) {
    try {
      // A null password is passed, so the key store's keys are read without one.
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, null);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);

      SSLContext ctx = FIPS.getSSLContext("TLSv1.2");
      ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      return ctx;
    } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException |
             KeyManagementException e) {
      // Checked failures from any factory or context step are wrapped in RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public static KeyStore getKeyStore(String keystore_location) {
    KeyStore keyStore = null;
    // Every failure, from an unknown store type to an unreadable file, is rethrown as a
    // RuntimeException wrapping the cause.
    try {
      keyStore = KeyStore.getInstance("PKI-PLAIN");
      InputStream inks = new BufferedInputStream(new FileInputStream(keystore_location));
      keyStore.load(inks, null);
    } catch (KeyStoreException e) {
      throw new RuntimeException(e);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    return keyStore;
  }

  public static KeyStore getTrustStore(String keystore_location) {
    KeyStore trustStore = null;
    try {
      // Uses a different store type from getKeyStore; failures are wrapped the same way.
      trustStore = KeyStore.getInstance("ROTKS");
      InputStream ints = new BufferedInputStream(new FileInputStream(keystore_location));
      trustStore.load(ints, null);
    } catch (KeyStoreException e) {
      throw new RuntimeException(e);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    return trustStore;
  }

  public static X509TrustManager getX509TrustManager(KeyStore trustStore) throws Exception {
    TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustMgrFactory.init(trustStore);
    TrustManager[] trustMgrArr = trustMgrFactory.getTrustManagers();

    // Returns the first X509TrustManager the factory yields; if there is none, it logs an error
    // and returns null.
    for (int index = 0; index < trustMgrArr.length; index++) {
      if (trustMgrArr[index] instanceof X509TrustManager) {
        return (X509TrustManager) trustMgrArr[index];
      }
    }

    logger.error("Couldn't get X509 trust manager");
    return null;

  }

}
