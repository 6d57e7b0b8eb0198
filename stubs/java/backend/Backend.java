// Stand-in (replacement) for the app's backend server and its channel service: one program that
// serves the REST API (http://localhost:8765/api/<lang>/<endpoint>, see Api) with files and
// web pages, and runs the channel relay on localhost:8766 (see Relay). Seed data comes from
// the file named by the system property "backend.seed" (default stubs/backend-seed.json).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class Backend {

    public static final int HTTP_PORT = Integer.getInteger("backend.http.port", 8765);
    public static final int CHANNEL_PORT = Integer.getInteger("backend.channel.port", 8766);

    private static Backend running = null;

    private final Api api;
    private final Relay relay;
    private final HttpServer http;

    /** One uploaded multipart part. */
    static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    public static void main(String[] args) throws Exception {
        start(false);
        System.out.println("backend: REST on http://localhost:" + HTTP_PORT + "/api/<lang>/, channels on localhost:" + CHANNEL_PORT);
        new CountDownLatch(1).await();
    }

    /**
     * Starts both servers in this JVM on daemon threads, unless something already answers on the
     * REST port.
     */
    public static synchronized void startIfAbsent() {
        if (running != null || answers(HTTP_PORT))
            return;
        final Exception[] failure = new Exception[1];
        // threads started from a daemon thread are daemons too (the HTTP dispatcher included)
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    start(true);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "backend-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null)
            throw new IllegalStateException("backend did not start: " + failure[0], failure[0]);
    }

    /**
     * What the app logged through the log endpoint ("category: message"), when the backend runs
     * in this JVM.
     */
    public static synchronized List<String> logMessages() {
        return running == null ? new ArrayList<String>() : running.api.logMessages();
    }

    /**
     * Every channel link open now goes dead (its socket stays open, no frames pass either way), when
     * the backend runs in this JVM. New connections work.
     */
    public static synchronized void stallChannels() {
        if (running != null)
            running.relay.stall();
    }

    /**
     * Every channel connection open now is closed by the relay, when the backend runs in this JVM.
     */
    public static synchronized void dropChannels() {
        if (running != null)
            running.relay.dropAll();
    }

    private static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start(boolean daemon) throws IOException {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("backend.seed", "stubs/backend-seed.json")), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        running = new Backend(seed, daemon);
    }

    private Backend(JsonObject seed, final boolean daemon) throws IOException {
        relay = new Relay(CHANNEL_PORT, daemon);
        api = new Api(seed, relay, "http://localhost:" + HTTP_PORT);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(daemon);
            return t;
        }));
        http.createContext("/", this::handle);
        relay.start();
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Api.Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, Part> parts = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/"))
                parseMultipart(body, type, params, parts);
            else if (body.length > 0) {
                Charset charset = charset(type);
                parseForm(new String(body, charset), charset, params);
            }

            List<String> segs = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/"))
                if (!s.isEmpty())
                    segs.add(s);

            if (segs.size() >= 3 && segs.get(0).equals("api"))
                reply = api.call(segs.get(1), segs.subList(2, segs.size()), params, parts,
                        ex.getRequestHeaders().getFirst("Authorization"), cookie(ex, "SID"));
            else if (segs.size() >= 2 && segs.get(0).equals("files"))
                reply = api.file(segs.get(1));
            else if (segs.size() >= 3 && segs.get(0).equals("web"))
                reply = api.web(segs.get(1), segs.get(2));
            else
                reply = Api.fail(404, "unknown path " + ex.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Api.fail(500, "server error: " + e);
        }

        // signals go out before the answer, so a caller sees them no later than the response
        for (String[] signal : reply.signals)
            relay.emit(signal[0], signal[1]);

        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null)
            ex.getResponseHeaders().add("Set-Cookie", "SID=" + reply.cookie + "; Path=/");
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head)
                out.write(reply.body);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name))
                        return kv[1];
                }
        return null;
    }

    /** The form's charset: UTF-8 unless the Content-Type names another (UrlEncodedFormEntity says ISO-8859-1). */
    private static Charset charset(String type) {
        String name = type == null ? null : headerParam(type, "charset");
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static void parseForm(String text, Charset charset, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
    }

    /**
     * multipart/form-data: parts with a filename go to parts, the others are plain fields.
     */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, Part> parts) {
        String boundary = headerParam(type, "boundary");
        if (boundary == null)
            return;
        // ISO-8859-1 maps every byte to one char, so offsets stay byte offsets
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start))
                break;
            int headersEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next)
                break;
            Part part = new Part();
            String headers = new String(all.substring(start, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParam(h, "name");
                    part.filename = headerParam(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = h.substring(13).trim();
                }
            }
            part.data = all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (part.name != null) {
                if (part.filename != null)
                    parts.put(part.name, part);
                else
                    fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    /** A parameter of a header value, as in "form-data; name=\"x\"" or "text/plain; charset=UTF-8". */
    private static String headerParam(String header, String name) {
        for (String p : header.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name))
                return kv[1].trim().replaceAll("^\"|\"$", "");
        }
        return null;
    }
}
