// Stand-in for the Hydna realtime channel client (not served by any registry): a channel on the
// relay of stubs/java/backend, over TCP with one UTF-8 line a frame, "<KIND> <payload>" (backslash,
// newline and carriage return escaped as \\, \n and \r): "OPEN <path>" answered by "OPENED <path>",
// then DATA and SIGNAL frames both ways, and CLOSE. Subclasses override the on* callbacks.
package com.hydna;

import android.util.Log;

import backend.Relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Channel {
    private static final String LOGTAG = "Channel";
    private static final int TIMEOUT = 10000;

    private final Object lock = new Object();
    private Socket socket;
    private OutputStream out;
    private boolean connected;
    private boolean closing;

    /**
     * Opens the path of url ("host:port/path", optionally with "scheme://" before it) on the
     * relay and returns once the relay has confirmed it. onConnect and then every frame received
     * are reported on the channel's reader thread. The relay knows no modes, so mode is not used.
     */
    public void connect(String url, int mode) throws ChannelException {
        if (url == null) {
            throw new ChannelException("No channel url");
        }
        String rest = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port;
        try {
            port = colon < 0 ? 80 : Integer.parseInt(hostPort.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new ChannelException("Bad port in channel url " + url, e);
        }

        final Socket s = new Socket();
        synchronized (lock) {
            if (socket != null) {
                throw new ChannelException("Channel is already open or opening");
            }
            socket = s;
        }
        try {
            s.connect(new InetSocketAddress(host, port), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream o = s.getOutputStream();
            writeFrame(o, "OPEN " + path);
            String line = in.readLine();
            while (line != null && !line.equals("OPENED") && !line.startsWith("OPENED ")) {
                line = in.readLine();
            }
            if (line == null) {
                throw new ChannelException("Relay closed the connection before opening " + path);
            }
            s.setSoTimeout(0);
            final String opened = line.length() > 7 ? Relay.unescape(line.substring(7)) : path;
            synchronized (lock) {
                out = o;
                connected = true;
            }
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s, in, opened);
                }
            }, "Channel " + path);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            drop(s);
            throw new ChannelException("Could not open channel " + url + ": " + e.getMessage(), e);
        } catch (ChannelException e) {
            drop(s);
            throw e;
        }
    }

    /**
     * Sends data to every connection open on the path (this one included).
     */
    public void send(String data) throws ChannelException {
        write("DATA", data);
    }

    /**
     * Emits a signal to every connection open on the path (this one included).
     */
    public void emit(String data) throws ChannelException {
        write("SIGNAL", data);
    }

    /**
     * Tells the relay, closes the socket and reports onClose (not as an error).
     */
    public void close() throws ChannelException {
        Socket s;
        OutputStream o;
        synchronized (lock) {
            if (!connected || closing) {
                throw new ChannelException("Channel is not open");
            }
            closing = true;
            s = socket;
            o = out;
        }
        try {
            writeFrame(o, "CLOSE");
        } catch (IOException e) {
            // the socket is closed below anyway
        }
        closeQuietly(s);
        finish(s, null);
    }

    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    public boolean isClosing() {
        synchronized (lock) {
            return closing;
        }
    }

    public void onConnect(ChannelEvent event) {
    }

    public void onMessage(ChannelEvent event) {
    }

    public void onSignal(ChannelEvent event) {
    }

    public void onClose(ChannelCloseEvent event) {
    }

    private void read(Socket s, BufferedReader in, String path) {
        String reason;
        try {
            deliver(null, new ChannelEvent(path));
            String line;
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                String kind = space < 0 ? line : line.substring(0, space);
                deliver(kind, new ChannelEvent(space < 0 ? "" : Relay.unescape(line.substring(space + 1))));
            }
            reason = "Connection closed by the relay";
        } catch (IOException e) {
            reason = "Connection lost: " + e.getMessage();
        }
        finish(s, reason);
    }

    /**
     * kind null is the open event; frames of other kinds are ignored.
     */
    private void deliver(String kind, ChannelEvent event) {
        try {
            if (kind == null) {
                onConnect(event);
            } else if (kind.equals("DATA")) {
                onMessage(event);
            } else if (kind.equals("SIGNAL")) {
                onSignal(event);
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Channel callback failed", e);
        }
    }

    /**
     * Reports onClose once per connection: as an error with the reason unless close() ended it.
     */
    private void finish(Socket s, String reason) {
        boolean error;
        synchronized (lock) {
            if (socket != s) {
                return;
            }
            error = !closing;
            socket = null;
            out = null;
            connected = false;
            closing = false;
        }
        closeQuietly(s);
        onClose(new ChannelCloseEvent(error, error ? reason : null));
    }

    private void write(String kind, String payload) throws ChannelException {
        Socket s;
        OutputStream o;
        synchronized (lock) {
            if (!connected || closing) {
                throw new ChannelException("Channel is not open");
            }
            s = socket;
            o = out;
        }
        try {
            writeFrame(o, kind + " " + Relay.escape(payload));
        } catch (IOException e) {
            // the reader then sees the broken connection and reports it
            closeQuietly(s);
            throw new ChannelException("Could not write to the channel: " + e.getMessage(), e);
        }
    }

    private void drop(Socket s) {
        synchronized (lock) {
            if (socket == s) {
                socket = null;
                out = null;
                connected = false;
            }
        }
        closeQuietly(s);
    }

    private static void writeFrame(OutputStream o, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (o) {
            o.write(bytes);
            o.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
