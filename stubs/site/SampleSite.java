// Stand-in for the web site www.sample-site.example: a small server on the JDK's HTTP server that does the
// real work of the two calls the app makes, the sign-in webservice and the picture upload.
// Run: java stubs/site/SampleSite.java PORT; the app reaches it with http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SampleSite {
    // Codes of the app's Definitions.WEBSERVICE_CODE
    private static final int OK_CODE = 0, NO_ACTION_CODE = 1, UNKNOWN_FACEBOOK_TOKEN_CODE = 2,
            BAD_JSON_REQUEST_CODE = 4, UNKNOWN_ACTION_CODE = 6;

    // One "key": value pair of a flat JSON object; a string value keeps its quotes
    private static final String PAIR =
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?[0-9.eE+-]+|true|false|null)\\s*";
    private static final Pattern PAIRS = Pattern.compile(PAIR);
    private static final Pattern OBJECT = Pattern.compile("\\s*\\{(" + PAIR + "(," + PAIR + ")*|\\s*)\\}\\s*");

    /** Uploaded pictures by name, such as "1.jpg". */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public SampleSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webservice/json/", this::webservice);
        server.createContext("/picture/", this::picture);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SampleSite(Integer.parseInt(args[0]));
        System.out.println("www.sample-site.example stand-in on 127.0.0.1:" + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void webservice(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> json = new HashMap<>();
        int code;
        if (!OBJECT.matcher(body).matches()) {
            code = BAD_JSON_REQUEST_CODE;
        } else {
            Matcher pair = PAIRS.matcher(body);
            while (pair.find()) {
                json.put(pair.group(1), pair.group(2));
            }
            String token = json.get("facebook_token");
            if (!json.containsKey("action")) {
                code = NO_ACTION_CODE;
            } else if (!json.get("action").equals("\"connect\"")) {
                code = UNKNOWN_ACTION_CODE;
            } else if (token == null || !token.matches("\".+\"")) {
                code = UNKNOWN_FACEBOOK_TOKEN_CODE;
            } else {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                code = OK_CODE;
            }
        }
        send(exchange, "{\"code\":" + code + "}");
    }

    private void picture(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean signedIn = false;
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            signedIn |= sessions.contains(part.trim().replaceFirst("^session=", ""));
        }

        // Take the part "img" out of the multipart body, byte for byte
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] image = null;
        if (type != null && type.contains("boundary=")) {
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"img\"")) {
                    image = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }

        if (!signedIn || image == null) {
            send(exchange, "{\"status\":\"KO\"}");
            return;
        }
        String name = (pictures.size() + 1) + ".jpg";
        pictures.put(name, image);
        System.out.println("kept " + name + " (" + image.length + " bytes)");
        send(exchange, "{\"status\":\"OK\",\"url\":\"http://www.sample-site.example/pictures/" + name + "\"}");
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
