// Stand-in (replacement) for the app's realtime channel service: a relay on localhost:8766 that
// speaks a plain line protocol. Each frame is one UTF-8 line, "<KIND> <payload>", with backslash,
// newline and carriage return in the payload escaped as \\, \n and \r. A connection sends
// "OPEN <path>" ("/consultants", "/consult/<hash>") and gets "OPENED <path>" back; every DATA or
// SIGNAL frame it sends then goes to every connection on that path, its own included; CLOSE ends
// the connection. The backend emits its own SIGNAL frames through emit().
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Relay {

    static final String CONSULTANTS = "/consultants";

    private final ServerSocket server;
    private final boolean daemon;
    private final Map<String, Set<Conn>> paths = new ConcurrentHashMap<>();

    private static final class Conn {
        final Socket socket;
        final Writer out;
        volatile String path;
        volatile int userId = -1;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    Relay(int port, boolean daemon) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.daemon = daemon;
    }

    void start() {
        thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Conn c = new Conn(server.accept());
                        thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(c);
                            }
                        }, "relay-conn");
                    } catch (IOException e) {
                        // accept fails only when the server socket closes
                    }
                }
            }
        }, "relay-accept");
    }

    private void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(daemon);
        t.start();
    }

    private void serve(Conn c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                int sp = line.indexOf(' ');
                String kind = sp < 0 ? line : line.substring(0, sp);
                String payload = sp < 0 ? "" : line.substring(sp + 1);
                if (kind.equals("OPEN")) {
                    open(c, unescape(payload));
                } else if (kind.equals("DATA") || kind.equals("SIGNAL")) {
                    String path = c.path;
                    if (path == null)
                        continue;
                    if (kind.equals("DATA") && path.equals(CONSULTANTS))
                        noteKeepAlive(c, unescape(payload));
                    // the payload is passed on as it came, still escaped
                    broadcast(path, kind + " " + payload);
                } else if (kind.equals("CLOSE")) {
                    break;
                }
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            drop(c);
        }
    }

    private void open(Conn c, String path) {
        leave(c);
        // frames for the path wait on the lock until OPENED is out
        synchronized (c) {
            c.path = path;
            paths.computeIfAbsent(path, k -> ConcurrentHashMap.newKeySet()).add(c);
            send(c, "OPENED " + escape(path));
        }
    }

    private void leave(Conn c) {
        String old = c.path;
        if (old != null) {
            Set<Conn> set = paths.get(old);
            if (set != null)
                set.remove(c);
        }
        c.path = null;
    }

    private void drop(Conn c) {
        leave(c);
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * keep_alive frames on the consultants path tell which user a connection belongs to.
     */
    private void noteKeepAlive(Conn c, String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject())
                return;
            JsonObject o = e.getAsJsonObject();
            if (o.has("type") && "keep_alive".equals(o.get("type").getAsString()) && o.has("data")) {
                JsonObject data = o.getAsJsonObject("data");
                if (data.has("userId"))
                    c.userId = data.get("userId").getAsInt();
            }
        } catch (RuntimeException e) {
            // not a keep-alive
        }
    }

    private void broadcast(String path, String line) {
        Set<Conn> set = paths.get(path);
        if (set != null)
            for (Conn c : set.toArray(new Conn[0]))
                send(c, line);
    }

    private void send(Conn c, String line) {
        try {
            synchronized (c) {
                c.out.write(line);
                c.out.write('\n');
                c.out.flush();
            }
        } catch (IOException e) {
            drop(c);
        }
    }

    /**
     * Sends a SIGNAL frame from the server itself to every connection on the path.
     */
    void emit(String path, String text) {
        broadcast(path, "SIGNAL " + escape(text));
    }

    /**
     * Takes every connection off its path but leaves its socket open: a link gone dead, whose
     * frames go nowhere and which gets none.
     */
    void stall() {
        for (Set<Conn> set : paths.values())
            for (Conn c : set.toArray(new Conn[0]))
                leave(c);
    }

    /**
     * Closes every connection, as a restart of the relay would.
     */
    void dropAll() {
        for (Set<Conn> set : paths.values())
            for (Conn c : set.toArray(new Conn[0]))
                drop(c);
    }

    /**
     * Ids of the users that have a connection open on the consultants path (known from their
     * keep-alives).
     */
    Set<Integer> consultants() {
        Set<Integer> ids = new HashSet<>();
        Set<Conn> set = paths.get(CONSULTANTS);
        if (set != null)
            for (Conn c : set)
                if (c.userId > 0)
                    ids.add(c.userId);
        return ids;
    }

    /** Also used by the channel client of stubs/java/com/hydna; null is sent as an empty payload. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
