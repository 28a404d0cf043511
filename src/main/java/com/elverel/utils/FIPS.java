package com.elverel.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Hands out SSL contexts from the security providers the JVM is configured with.
 */
public final class FIPS {
    private FIPS() {
    }

    /**
     * Uses the first installed provider that offers the protocol, and throws
     * NoSuchAlgorithmException if none does.
     */
    public static SSLContext getSSLContext(final String protocol) throws NoSuchAlgorithmException {
        return SSLContext.getInstance(protocol);
    }
}
