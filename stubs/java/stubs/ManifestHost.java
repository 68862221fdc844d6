package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the release-manifest host, raw.githubusercontent.com, which cannot be reached here.
 * An HTTPS server on 127.0.0.1 that serves the JSON files of a folder under their request paths,
 * and 404 for anything else. Its key and certificate are the key store that the JVM trusts
 * (javax.net.ssl.trustStore), and stubs/hosts points the host's name at this machine.
 */
public final class ManifestHost {
    private ManifestHost() {
    }

    public static HttpsServer start(Path folder, int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the provider's TLS classes now, while the security providers are those this
        // context came from: the Android host may put another provider first later.
        tls.createSSLEngine();

        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // Only .json files inside the folder are served, and anything else gets a 404 with no
            // body, whereas raw.githubusercontent.com serves any file of a repository.
            if (file.startsWith(root) && file.toString().endsWith(".json") && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
