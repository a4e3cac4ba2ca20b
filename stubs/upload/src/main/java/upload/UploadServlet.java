// Stand-in for the SADT console's upload servlet (/<ENV_ID>/sadtConsole/ApplUploadServlet) that uploadXMLTask PUTs to.
package upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS server on localhost, with the key store upload.jks (password changeit) that keytool makes at
 * the first start beside the stand-in's classes (stubs/upload/target); clients take it as their trust
 * store. A PUT to /<ENV_ID>/sadtConsole/ApplUploadServlet?application=SADT&filename=F
 * with Basic credentials equal to the given user and password stores the body as F in the store
 * folder and answers 200 with the URL of the stored file on its first line; the file is served
 * back by GET /files/F. Wrong credentials get 401.
 */
public class UploadServlet {

    public static HttpServer start(int port, final String user, final String password, final File store)
        throws Exception {
        store.mkdirs();
        final String expected = "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                    File f = new File(store, new File(path.substring(7)).getName());
                    answer(exchange, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
                } else if (!"PUT".equals(exchange.getRequestMethod()) || !path.endsWith("/sadtConsole/ApplUploadServlet")) {
                    answer(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
                } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "unauthorized\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = null;
                    for (String p : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                        if (p.startsWith("filename=")) {
                            name = new File(URLDecoder.decode(p.substring(9), "UTF-8")).getName();
                        }
                    }
                    if (name == null || name.isEmpty()) {
                        answer(exchange, 400, "no filename\n".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.write(new File(store, name).toPath(), in.readAllBytes());
                    }
                    System.out.println("stored " + name + " for " + user + " of " + path.split("/")[1]);
                    answer(exchange, 200, ("https://127.0.0.1:" + port + "/files/" + name + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The key store, made by keytool at the first call. */
    public static KeyStore keyStore() throws Exception {
        File ks = new File(new File(UploadServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .getParentFile(), "upload.jks");
        if (!ks.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
            "upload", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity",
            "3650", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start()
            .waitFor() != 0) {
            throw new IOException("keytool failed for " + ks);
        }
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(ks)) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** A client context that trusts the stand-in, for a client in the same process. */
    public static SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** usage: UploadServlet port user password storeFolder */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java upload.UploadServlet <port> <user> <password> <storeFolder>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("upload servlet on 127.0.0.1:" + args[0]);
    }
}
