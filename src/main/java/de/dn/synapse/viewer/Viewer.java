package de.dn.synapse.viewer;

import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.protocol.WindowAssignment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;

/**
 * The thin viewer: one CEF pane per monitor, fed by the Synapse server over the local control
 * connection. Navigation and visibility follow the server's window description.
 * <p>
 * All Swing work happens on the EDT. The {@link ControlClient} calls back from its own threads, so
 * every listener method hands its work over with {@code invokeLater}.
 */
final class Viewer implements ControlClient.Listener {

    private static final Logger log = Logger.getLogger(Viewer.class.getName());

    /** How often the monitor layout is polled. */
    private static final int MONITOR_POLL_MILLIS = 3_000;

    private final CefApp app;
    private final CefClient client;
    private final boolean kiosk;

    /** monitor id → its window. A LinkedHashMap keeps assignment order stable. */
    private final Map<String, MonitorWindow> windows = new LinkedHashMap<>();

    /**
     * Volatile because the ControlClient thread reads it for hello while the EDT replaces it.
     */
    private volatile List<MonitorInfo> monitors = List.of();
    private ControlClient control;
    private boolean connected;

    Viewer(CefApp app, CefClient client, boolean kiosk) {
        this.app = app;
        this.client = client;
        this.kiosk = kiosk;
    }

    /**
     * Creates one window per monitor showing a local status page, then starts polling the monitor
     * layout.
     */
    void start(ControlClient controlClient) {
        this.control = controlClient;
        syncMonitors(Monitors.detect());
        for (MonitorWindow window : windows.values()) {
            window.showLocal("Synapse startet", "Verbindung zum Server wird hergestellt …");
        }
        // Swing Timer fires on the EDT, so pollMonitors may touch windows directly.
        new Timer(MONITOR_POLL_MILLIS, event -> pollMonitors()).start();
    }

    /** A snapshot for the ControlClient thread. */
    List<MonitorInfo> monitors() {
        return monitors;
    }

    /** Called from the CefLifeSpanHandler whenever a browser has been created. */
    void browserCreated(CefBrowser browser) {
        SwingUtilities.invokeLater(() -> {
            for (MonitorWindow window : windows.values()) {
                // Matched by identity; a browser not belonging to any window is ignored.
                if (window.browser() == browser) {
                    window.browserCreated();
                }
            }
        });
    }

    // --- ControlClient.Listener (not called on the EDT) -------------------------------------

    @Override
    public void connected() {
        SwingUtilities.invokeLater(() -> {
            connected = true;
            log.info("Connected to server");
        });
    }

    @Override
    public void message(Map<String, Object> message) {
        SwingUtilities.invokeLater(() -> handle(message));
    }

    @Override
    public void disconnected(String reason) {
        SwingUtilities.invokeLater(() -> {
            connected = false;
            // Every window shows the reason on a local page.
            for (MonitorWindow window : windows.values()) {
                window.showLocal("Synapse", reason);
            }
        });
    }

    // --- Message handling (EDT) -------------------------------------------------------------

    private void handle(Map<String, Object> message) {
        String type = ViewerProtocol.type(message);
        // A message without a type would throw here on the EDT; unknown types are only logged.
        switch (type) {
            case "assign" -> assign(ViewerProtocol.windowsOf(message));
            case "reload" -> forTarget(ViewerProtocol.string(message, "monitor"), MonitorWindow::reload);
            case "devtools" -> forTarget(ViewerProtocol.string(message, "monitor"), MonitorWindow::openDevTools);
            case "rescan" -> rescan();
            case "quit" -> quit();
            default -> log.fine("Ignoring message " + type);
        }
    }

    private void assign(List<WindowAssignment> assignments) {
        for (WindowAssignment assignment : assignments) {
            // Monitors in the assignment that this host lacks are skipped; windows not mentioned
            // keep their state.
            MonitorWindow window = windows.get(assignment.monitorId());
            if (window == null) {
                // Unknown monitor on this host.
                continue;
            }
            if (assignment.visible()) {
                window.show(assignment.url());
            } else {
                window.hide();
            }
        }
    }

    /** {@code monitorId} is a monitor id, or null for all monitors. Ids unknown to this host are ignored. */
    private void forTarget(String monitorId, Consumer<MonitorWindow> action) {
        if (monitorId == null) {
            windows.values().forEach(action);
            return;
        }
        MonitorWindow window = windows.get(monitorId);
        if (window != null) {
            action.accept(window);
        }
    }

    // --- Monitor changes --------------------------------------------------------------------

    private void pollMonitors() {
        List<MonitorInfo> detected = Monitors.detect();
        // MonitorInfo equality decides whether anything changed, so an unchanged layout sends
        // nothing.
        if (!detected.equals(monitors)) {
            rescanWith(detected);
        }
    }

    private void rescan() {
        rescanWith(Monitors.detect());
    }

    private void rescanWith(List<MonitorInfo> detected) {
        log.info("Monitors: " + detected);
        syncMonitors(detected);
        if (connected) {
            String message = ViewerProtocol.monitors(detected);
            // send() waits for the socket; keep the EDT responsive.
            new Thread(() -> control.send(message), "jsdos-send").start();
        }
    }

    /**
     * Adds, repositions and removes windows so they match the detected monitors. Windows of monitors
     * that are gone are disposed.
     */
    private void syncMonitors(List<MonitorInfo> detected) {
        // Starts with every known id and strikes each detected one; what remains has vanished.
        List<String> gone = new ArrayList<>(windows.keySet());
        for (MonitorInfo monitor : detected) {
            gone.remove(monitor.id());
            MonitorWindow window = windows.get(monitor.id());
            if (window == null) {
                window = new MonitorWindow(client, monitor, kiosk, this::quit);
                windows.put(monitor.id(), window);
                // New windows while disconnected get a waiting page; while connected they stay
                // blank until the next assign.
                if (!connected) {
                    window.showLocal("Synapse", "Warte auf den Synapse-Server …");
                }
            } else if (!window.monitor().equals(monitor)) {
                window.place(monitor);
            }
        }
        for (String id : gone) {
            // Disposing closes the browser and frame of a vanished monitor.
            windows.remove(id).dispose();
        }
        // Copied so callers cannot alter the snapshot the control thread reads.
        monitors = List.copyOf(detected);
    }

    /** Shuts the viewer down; also the implementation behind the emergency exit. */
    void quit() {
        log.info("Quitting viewer");
        if (control != null) {
            control.stop();
        }
        for (MonitorWindow window : windows.values()) {
            window.dispose();
        }
        windows.clear();
        // Disposing CefApp eventually reports TERMINATED, whose handler exits the process.
        app.dispose();
        // Give Chromium a moment to shut down; never hang the exit indefinitely.
        Timer fallback = new Timer(3_000, event -> System.exit(0));
        fallback.setRepeats(false);
        fallback.start();
    }
}
