package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * STAND-IN for the ad server, an ad service that is not rebuilt here. It listens on 127.0.0.1 on a
 * port chosen at start, prints and keeps each request, and answers:
 * /ads        the next ad of the JSON file (an array of ads) that it was given, one per request;
 *             404 once all were served
 * /track/...  a tracker: an empty 200
 * /name       the file of that name beside the ads file (images, VAST documents), else 404
 * In the ads file and in served .json and .xml files, "{server}" stands for its own address.
 */
public class AdServerStandIn {
    private final File adsFile;
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    private int adsServed = 0;

    public AdServerStandIn(File adsFile) {
        this.adsFile = adsFile;
    }

    /**
     * @return its address, "http://127.0.0.1:port"
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println("ad server stand-in: " + request);
        requests.add(request);
        String path = exchange.getRequestURI().getPath();
        File file = new File(adsFile.getParentFile(), path.substring(1));
        byte[] body = null;
        if (path.equals("/ads")) {
            try {
                JSONArray ads = new JSONArray(text(adsFile));
                if (adsServed < ads.length()) {
                    body = ads.getJSONObject(adsServed++).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.startsWith("/track/")) {
            body = new byte[0];
        } else if (file.isFile()) {
            body = path.endsWith(".json") || path.endsWith(".xml")
                    ? text(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = new byte[0];
        }
        String type = URLConnection.guessContentTypeFromName(path);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/json" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", getUrl());
    }
}
