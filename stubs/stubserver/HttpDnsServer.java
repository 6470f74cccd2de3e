// Stand-in for the HTTP DNS server and its report collector (see the class comment).
package stubserver;

import codec.NetUtil;
import security.SecureStorage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the HTTP DNS server and its report collector. Answers
 * GET /d?dn=HEX&clientip=1&ttl=1&id=..[&type=aaaa] from a hosts-style file ("ip name..." lines),
 * encrypted under its key with SecureStorage's cipher; an unknown name gets an empty line. Any
 * other request is taken as a report and printed. Binds 127.0.0.1 only.
 * Args: key hostsFile port [ttlSeconds].
 */
public final class HttpDnsServer implements HttpHandler {
    private final Map<String, List<String>> inet = new HashMap<>();
    private final Map<String, List<String>> inet6 = new HashMap<>();
    private final String key;
    private final long ttl;
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public HttpDnsServer(String key, String hostsFile, int port, long ttl) throws IOException {
        this.key = key;
        this.ttl = ttl;
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length && NetUtil.isIp(fields[0]); i++) {
                (NetUtil.isIpv4(fields[0]) ? inet : inet6)
                        .computeIfAbsent(fields[i].toLowerCase(), k -> new ArrayList<>()).add(fields[0]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HttpDnsServer dns = new HttpDnsServer(args[0], args[1], Integer.parseInt(args[2]),
                args.length > 3 ? Long.parseLong(args[3]) : 60);
        System.out.println("HTTP DNS stub on 127.0.0.1:" + dns.server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply = "";
        if ("/d".equals(exchange.getRequestURI().getPath())) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            byte[] name = SecureStorage.crypt(key, NetUtil.toBytes(query.getOrDefault("dn", "")), 0);
            List<String> ips = name == null ? null : ("aaaa".equals(query.get("type")) ? inet6 : inet)
                    .get(new String(name, StandardCharsets.UTF_8).toLowerCase());
            String line = ips == null ? "" : String.join(";", ips)
                    + ("1".equals(query.get("ttl")) ? "," + ttl : "")
                    + ("1".equals(query.get("clientip")) ? "|" + exchange.getRemoteAddress().getAddress().getHostAddress() : "");
            System.out.println("dns " + (name == null ? "?" : new String(name, StandardCharsets.UTF_8))
                    + " " + query.getOrDefault("type", "a") + " -> " + line);
            if (!line.isEmpty()) {
                reply = NetUtil.toHex(SecureStorage.crypt(key, line.getBytes(StandardCharsets.UTF_8), 1));
            }
        } else {
            String report = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), "UTF-8");
            reports.add(report);
            System.out.println("report " + report);
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
