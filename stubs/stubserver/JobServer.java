// Stand-in for the game's pre-download job server: answers the job info for a token and serves the
// files of a folder. JDK only, so it runs outside Android:
//   mvn -q compile exec:java -Dexec.mainClass=stubserver.JobServer -Dexec.arguments=<folder>[,port[,allowed[,retryDelaySeconds]]]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class JobServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: JobServer <folder> [port=8080] [allowed=true] [retryDelaySeconds=0]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length <= 2 || Boolean.parseBoolean(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("JobServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
    }

    /**
     * GET /job?token=T lists the files of folder/T when that folder exists, else of the folder;
     * GET /files/<path> serves a file under the folder.
     */
    public static HttpServer start(File folder, int port, boolean allowed, int retryDelaySeconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/job", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String token = "";
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("token=")) {
                    token = URLDecoder.decode(param.substring(6), "UTF-8");
                }
            }
            String sub = !token.isEmpty() && !token.contains("..") && new File(folder, token).isDirectory() ? token + "/" : "";
            File[] files = new File(folder, sub).listFiles(File::isFile);
            if (files == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            Arrays.sort(files);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
            StringBuilder json = new StringBuilder("{\"allowed\":" + allowed + ",\"retryDelay\":" + retryDelaySeconds + ",\"files\":[");
            for (File file : files) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"pkg\":\"").append(escape(file.getName()))
                        .append("\",\"url\":\"").append(base).append(URLEncoder.encode(sub + file.getName(), "UTF-8").replace("%2F", "/").replace("+", "%20"))
                        .append("\",\"size\":").append(file.length())
                        .append(",\"md5\":\"").append(md5(file)).append("\"}");
            }
            send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
