/*
 * Stand-in for the OTA server, which can't be had: a small HTTP server on 127.0.0.1 at a free
 * port. It serves the model files under <folder>/<alg>/<version>/, the last version by name of
 * each algorithm. To a posted head it answers "revert" when device_info carries a non-zero
 * error_code, "update" listing each file with its URL and size when a posted algorithm's version
 * differs from the one it serves, and an empty answer otherwise. Files are served honouring Range.
 * It also takes requests in absolute form, as an HTTP proxy sends them, so it can stand for a
 * proxy in front of itself. It keeps each posted head and each request line it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtaServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final File folder;
    private final List<JSONObject> heads = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int delayMs = 0;

    public OtaServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ota", this::answer);
        server.createContext("/files/", this::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The OTA URL to post heads to. */
    public String url() {
        return base() + "/ota";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each posted head, in order. */
    public List<JSONObject> heads() {
        return heads;
    }

    /** Each request as "METHOD target", the target as it came (absolute through a proxy). */
    public List<String> requests() {
        return requests;
    }

    /** Holds each file answer back that long, as a slow link does. */
    public void setDelay(int millis) {
        delayMs = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            JSONObject head = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            heads.add(head);
            JSONObject reply = reply(head);
            byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private JSONObject reply(JSONObject head) throws JSONException {
        JSONObject device = head.optJSONObject("device_info");
        int errorCode = device == null ? 0 : device.optInt("error_code");
        if (errorCode != 0) {
            return new JSONObject().put("info_type", "revert").put("error_code", errorCode);
        }
        JSONArray files = new JSONArray();
        JSONArray algorithms = head.optJSONArray("algorithms");
        for (int i = 0; algorithms != null && i < algorithms.length(); i++) {
            JSONObject alg = algorithms.getJSONObject(i);
            String name = alg.optString("name");
            String[] versions = new File(folder, name).list();
            if (name.isEmpty() || versions == null || versions.length == 0) {
                continue;
            }
            Arrays.sort(versions);
            String served = versions[versions.length - 1];
            File[] servedFiles = new File(folder, name + "/" + served).listFiles(File::isFile);
            if (served.equals(alg.optString("version")) || servedFiles == null) {
                continue;
            }
            Arrays.sort(servedFiles);
            for (File file : servedFiles) {
                files.put(new JSONObject().put("alg", name).put("version", served).put("name", file.getName())
                        .put("url", base() + "/files/" + name + "/" + served + "/" + file.getName())
                        .put("size", file.length()));
            }
        }
        return files.length() == 0 ? null : new JSONObject().put("info_type", "update").put("files", files);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
        try (HttpExchange ex = exchange) {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length())).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Thread.sleep(delayMs);
            long length = file.length();
            long start = 0;
            long end = length - 1;
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            boolean ranged = matcher != null && matcher.matches();
            if (ranged) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                if (start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            byte[] body = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(body);
            }
            ex.sendResponseHeaders(ranged ? 206 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
