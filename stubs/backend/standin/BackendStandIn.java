// Stand-in for the app's backend server, which can't be had here: a small in-memory HTTP server on
// 127.0.0.1 that answers the app's ICwebserviceApi calls (JSON or multipart POSTs of apiInfo and parameters, the
// API paths listed in Backend.call; GETs of its pages, images and files) from state seeded by stubs/backend/seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POSTs with status 200 and a JSON body: path, apiInfo and parameters (from JSON fields,
 * or from multipart parts named apiInfo, parameters and image) go to Backend.call, a
 * RuntimeException while reading becomes Backend.fail, and the serialized reply passes through
 * backend.expand. All backend work runs under the Backend's monitor, so requests never touch its
 * state concurrently. Other methods get terms, policy or pages/ HTML when Backend.page has it,
 * then the placeholder PNG for img/, then files/<key>/<any> from uploads, else 404. Multipart is
 * split by scanning bytes for CRLF--boundary after prepending a CRLF, so the first delimiter
 * matches too.
 */
public final class BackendStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** One part of a multipart request: its file name ("" when none) and bytes. */
    record Part(String filename, byte[] bytes) {
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    private final HttpServer server;
    private final Backend backend;

    private BackendStandIn(HttpServer server, Backend backend) {
        this.server = server;
        this.backend = backend;
    }

    /**
     * Starts the server on 127.0.0.1 ({@code port} 0 = a free port), seeded from the file named by the
     * system property {@code backend.seed} (default {@code stubs/backend/seed.json}).
     */
    public static BackendStandIn start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Backend backend = new Backend(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")), base);
            BackendStandIn standIn = new BackendStandIn(server, backend);
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return backend.base; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn standIn = start(Integer.getInteger("backend.port", 8089));
        System.out.println("Backend stand-in listening at " + standIn.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestMethod().equals("POST")) {
                serveGet(ex, path);
                return;
            }
            String reply;
            synchronized (backend) {
                JsonObject json;
                try {
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (type.startsWith("multipart/")) {
                        Map<String, Part> parts = multipart(body, type);
                        json = backend.call(path, parse(parts.get("apiInfo")), parse(parts.get("parameters")), parts.get("image"));
                    } else {
                        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                        json = backend.call(path, request.getAsJsonObject("apiInfo"), request.getAsJsonObject("parameters"), null);
                    }
                } catch (RuntimeException e) {
                    json = Backend.fail("The request could not be read: " + e.getMessage());
                }
                reply = backend.expand(GSON.toJson(json));
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Pages, placeholder images and stored uploads; no envelope, no token. */
    private void serveGet(HttpExchange ex, String path) throws IOException {
        String page = path.equals("static/terms.php") ? "terms" : path.equals("static/policy.php") ? "policy"
                : path.startsWith("pages/") ? path.substring(6) : null;
        synchronized (backend) {
            String html = page == null ? null : backend.page(page);
            if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("img/")) {
                send(ex, 200, "image/png", backend.placeholder);
                return;
            }
            String[] f = path.split("/");
            Backend.Upload upload = f.length == 3 && f[0].equals("files") ? backend.uploads.get(f[1]) : null;
            if (upload != null) {
                send(ex, 200, upload.type(), upload.bytes());
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length); // 0 would mean chunked
        ex.getResponseBody().write(bytes);
    }

    private static JsonObject parse(Part part) {
        return part == null ? new JsonObject() : JsonParser.parseString(part.text()).getAsJsonObject();
    }

    /** Splits a multipart/form-data body into its parts by name. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw new IllegalArgumentException("no multipart boundary");
        byte[] all = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(all, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= all.length && all[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, blankLine, start);
            if (next < 0 || headersEnd < 0) break;
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : "",
                        Arrays.copyOfRange(all, headersEnd + blankLine.length, next)));
            }
            at = next;
        }
        return parts;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
