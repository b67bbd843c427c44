/*
 * Runs ViewerMain as a child JVM against a StandInServer and a small HTTP server on loopback. It
 * steers the viewer with the server's commands and checks the effects from outside: the hello, the
 * page paths requested, the DevTools targets on a debug port, and the exit code. Each test is
 * skipped unless it runs on linux-amd64 with a display. home is static, so the data directory, log
 * and unpacked bundle persist across tests, while both servers, the debug port and the process are
 * made fresh for each test and torn down in stop.
 */
package de.dn.synapse.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.stub.StandInServer;

import java.awt.GraphicsEnvironment;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ViewerMain in its own process, as the README starts it, against the stand-in server and pages
 * served on loopback. Needs CEF's natives, which Maven Central serves for linux-amd64 only.
 */
class ViewerMainTest {

    /** Shared by all tests, so the CEF bundle is unpacked once. */
    @TempDir
    static Path home;

    private final String userHome = System.getProperty("user.home");
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    /** Paths the pages' server was asked for. */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer pages;
    private StandInServer server;
    private Process viewer;
    private int debugPort;

    @BeforeEach
    void start() throws Exception {
        assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"),
                "JCEF 146 natives (jcef-natives-linux-amd64) are served for linux-amd64 only");
        assumeFalse(GraphicsEnvironment.isHeadless(), "no X display: run the tests as the README says");
        System.setProperty("user.home", home.toString());
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            // Favicon requests are left out, so the queue holds only page loads, which the tests
            // count by polling.
            if (!exchange.getRequestURI().getPath().equals("/favicon.ico")) {
                requests.add(exchange.getRequestURI().getPath());
            }
            // Every path gets the same body; only at /opener does its script call window.open for
            // /popup, which popUpIsBlocked expects never to be requested.
            byte[] body = ("<!doctype html><title>page</title><script>"
                    + "if (location.pathname == '/opener') window.open('/popup');</script>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        server = new StandInServer(UUID.randomUUID().toString(), printed::add);
        server.start();
        // Takes a port that is free now and passes it to the viewer as SYNAPSE_DEBUG_PORT;
        // devtoolsOpensChromiumDevTools later reads its /json target list.
        try (ServerSocket socket = new ServerSocket(0)) {
            debugPort = socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (viewer != null) {
            // Any child processes the viewer started are killed first, since forcibly destroying
            // the parent does not end its descendants.
            viewer.descendants().forEach(ProcessHandle::destroyForcibly);
            viewer.destroyForcibly().waitFor();
        }
        if (server != null) {
            server.stop();
            pages.stop(0);
        }
        System.setProperty("user.home", userHome);
    }

    @Test
    void startsInKioskModeAndSaysHelloWithEveryMonitor() throws Exception {
        Map<String, Object> hello = startViewer("--kiosk");
        // Two entries, one for each screen of the README's display.
        assertEquals(2, ((List<?>) hello.get("monitors")).size());
        assertTrue(viewer.isAlive());
    }

    @Test
    void assignLoadsAChangedUrlOnceAndReloadFetchesItAgain() throws Exception {
        startViewer("--windowed");
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/page";
        server.command("assign :0.0 " + url);
        assertEquals("/page", requests.poll(20, TimeUnit.SECONDS));
        // Repeating the same URL for ":0.0", and assigning to a monitor that does not exist, must
        // fetch nothing; the 3 s poll returning null shows that no request came.
        server.command("assign :0.0 " + url);
        server.command("assign :7.7 " + url);
        assertNull(requests.poll(3, TimeUnit.SECONDS));
        // Reload fetches the current URL again even though it is unchanged.
        server.command("reload :0.0");
        assertEquals("/page", requests.poll(20, TimeUnit.SECONDS));
        // A hidden window forgets its URL, so the same assign fetches the page again.
        server.command("hide :0.0");
        server.command("assign :0.0 " + url);
        assertEquals("/page", requests.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void devtoolsOpensChromiumDevTools() throws Exception {
        startViewer("--windowed");
        server.command("devtools :0.0");
        String targets = "";
        for (int i = 0; i < 40 && !targets.contains("devtools://"); i++) {
            Thread.sleep(250);
            targets = new String(URI.create("http://127.0.0.1:" + debugPort + "/json").toURL().openStream()
                    .readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(targets.contains("devtools://"), targets);
    }

    @Test
    void rescanSendsTheMonitors() throws Exception {
        startViewer("--windowed");
        server.command("rescan");
        // The first message the viewer sends after its hello, in answer to rescan, must be of type
        // monitors.
        assertEquals("monitors", ViewerProtocol.type(ViewerProtocol.parse(nextMessage())));
    }

    @Test
    void quitMessageEndsTheProcess() throws Exception {
        startViewer("--windowed");
        server.command("quit");
        // waitFor returns true only if the process ended within 20 s, and exit code 0 means a
        // normal exit.
        assertTrue(viewer.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, viewer.exitValue());
    }

    @Test
    void popUpIsBlocked() throws Exception {
        startViewer("--windowed");
        server.command("assign :0.0 http://127.0.0.1:" + pages.getAddress().getPort() + "/opener");
        assertEquals("/opener", requests.poll(20, TimeUnit.SECONDS));
        // Only /opener arrives; a null poll over 3 s shows that /popup was never requested.
        assertNull(requests.poll(3, TimeUnit.SECONDS));
    }

    /** Starts ViewerMain with the README's JVM options and returns its hello. */
    private Map<String, Object> startViewer(String flag) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // cef.jvm.args holds the JVM options separated by single spaces, so no option may itself
        // contain a space.
        command.addAll(List.of(System.getProperty("cef.jvm.args").split(" ")));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ViewerMain.class.getName(), flag));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The same data directory as the stand-in's, where it wrote endpoint.json.
        builder.environment().put("XDG_DATA_HOME", OsHome.directory().getParent().toString());
        builder.environment().put("SYNAPSE_DEBUG_PORT", Integer.toString(debugPort));
        // Not inherited: the test JVM's standard output talks to Maven.
        viewer = builder.redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("viewer.log").toFile())).start();
        Map<String, Object> hello = ViewerProtocol.parse(nextMessage());
        assertEquals("hello", ViewerProtocol.type(hello));
        return hello;
    }

    /** The next message the stand-in received from the viewer; the first start unpacks CEF. */
    private String nextMessage() throws InterruptedException {
        String line;
        do {
            // A null after 120 s fails the test instead of waiting forever, and lines other than
            // received messages are skipped.
            line = printed.poll(120, TimeUnit.SECONDS);
            assertTrue(line != null, "the viewer sent nothing");
        } while (!line.startsWith("<- "));
        return line.substring(3);
    }
}
