/*
 * Stand-in for the ad server that banners ask, run on this machine's loopback address: a JDK
 * HttpServer that answers a request for a known space id with an HTML ad built from the request,
 * and with no ad (204) for a blank or unknown one.
 */
package com.mad.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AdServer {
    private final HttpServer server;
    private final Set<String> spaceIds;

    private AdServer(HttpServer server, Set<String> spaceIds) {
        this.server = server;
        this.spaceIds = spaceIds;
    }

    /**
     * Serves /ad on the loopback address and the given port for the given space ids.
     */
    public static AdServer start(int port, String... knownSpaceIds) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AdServer adServer = new AdServer(http, new HashSet<String>(Arrays.asList(knownSpaceIds)));
        http.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                adServer.answer(exchange);
            }
        });
        http.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String spaceId = params.get("spaceid");
        if (spaceId == null || !spaceIds.contains(spaceId)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><a id=\"ad\" href=\"http://")
                .append(escape(exchange.getRequestHeaders().getFirst("Host"))).append("/click?spaceid=").append(escape(spaceId))
                .append("\">Ad for space ").append(escape(spaceId)).append(", size ")
                .append(escape(String.valueOf(params.get("size")))).append("</a><ul>");
        for (Map.Entry<String, String> param : params.entrySet()) {
            html.append("<li>").append(escape(param.getKey())).append(": ").append(escape(param.getValue())).append("</li>");
        }
        html.append("</ul><button onclick=\"ormma.expand()\">expand</button>")
                .append("<button onclick=\"ormma.close()\">close</button></body></html>");
        byte[] body = html.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
