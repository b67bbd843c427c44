package de.dn.synapse.viewer;

import de.dn.synapse.protocol.MonitorInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;

/**
 * One JFrame hosting a CEF browser for a single monitor. In kiosk mode the frame is undecorated,
 * always-on-top and covers the whole screen. The frame of the monitor is given in global desktop
 * coordinates, so it lands on the chosen physical display regardless of how Java enumerates the screens.
 * <p>
 * Navigation is driven by the server through the control connection: {@link #show} loads a URL, and
 * {@link #hide} or {@link #showLocal} replace it with a local page.
 */
final class MonitorWindow {

    /** Position offset and maximum size of a window in windowed mode. */
    private static final Rectangle WINDOWED_SIZE = new Rectangle(40, 40, 1280, 800);

    private final JFrame frame;
    private final CefBrowser browser;
    private final boolean kiosk;
    private MonitorInfo monitor;

    /** The last URL asked for, to avoid reloads when the server repeats a window description. */
    private String url;

    /** Set once the native browser exists; URLs requested earlier are applied as soon as it does. */
    private boolean created;
    private String pending;

    MonitorWindow(CefClient client, MonitorInfo monitor, boolean kiosk, Runnable onCloseRequested) {
        this.monitor = monitor;
        this.kiosk = kiosk;

        browser = client.createBrowser("about:blank", false, false);

        frame = new JFrame("Synapse – " + monitor.name());
        frame.setUndecorated(kiosk);
        frame.setAlwaysOnTop(kiosk);
        frame.getContentPane().setBackground(Color.BLACK);
        frame.getContentPane().add(browser.getUIComponent(), BorderLayout.CENTER);
        // Closing is handled by the listener: in kiosk mode the close button does nothing,
        // otherwise it quits the whole viewer.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (!kiosk) {
                    onCloseRequested.run();
                }
            }
        });

        place(monitor);
    }

    MonitorInfo monitor() {
        return monitor;
    }

    CefBrowser browser() {
        return browser;
    }

    /** Moves the window onto its monitor using global desktop coordinates. */
    void place(MonitorInfo value) {
        this.monitor = value;
        frame.setTitle("Synapse – " + value.name());
        if (kiosk) {
            // Kiosk covers the monitor's exact global bounds, so the window lands on that display.
            frame.setBounds(value.x(), value.y(), value.width(), value.height());
        } else {
            // Windowed mode offsets by 40,40 and keeps margins: on a 1920x1080 monitor the frame
            // is 1280x800, on 1280x720 it is 1200x600.
            frame.setBounds(value.x() + WINDOWED_SIZE.x, value.y() + WINDOWED_SIZE.y,
                    Math.min(WINDOWED_SIZE.width, value.width() - 80),
                    Math.min(WINDOWED_SIZE.height, value.height() - 120));
        }
    }

    /** Loads {@code target} into the page and brings the window up. A repeated URL is left alone. */
    void show(String target) {
        // Only a changed URL is reloaded, so repeated assign messages do not reset the page.
        if (!target.equals(url)) {
            url = target;
            navigate(target);
        }
        frame.setVisible(true);
    }

    /** Makes the monitor dark: the window disappears and the desktop shows through. */
    void hide() {
        // Cleared so a later show of the same URL loads again after about:blank replaced it.
        url = null;
        navigate("about:blank");
        frame.setVisible(false);
    }

    /** Shows a self-contained status page while there is no server URL to load. */
    void showLocal(String title, String detail) {
        // Cleared for the same reason as in hide: the status page replaced whatever URL was
        // loaded.
        url = null;
        navigate(statusPage(title, detail));
        frame.setVisible(true);
    }

    /**
     * Applies the URL requested on the EDT before the native browser existed. CEF is built
     * asynchronously, so {@code loadURL} is not guaranteed to do anything useful right after
     * {@code createBrowser} returns.
     */
    void browserCreated() {
        created = true;
        if (pending != null) {
            browser.loadURL(pending);
            pending = null;
        }
    }

    private void navigate(String target) {
        // Before creation only the newest target is kept; earlier pending ones are overwritten.
        if (created) {
            browser.loadURL(target);
        } else {
            pending = target;
        }
    }

    /** Reloads the current page, ignoring any cache. Used for the {@code reload} control message. */
    void reload() {
        browser.reloadIgnoreCache();
    }

    /** Opens the Chromium DevTools window for this monitor's browser. */
    void openDevTools() {
        // An always-on-top window would hide the DevTools window.
        frame.setAlwaysOnTop(false);
        browser.openDevTools();
    }

    void dispose() {
        browser.close(true);
        frame.dispose();
    }

    /**
     * Builds the page as a base64 data URL so it needs no server and survives arbitrary characters
     * in the text.
     */
    private String statusPage(String title, String detail) {
        String html = "<!doctype html><html lang=de><meta charset=utf-8><title>Synapse</title>"
                + "<style>html,body{margin:0;height:100%;background:linear-gradient(135deg,#1b2440,#2d3a66 55%,#4a3f7a);"
                + "color:#e8ecf8;font:16px system-ui,sans-serif;display:flex;align-items:center;justify-content:center}"
                + "main{text-align:center}h1{font-weight:600;font-size:28px;margin:0 0 12px}p{margin:6px 0;opacity:.8}"
                + "small{opacity:.55}</style><main><h1>" + escape(title) + "</h1><p>" + escape(detail)
                + "</p><p><small>" + escape(monitor.name()) + " · Notausgang: Strg + Alt + Umschalt + Q</small></p></main>";
        return "data:text/html;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        // Ampersand is replaced first so the entities added afterwards are not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
