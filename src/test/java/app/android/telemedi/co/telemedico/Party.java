/*
 * Plays the other side of a job as a second client of the backend, over its HTTP API and its
 * line-based channel relay. The constructor logs in with Basic credentials and keeps the session
 * cookie, which open then attaches to every later request. get, post and upload all build a
 * connection with open and hand it to read, which sends any form body and parses the JSON answer.
 * Channel is separate: it opens one relay path, and a background thread queues incoming frames
 * until await finds one containing the wanted text.
 */
package app.android.telemedi.co.telemedico;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other party of a job, played through the replacement backend's own interface: its REST
 * calls (with the session cookie of its login) and its channel relay.
 */
final class Party {

    /**
     * Endpoints are appended as given, so each one carries its own path segments and trailing
     * slash, as in "createConsultation/".
     */
    private static final String API = "http://localhost:8765/api/en/";
    /**
     * Stays empty until login succeeds, so the login request itself goes out with an empty Cookie
     * header.
     */
    private String cookie = "";

    /** Logs in as the given account, as any client of the backend would. */
    Party(String email, String password) throws Exception {
        HttpURLConnection c = open("login", "POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // read sends the body, so "rememberMe=true" goes out as a urlencoded form next to the
        // Authorization header.
        JsonObject answer = read(c, "rememberMe=true");
        // Fails the constructor at once, so a test never goes on as a party without a session.
        if (!answer.get("success").getAsBoolean()) {
            throw new IllegalStateException("login failed: " + answer);
        }
        // Keeps only the name=value part before the first ';' and drops attributes such as the
        // path. getHeaderField returns the last value if the header repeats.
        cookie = c.getHeaderField("Set-Cookie").split(";")[0];
    }

    JsonObject get(String endpoint) throws Exception {
        return read(open(endpoint, "GET"), null);
    }

    /** POSTs the given name, value pairs as a form. */
    JsonObject post(String endpoint, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs alternate name, value, and only values are encoded: post(e, "a", "b c", "d", "e")
        // sends "a=b+c&d=e". An odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // With no pairs the form is "", which is not null, so an empty urlencoded body is still
        // posted.
        return read(open(endpoint, "POST"), form.toString());
    }

    /** POSTs a file as the multipart part "qqfile", as an upload form does. */
    JsonObject upload(String endpoint, String filename, byte[] data) throws Exception {
        HttpURLConnection c = open(endpoint, "POST");
        // Output must be enabled and the header set before getOutputStream, since the request is
        // sent from then on.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=PartyBoundary");
        try (OutputStream out = c.getOutputStream()) {
            // The one part has no Content-Type of its own. The boundary string must match the
            // header's and must not occur in the data.
            out.write(("--PartyBoundary\r\nContent-Disposition: form-data; name=\"qqfile\"; filename=\"" + filename + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--PartyBoundary--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The body is already written, so a null form tells read not to touch the output again.
        return read(c, null);
    }

    private HttpURLConnection open(String endpoint, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + endpoint).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        return c;
    }

    private static JsonObject read(HttpURLConnection c, String form) throws Exception {
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode performs the request. For status 400 and above the error stream is read,
        // so a failing endpoint still returns its JSON instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The body must be a JSON object; an array or plain value makes getAsJsonObject throw.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** A connection to one path of the channel relay ("/consultants", "/consult/<hash>"). */
    static final class Channel implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        /**
         * Unbounded queue filled by the reader thread and emptied by await; frames nobody awaits
         * stay queued.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        Channel(String path) throws Exception {
            socket = new Socket("localhost", 8766);
            // Autoflush on println sends each command line at once.
            out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("OPEN " + path);
            // The first reply line must start with OPENED before any frame is read, so the reader
            // thread only ever sees frames.
            if (!in.readLine().startsWith("OPENED")) {
                throw new IllegalStateException("relay refused " + path);
            }
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        // Drops everything up to the first space, which is the frame's kind, then
                        // turns escaped newlines and backslashes back into characters. A line with
                        // no space is kept whole, since indexOf gives -1.
                        frames.add(line.substring(line.indexOf(' ') + 1).replace("\\n", "\n").replace("\\\\", "\\"));
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread, so a reader blocked on an open socket does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void emit(String json) {
            // Backslashes are escaped before newlines, so the JSON travels as one line and the
            // reader's unescaping gives it back.
            out.println("SIGNAL " + json.replace("\\", "\\\\").replace("\n", "\\n"));
        }

        /** The next frame whose payload contains the text, waiting up to ten seconds. */
        String await(String text) throws Exception {
            // Each poll waits only for the time left before the deadline; Math.max keeps the wait
            // at one millisecond at least, after which a null poll ends the loop.
            long end = System.currentTimeMillis() + 10000;
            for (String f; (f = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                // Frames that don't match are consumed and lost. Awaiting "b" with "a" and "b"
                // queued drops "a".
                if (f.contains(text)) {
                    return f;
                }
            }
            // An AssertionError, so JUnit reports a missing frame as a test failure.
            throw new AssertionError("no frame with " + text);
        }

        @Override
        public void close() throws Exception {
            // CLOSE goes to the relay before the socket closes. The reader's resulting exception
            // is swallowed.
            out.println("CLOSE");
            socket.close();
        }
    }
}
