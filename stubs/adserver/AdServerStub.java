package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A plain stand-in for the real ad server, for the tests and the example only: not the real
 * server. The library keeps its hosts (http://srv1.example/ ...); the JVM's http.proxyHost and
 * http.proxyPort point at this server, so requests arrive with absolute URIs.
 * Each answer is built from the request it got:
 * - pc/APPID: the config, {"mode": {"1": 1, "2": 0}, "ds": DS} (DS from setDs, default "000").
 * - cs3/APPID?pos=POS&sw=SW...: the ad for POS; {} when pos is missing or setNoAd(true).
 *   Size rule: width = SW (missing: 320); a banner (aut other than 2) is 320x50-shaped,
 *   height = SW * 50 / 320, so at density 1 it is the banner's own 320x50; an interstitial
 *   (aut=2) fills the screen, height = SH (missing: 480).
 *   Its page is http://srv1.example/page/POS?w=W&h=H, or with setPackage(true) the zip
 *   package http://srv1.example/zip/POS-WxH.zip holding index.html.
 * - page/POS?w=W&h=H: an HTML page naming the ad space id and the size.
 * - click*, report*, stats*, img*, proxy*: 200 with a small body (proxy echoes its query).
 * Every request URI is recorded; count(prefix) counts them by path.
 * Alone: java stubs/adserver/AdServerStub.java [port]
 */
public final class AdServerStub {

    private static final String BASE = "http://srv1.example/";
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0,
            -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private volatile String ds = "000";
    private volatile boolean noAd;
    private volatile boolean zipPackage;

    private AdServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts the stand-in on the port (0: a free one). */
    public static AdServerStub start(int port) {
        try {
            AdServerStub stub = new AdServerStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** How many requests' path starts with pathPrefix, e.g. "/click". */
    public synchronized int count(String pathPrefix) {
        int n = 0;
        for (String uri : requests) {
            String path = URI.create(uri).getPath();
            if (path != null && path.startsWith(pathPrefix)) {
                n++;
            }
        }
        return n;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public void setNoAd(boolean noAd) {
        this.noAd = noAd;
    }

    public void setPackage(boolean zipPackage) {
        this.zipPackage = zipPackage;
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            requests.add(uri.toString());
        }
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String type = "text/plain";
        byte[] body;
        int status = 200;
        if (path.startsWith("/pc/")) {
            type = "application/json";
            body = bytes("{\"mode\": {\"1\": 1, \"2\": 0}, \"ds\": \"" + ds + "\"}");
        } else if (path.startsWith("/cs3/")) {
            type = "application/json";
            body = bytes(ad(query));
        } else if (path.startsWith("/page/")) {
            type = "text/html";
            body = bytes(page(path.substring(6), param(query, "w"), param(query, "h")));
        } else if (path.startsWith("/zip/")) {
            type = "application/zip";
            // zip/POS-WxH.zip
            String name = path.substring(5).replace(".zip", "");
            int dash = name.lastIndexOf('-');
            String[] size = name.substring(dash + 1).split("x");
            body = zip(page(name.substring(0, dash), size[0], size[1]));
        } else if (path.startsWith("/img")) {
            type = "image/gif";
            body = GIF;
        } else if (path.startsWith("/proxy")) {
            body = bytes("proxied:" + query);
        } else if (path.startsWith("/click") || path.startsWith("/report")
                || path.startsWith("/stats")) {
            body = bytes("ok");
        } else {
            status = 404;
            body = bytes("not found");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String ad(String query) {
        String pos = param(query, "pos");
        if (noAd || pos == null || pos.length() == 0) {
            return "{}";
        }
        int w = number(param(query, "sw"), 320);
        int h = "2".equals(param(query, "aut")) ? number(param(query, "sh"), 480) : w * 50 / 320;
        String page = zipPackage ? BASE + "zip/" + pos + "-" + w + "x" + h + ".zip"
                : BASE + "page/" + pos + "?w=" + w + "&h=" + h;
        String cid = param(query, "cid");
        return "{\"page\": \"" + page + "\", \"width\": " + w + ", \"height\": " + h
                + ", \"click\": \"" + BASE + "click/" + pos + "\""
                + ", \"clicks\": [\"" + BASE + "click/" + pos + "?n=1\"]"
                + ", \"suffix\": \"" + BASE + "report/" + pos + "\""
                + ", \"images\": [\"" + BASE + "img/" + pos + ".gif\"]"
                + ", \"stats\": \"" + BASE + "stats/" + pos + "\""
                + ", \"type\": 0, \"mode\": 0, \"index\": 0, \"sid\": \"s-" + pos + "\""
                + ", \"cid\": \"" + (cid == null ? "" : cid) + "\", \"refresh\": 30}";
    }

    private static String page(String pos, String w, String h) {
        return "<html><head><meta name=\"viewport\" content=\"width=" + w + "\"></head>"
                + "<body style=\"margin:0\"><div id=\"ad\" style=\"width:" + w + "px;height:" + h
                + "px\">Ad space " + pos + ", " + w + "x" + h + "</div></body></html>";
    }

    private static byte[] zip(String html) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buf);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(bytes(html));
        zip.closeEntry();
        zip.close();
        return buf.toByteArray();
    }

    /** The first value of name in a raw query, decoded; null when absent. */
    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                try {
                    return java.net.URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    private static int number(String value, int missing) {
        return value == null || value.length() == 0 ? missing : Integer.parseInt(value);
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        AdServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AdServerStub listening on port " + stub.getPort());
    }
}
