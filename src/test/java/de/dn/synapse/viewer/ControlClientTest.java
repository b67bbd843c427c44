/*
 * Runs ControlClient against a StandInServer in the same JVM and reads two queues: printed holds
 * the server's output lines, and heard holds what the client's listener was told. Each test points
 * user.home at a fresh temporary folder, where the server writes endpoint.json and the client
 * looks for it. stop ends the client before the server and only then restores user.home.
 */
package de.dn.synapse.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.stub.StandInServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ControlClient against the stand-in server; the build removes XDG_DATA_HOME, so user.home decides. */
class ControlClientTest {

    private static final List<MonitorInfo> MONITORS =
            List.of(new MonitorInfo(":0.0", "Monitor 1", 0, 0, 1920, 1080, 1.0, true));

    private final String userHome = System.getProperty("user.home");
    /** What the stand-in printed: "<- " for each message from the viewer. */
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    /** What the listener heard: "connected", the message's type, or the reason of a disconnect. */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final ControlClient client = new ControlClient(() -> MONITORS, new ControlClient.Listener() {
        @Override
        public void connected() {
            heard.add("connected");
        }

        @Override
        public void message(Map<String, Object> message) {
            // Type and monitor are joined by a space, so a reload of ":0.0" arrives as "reload
            // :0.0", and a message without a monitor ends in "null".
            heard.add(ViewerProtocol.type(message) + " " + ViewerProtocol.string(message, "monitor"));
        }

        @Override
        public void disconnected(String reason) {
            heard.add(reason);
        }
    });
    private StandInServer server;

    @TempDir
    Path home;

    @BeforeEach
    void pointHomeAtTemporaryFolder() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stop() throws Exception {
        client.stop();
        if (server != null) {
            server.stop();
        }
        System.setProperty("user.home", userHome);
    }

    @Test
    void helloComesFirstAndServerMessagesReachTheListener() throws Exception {
        startServer("secret");
        client.start();
        assertEquals("connected", next(heard));
        Map<String, Object> hello = ViewerProtocol.parse(nextMessage());
        assertEquals("hello", ViewerProtocol.type(hello));
        assertEquals("secret", ViewerProtocol.string(hello, "token"));
        // Gson parses the monitors array into a list of maps, so the id is reached by casting
        // through List and Map.
        assertEquals(":0.0", ((Map<?, ?>) ((List<?>) hello.get("monitors")).get(0)).get("id"));

        assertTrue(server.command("reload :0.0"));
        assertEquals("reload :0.0", next(heard));
    }

    @Test
    void wrongTokenIsRejected() throws Exception {
        startServer("secret");
        // Rewrites the token in endpoint.json after the server wrote it, so the client's hello
        // carries the wrong token. The connection still opens first, hence "connected" before the
        // rejection reason.
        Files.writeString(endpointFile(), Files.readString(endpointFile()).replace("secret", "wrong"));
        client.start();
        assertEquals("connected", next(heard));
        assertEquals("Vom Server abgelehnt: falsches Token", next(heard));
    }

    @Test
    void reportsWaitingThenUnreachable() throws Exception {
        // No server has run in this fresh home, so there is no endpoint.json yet, and the first
        // thing heard is the waiting reason.
        client.start();
        assertEquals("Warte auf den Synapse-Server …", next(heard));
        int closedPort;
        // Binding port 0 and closing the socket gives a port that was free a moment ago and now
        // has no listener, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Files.createDirectories(OsHome.directory());
        Files.writeString(endpointFile(), "{\"controlPort\":" + closedPort + ",\"token\":\"t\"}");
        assertEquals("Server nicht erreichbar, neuer Versuch …", next(heard));
    }

    @Test
    void reconnectsWithNewHelloWhenServerIsBack() throws Exception {
        startServer("first");
        client.start();
        assertEquals("connected", next(heard));
        server.stop();
        assertEquals("Verbindung zum Server getrennt.", next(heard));

        // Drops the first connection's lines, so nextMessage finds the hello sent to the second
        // server, whose new endpoint.json carries the token "second".
        printed.clear();
        startServer("second");
        assertEquals("second", ViewerProtocol.string(ViewerProtocol.parse(nextMessage()), "token"));
    }

    private void startServer(String token) throws Exception {
        server = new StandInServer(token, printed::add);
        server.start();
        // Polls up to 100 times at 50 ms, about 5 s, because endpoint.json is written from onStart
        // and may not exist yet when start returns.
        for (int i = 0; i < 100 && !Files.exists(endpointFile()); i++) {
            Thread.sleep(50);
        }
    }

    private static Path endpointFile() {
        return OsHome.directory().resolve("endpoint.json");
    }

    /** The next message the stand-in received from the viewer. */
    private String nextMessage() throws InterruptedException {
        String line;
        do {
            // Skips other server lines, such as "viewer connected", until one has the "<- " prefix
            // of a received message.
            line = next(printed);
        } while (!line.startsWith("<- "));
        return line.substring(3);
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        String value = queue.poll(10, TimeUnit.SECONDS);
        assertTrue(value != null, "nothing arrived within 10 s");
        return value;
    }
}
