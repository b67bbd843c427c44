package de.dn.synapse.viewer;

import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the control connection to the local Synapse server. It reads the endpoint and token from the
 * data directory, retries until a server is running, sends {@code hello}, and forwards every inbound
 * message to a {@link Listener}. Outbound messages go through {@link #send(String)}, which is
 * synchronized so that only one write is in flight at a time.
 */
final class ControlClient {

    private static final Logger log = Logger.getLogger(ControlClient.class.getName());

    /** Wait between connection attempts. */
    private static final long RETRY_MILLIS = 1_000;

    /** Receives control messages. Not called on the EDT. */
    interface Listener {

        /** The connection is established and {@code hello} has been sent. */
        void connected();

        /** A control message arrived from the server. */
        void message(Map<String, Object> message);

        /** The connection was lost or never became available. */
        void disconnected(String reason);
    }

    private final Supplier<List<MonitorInfo>> monitors;
    private final Listener listener;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).build();

    private volatile boolean running = true;
    private volatile WebSocket socket;

    ControlClient(Supplier<List<MonitorInfo>> monitors, Listener listener) {
        this.monitors = monitors;
        this.listener = listener;
    }

    /** Starts the connection thread. */
    void start() {
        // Daemon so this thread never keeps the JVM alive after the viewer quits.
        Thread thread = new Thread(this::loop, "jsdos-control");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops reconnecting and closes the current socket, if any. */
    void stop() {
        running = false;
        WebSocket current = socket;
        if (current != null) {
            current.abort();
        }
    }

    /**
     * Sends one JSON message to the server. A message that cannot be sent is simply dropped — the
     * control channel is best-effort.
     */
    synchronized void send(String json) {
        WebSocket current = socket;
        if (current == null) {
            return;
        }
        try {
            // The wait is capped at five seconds so a stalled socket cannot hold the lock forever;
            // on timeout the message is dropped and the next caller proceeds.
            current.sendText(json, true).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.log(Level.FINE, "Send failed", e);
        }
    }

    private void loop() {
        // Only report a change of the reason, so a server that stays away does not flood the listener.
        String lastReason = null;
        while (running) {
            // Re-read every round, because a restarted server may write a new port and token.
            Optional<OsHome.Endpoint> endpoint = OsHome.read();
            if (endpoint.isEmpty()) {
                lastReason = report(lastReason, "Warte auf den Synapse-Server …");
                pause();
                continue;
            }
            CompletableFuture<String> closed = new CompletableFuture<>();
            try {
                URI uri = URI.create("ws://127.0.0.1:" + endpoint.get().controlPort() + "/control");
                WebSocket ws = http.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(3))
                        .buildAsync(uri, new Receiver(closed))
                        .get(5, TimeUnit.SECONDS);
                // Published before hello so send() can see the socket; stop() also reads it to
                // abort a live connection.
                socket = ws;
                // Hello must be the first message on a new socket, so it is sent before the
                // listener learns of the connection.
                send(ViewerProtocol.hello(endpoint.get().token(), monitors.get()));
                lastReason = null;
                listener.connected();
                // Blocks this thread until the Receiver completes the future on close, error or
                // reject; the first completion wins and later ones are ignored.
                String reason = closed.get();
                socket = null;
                // Passing null forces the reason out even if it matches the previous one, because
                // a connected phase lay in between.
                lastReason = report(null, reason);
            } catch (Exception e) {
                socket = null;
                lastReason = report(lastReason, "Server nicht erreichbar, neuer Versuch …");
            }
            pause();
        }
    }

    /** Notifies the listener only when the reason changed. Returns the reason for the next round. */
    private String report(String previous, String reason) {
        // Equality against the previous reason is the whole throttling rule; a null previous
        // always reports.
        if (!reason.equals(previous)) {
            listener.disconnected(reason);
        }
        return reason;
    }

    private void pause() {
        try {
            TimeUnit.MILLISECONDS.sleep(RETRY_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the loop, so an interrupt stops reconnecting.
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    /**
     * Buffers the possibly fragmented frames of one text message before forwarding it. Reports the
     * close or error so the loop can reconnect or explain a rejection.
     */
    private final class Receiver implements WebSocket.Listener {

        private final CompletableFuture<String> closed;
        private final StringBuilder buffer = new StringBuilder();

        Receiver(CompletableFuture<String> closed) {
            this.closed = closed;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments accumulate until last is true; the buffer is cleared after each whole
            // message so the next starts empty.
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                try {
                    Map<String, Object> message = ViewerProtocol.parse(text);
                    if ("reject".equals(ViewerProtocol.type(message))) {
                        // Let the loop re-read the endpoint and try again.
                        closed.complete("Vom Server abgelehnt: " + ViewerProtocol.string(message, "reason"));
                    } else {
                        listener.message(message);
                    }
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Unreadable control message", e);
                }
            }
            // Requests the next frame whether or not parsing succeeded, otherwise delivery would
            // stall.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete("Verbindung zum Server getrennt.");
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.complete("Verbindung zum Server unterbrochen.");
        }
    }
}
