package bookserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the book server, which can't be had here. It serves the page images of a folder:
 * any path ending in /N.jpg gives the file N.jpg as it is, and one ending in /Encrypted/N.jpg gives
 * it encrypted with AES under the book's key, as the app stores it; a page the folder lacks answers
 * 404. Plain HTTP on port 80 and HTTPS on port 443 of 127.0.0.1, with the self-signed certificate
 * for books.example that android-resources.sh makes. The JVM that runs the app resolves
 * books.example here (stubs/hosts) and trusts that certificate, both by settings in pom.xml.
 */
public class BookServer {

    private static boolean started = false;

    /**
     * Starts both servers once per JVM; later calls change nothing.
     */
    public static synchronized void start(final File folder, final String key) throws Exception {
        if (started) {
            return;
        }
        HttpHandler pages = exchange -> {
            String path = exchange.getRequestURI().getPath();
            File page = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : null;
            if (body != null && path.endsWith("/Encrypted/" + page.getName())) {
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
                    body = cipher.doFinal(body);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };

        // The trust store that the JVM is given holds the certificate's key too.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", pages);
            server.start();
        }
        started = true;
    }
}
