/*
 * Publishes over mutual TLS end to end. A MockWebServer requires client certificates. The client's
 * certificate and key are written as PEM files and referenced from a config file named by the
 * key-store property, and the PkiKeyStoreProvider is registered. After one instrumented call and a
 * direct collect, the server must see the client certificate on a TLSv1.2 handshake.
 */
package com.elverel.toc.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.elverel.instrumentation.Instrumented;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pki.PkiKeyStoreProvider;

class MutualTlsPublishingTest {

  @Instrumented("secure.work")
  void work() {
  }

  /**
   * Returns the written path so calls can be nested inside the content of another file.
   */
  private static String write(Path dir, String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content).toString();
  }

  @Test
  void publishesWithTheClientCertificateOfThePkiKeyStore(@TempDir Path dir) throws Exception {
    HeldCertificate server = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    HeldCertificate client = new HeldCertificate.Builder().commonName("publisher").build();
    // The config file points to the PEM files through certificate= and privateKey= lines.
    String config = write(dir, "pki-plain-config.txt",
        "certificate=" + write(dir, "client.pem", client.certificatePem())
        + "\nprivateKey=" + write(dir, "client-key.pem", client.privateKeyPkcs8Pem()) + "\n");

    try (MockWebServer endpoint = new MockWebServer()) {
      // The server presents its own certificate and trusts only the client's. false asks for no
      // proxy tunnel.
      endpoint.useHttps(new HandshakeCertificates.Builder().heldCertificate(server)
          .addTrustedCertificate(client.certificate()).build().sslSocketFactory(), false);
      endpoint.requireClientAuth();
      endpoint.enqueue(new MockResponse());

      // The provider and properties are in place before collect reaches the publisher.
      Security.addProvider(new PkiKeyStoreProvider());
      System.setProperty("send.jmx.to.funnel.enabled", "true");
      System.setProperty("sfdc.service.name", "secure");
      System.setProperty("tableau.instrumentation.to.sfdc.metrics.endpoint", endpoint.url("/metrics").toString());
      System.setProperty("sfdc.funnel.metrics.mesh.endpoint.enabled", "false");
      System.setProperty("sfdc.pki.keystore.dir.path", config);
      // The trust store is the server's PEM, so the publisher accepts the mock server's
      // self-signed certificate.
      System.setProperty("sfdc.pki.truststore.dir.path", write(dir, "cacerts.pem", server.certificatePem()));

      work();
      JMXClient.collect();

      // The POST is sent on publisher threads after collect returns, so the test waits up to 10
      // seconds for it.
      RecordedRequest request = endpoint.takeRequest(10, TimeUnit.SECONDS);
      assertNotNull(request);
      // From the server's side, the first peer certificate is the client's leaf.
      assertEquals(client.certificate(), request.getHandshake().peerCertificates().get(0));
      assertEquals("TLSv1.2", request.getHandshake().tlsVersion().javaName());
    }
  }
}
