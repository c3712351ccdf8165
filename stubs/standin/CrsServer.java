/*
 * Stand-in for the registration lookup server (CRS), which can't be reached from here. It answers
 * GET /v1/get/<token> with the JSON AutoRegistrationService reads, built from the registrations
 * given at start; an unknown token gets 404.
 *
 * Start: java -cp target/classes standin.CrsServer <port> <token>=<endpoint>:<tcpPort>:<identifier> ...
 * and point the app at it by storing "http://127.0.0.1:<port>" under the preference "crsAddress".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CrsServer {
    private final HttpServer server;
    private final Map<String, String> answers = new HashMap<String, String>();

    /**
     * Each registration reads "token=endpoint:tcpPort:identifier".
     */
    public CrsServer(int port, String... registrations) throws IOException {
        for (String registration : registrations) {
            String token = registration.substring(0, registration.indexOf('='));
            String[] values = registration.substring(token.length() + 1).split(":", 3);
            answers.put(token, "{\"endpoint\":" + quote(values[0]) + ",\"props\":{\"identifier\":" + quote(values[2])
                    + ",\"tcpPort\":" + Integer.parseInt(values[1]) + "}}");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/get/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = exchange.getRequestURI().getPath().substring("/v1/get/".length());
                String answer = answers.get(token);
                System.out.println("GET " + exchange.getRequestURI() + (answer == null ? " -> 404" : " -> " + answer));
                byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        String[] registrations = new String[args.length - 1];
        System.arraycopy(args, 1, registrations, 0, registrations.length);
        CrsServer crs = new CrsServer(Integer.parseInt(args[0]), registrations);
        crs.start();
        System.out.println("CRS stand-in listening on http://127.0.0.1:" + crs.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
