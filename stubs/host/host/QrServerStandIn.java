// Stand-in for the QR server that QrService posts to, which cannot be had here. It listens on
// 127.0.0.1 at the port it is given (0 picks one) and answers each JSON post by its "function":
// encodeQR stores the base64 "file" and its "format" under "qrid" and answers 1; decodeQR answers
// the stored file's bytes, nothing for an unknown id; formatQR answers the stored format.
// Point the app at it with the "qrServer" setting (see url()).
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QrServerStandIn {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> formats = new ConcurrentHashMap<>();

    public QrServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webapp/api.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String id = request.get("qrid").getAsString();
        byte[] body;
        switch (request.get("function").getAsString()) {
            case "encodeQR":
                files.put(id, Base64.getDecoder().decode(request.get("file").getAsString()));
                formats.put(id, request.get("format").getAsString());
                body = "1".getBytes(StandardCharsets.UTF_8);
                break;
            case "decodeQR":
                body = files.getOrDefault(id, new byte[0]);
                break;
            case "formatQR":
                body = formats.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
                break;
            default:
                body = new byte[0];
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
