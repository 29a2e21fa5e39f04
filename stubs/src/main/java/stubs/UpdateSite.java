// Stand-in for the plug-in maker's update site: serves a folder's files over HTTPS on
// 127.0.0.1:443. Its certificate is the one the JVM's javax.net.ssl.keyStore setting names.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class UpdateSite {

    private static final int PORT = 443;

    private UpdateSite() {
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        start(Path.of(args[0]));
        System.out.println("Serving " + args[0] + " on port " + PORT);
    }

    /** Serves each file under the folder at its path there; a path with no file gets 404. */
    public static HttpsServer start(Path folder) throws IOException, NoSuchAlgorithmException {
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
