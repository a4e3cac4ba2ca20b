package com.brivanex.activation.config;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSLContext of t3s connections to the WebLogic admin server from the key and trust
 * store settings javax.net.ssl.keyStore / trustStore with their Password and Type keys, taken from
 * props, or from the system properties when props is null. A store that is not named is left to
 * the JDK defaults.
 */
public class ASAPSSLContext {

    public static SSLContext getContextKeyStore(Properties props) throws Exception {
        if (props == null)
            props = System.getProperties();
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;

        KeyStore keyStore = loadStore(props, "javax.net.ssl.keyStore");
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, props.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
        KeyStore trustStore = loadStore(props, "javax.net.ssl.trustStore");
        if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static KeyStore loadStore(Properties props, String key) throws Exception {
        String file = props.getProperty(key);
        if (file == null)
            return null;
        String password = props.getProperty(key + "Password");
        KeyStore store = KeyStore.getInstance(props.getProperty(key + "Type", KeyStore.getDefaultType()));
        FileInputStream in = new FileInputStream(file);
        try {
            store.load(in, password == null ? null : password.toCharArray());
        } finally {
            in.close();
        }
        return store;
    }
}
