package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence server that ServerVerifier asks, which cannot be had here: a JDK HTTP
 * server on this machine that refuses every request (403, empty body), so no song key is ever
 * valid. The address it is asked at is a setting in res/values/strings.xml.
 */
public final class LicenceServer {
    private final HttpServer server;

    private LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> Reply.send(exchange, 403, ""));
        server.start();
    }

    public static LicenceServer start(int port) throws IOException {
        return new LicenceServer(port);
    }

    public void stop() {
        server.stop(0);
    }
}
