/*
 * Loads the PKI-PLAIN file into one key entry under the alias client, with the key algorithm taken
 * from the first certificate, and loads the ROTKS bundle into trusted entries named trusted-0,
 * trusted-1 and so on; both types share the in-memory PemKeyStore maps.
 */
package pki;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the hosting platform's security provider, which registers the KeyStore types that
 * the library's HttpClientUtil loads for mutual TLS:
 * <ul>
 * <li>{@code PKI-PLAIN}: a properties file whose {@code certificate} names a PEM certificate (chain)
 * file and whose {@code privateKey} names a PEM PKCS#8 private key file; it holds that one key entry.</li>
 * <li>{@code ROTKS}: a PEM bundle; each certificate is a trusted entry.</li>
 * </ul>
 * Both ignore the password and keep only what loading and the key and trust manager factories
 * use. Register it with {@code Security.addProvider}.
 */
public final class PkiKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public PkiKeyStoreProvider() {
        super("PkiKeyStoreStandIn", "1.0", "PKI-PLAIN and ROTKS key stores read from PEM files");
        put("KeyStore.PKI-PLAIN", PlainKeyStore.class.getName());
        put("KeyStore.ROTKS", TrustKeyStore.class.getName());
    }

    public static final class PlainKeyStore extends PemKeyStore {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            Properties config = new Properties();
            config.load(stream);
            Certificate[] chain;
            try (InputStream certificates = Files.newInputStream(Path.of(config.getProperty("certificate")))) {
                chain = readCertificates(certificates);
            }
            String pem = Files.readString(Path.of(config.getProperty("privateKey")));
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            try {
                PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
                engineSetKeyEntry("client", key, password, chain);
            } catch (InvalidKeySpecException e) {
                throw new IOException("Not a PKCS#8 private key: " + config.getProperty("privateKey"), e);
            }
        }
    }

    public static final class TrustKeyStore extends PemKeyStore {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws CertificateException {
            Certificate[] certificates = readCertificates(stream);
            for (int i = 0; i < certificates.length; i++) {
                engineSetCertificateEntry("trusted-" + i, certificates[i]);
            }
        }
    }

    /** In-memory entries: every alias has a certificate chain, and key entries also a key. */
    abstract static class PemKeyStore extends KeyStoreSpi {
        private final Map<String, Certificate[]> m_chains = new LinkedHashMap<>();
        private final Map<String, Key> m_keys = new LinkedHashMap<>();

        static Certificate[] readCertificates(InputStream pem) throws CertificateException {
            return CertificateFactory.getInstance("X.509").generateCertificates(pem).toArray(new Certificate[0]);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return m_keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return m_keys.containsKey(alias) ? m_chains.get(alias) : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return m_chains.containsKey(alias) ? m_chains.get(alias)[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // KeyStoreSpi expects a creation date here, but this stub always throws.
            throw new UnsupportedOperationException("Creation dates are not kept");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            m_keys.put(alias, key);
            m_chains.put(alias, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Protected keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            m_chains.put(alias, new Certificate[] {certificate});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Throws an unchecked exception, where KeyStoreSpi declares KeyStoreException for
            // entries that cannot be removed.
            throw new UnsupportedOperationException("Read-only key store");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(m_chains.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return m_chains.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return m_chains.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return m_keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return m_chains.containsKey(alias) && !m_keys.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            // KeyStoreSpi returns the matching alias or null here, but this stub always throws.
            throw new UnsupportedOperationException("Certificate lookup is not supported");
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            // KeyStoreSpi writes the store to the stream here, but this stub always throws.
            throw new UnsupportedOperationException("Read-only key store");
        }
    }
}
