/*
 * Stand-in of the Elasticsearch server that the platform logs to: on a free port of 127.0.0.1, it
 * keeps the documents posted to /<index>/_doc and answers GET /<index>/_search with all of them.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class EsStandIn {
    private static final Map<String, List<JSONObject>> INDICES = new ConcurrentHashMap<>();
    private static String url;

    private EsStandIn() {
    }

    /** Starts it, once, and answers its address. */
    public static synchronized String start() throws IOException {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", EsStandIn::handle);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return url;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length == 3 ? path[2] : "";
        List<JSONObject> docs = INDICES.computeIfAbsent(path.length > 1 ? path[1] : "", k -> new CopyOnWriteArrayList<>());
        JSONObject answer = new JSONObject();
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod()) && "_doc".equals(action)) {
            docs.add(JSON.parseObject(exchange.getRequestBody(), JSONObject.class));
            answer.put("result", "created");
            status = 201;
        } else if ("_search".equals(action)) {
            List<JSONObject> hits = docs.stream().map(doc -> new JSONObject().fluentPut("_source", doc)).collect(Collectors.toList());
            answer.put("hits", new JSONObject().fluentPut("total", hits.size()).fluentPut("hits", hits));
        } else {
            status = 404;
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
