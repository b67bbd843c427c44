/*
 * Starts the viewer by reading the flags and building a JCEF runtime whose bundle and browser
 * cache live under the Synapse data directory. It then wires a Viewer to a ControlClient and
 * installs handlers that block pop-ups, empty the context menu and map a key shortcut to
 * Viewer.quit. Order matters: the windows and the monitor snapshot are created on the EDT before
 * the control thread starts, because that thread reads viewer::monitors for its hello message.
 * Once CEF reports TERMINATED, the process exits.
 */
package de.dn.synapse.viewer;

import de.dn.synapse.protocol.OsHome;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.impl.progress.ConsoleProgressHandler;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.EventFlags;

/**
 * Entry point of the Synapse viewer. A thin CEF shell: it shows the URLs the server assigns to the
 * physical monitors.
 * <p>
 * Flags: {@code [--kiosk] [--windowed]}. Kiosk mode ({@code --kiosk} without {@code --windowed})
 * covers each monitor with an undecorated, always-on-top window; otherwise normal windows are used.
 */
public final class ViewerMain {

    private static final Logger log = Logger.getLogger(ViewerMain.class.getName());

    private ViewerMain() {
    }

    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args);
        // --windowed overrides --kiosk: "--kiosk --windowed" gives windows, and no flags also
        // gives windows.
        boolean kiosk = flags.contains("--kiosk") && !flags.contains("--windowed");

        Path home = OsHome.directory();

        CefAppBuilder builder = new CefAppBuilder();
        // The native CEF bundle is placed in the data directory, next to the cache.
        builder.setInstallDir(home.resolve("jcef-bundle").toFile());
        // Show the bundle installation progress on the console.
        builder.setProgressHandler(new ConsoleProgressHandler());
        // Windowed rendering matches the non-offscreen browsers that MonitorWindow creates.
        builder.getCefSettings().windowless_rendering_enabled = false;
        // Persist cookies and storage across runs.
        builder.getCefSettings().root_cache_path = home.resolve("cef-cache").toString();
        // CEF requires cache_path to equal or lie inside root_cache_path, hence the profile
        // subfolder.
        builder.getCefSettings().cache_path = home.resolve("cef-cache").resolve("profile").toString();
        builder.getCefSettings().persist_session_cookies = true;
        builder.getCefSettings().locale = "de";
        // Optional DevTools port, read from the process environment.
        String debugPort = System.getenv("SYNAPSE_DEBUG_PORT");
        if (debugPort != null && !debugPort.isBlank()) {
            // A non-numeric value throws NumberFormatException here and ends main before any
            // window opens; surrounding blanks are trimmed first.
            builder.getCefSettings().remote_debugging_port = Integer.parseInt(debugPort.trim());
        }
        // Lets media start without a click and disables swipe-back navigation and pinch zoom,
        // since kiosk screens take no regular input.
        builder.addJcefArgs(
                "--autoplay-policy=no-user-gesture-required",
                "--overscroll-history-navigation=0",
                "--disable-pinch");

        builder.setAppHandler(new MavenCefAppHandlerAdapter() {
            @Override
            public void stateHasChanged(CefApp.CefAppState state) {
                if (state == CefApp.CefAppState.TERMINATED) {
                    // Ends the process as soon as CEF has shut down, for example after Viewer.quit
                    // disposes the app, ahead of its three-second fallback timer.
                    System.exit(0);
                }
            }
        });

        CefApp app = builder.build();
        CefClient client = app.createClient();

        Viewer viewer = new Viewer(app, client, kiosk);
        installGuards(client, viewer);

        ControlClient control = new ControlClient(viewer::monitors, viewer);
        // invokeAndWait blocks until every window exists and the monitor snapshot is set.
        SwingUtilities.invokeAndWait(() -> viewer.start(control));
        // Started only now, so the first hello and any disconnect report find the windows already
        // in place.
        control.start();
        log.info("Synapse viewer started (" + (kiosk ? "kiosk" : "windowed") + ")");
    }

    /**
     * The guards: no pop-ups, no context menu, and an emergency exit shortcut.
     */
    private static void installGuards(CefClient client, Viewer viewer) {
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onAfterCreated(CefBrowser browser) {
                // Viewer hands this over to the EDT, where the matching window loads any URL
                // requested before its browser existed.
                viewer.browserCreated(browser);
            }

            @Override
            public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
                log.info("Blocked pop-up to " + targetUrl);
                // Returning true cancels the pop-up, so pages can only be changed through the
                // control connection.
                return true; // suppress the pop-up
            }
        });

        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(CefBrowser browser, CefFrame frame,
                    CefContextMenuParams params, CefMenuModel model) {
                // An empty model means no context menu is shown at all.
                model.clear();
            }
        });

        client.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
            @Override
            public boolean onPreKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event, BoolRef isKeyboardShortcut) {
                // Strg+Alt+Umschalt+Q — the emergency exit out of kiosk mode.
                int required = EventFlags.EVENTFLAG_SHIFT_DOWN | EventFlags.EVENTFLAG_CONTROL_DOWN
                        | EventFlags.EVENTFLAG_ALT_DOWN;
                // Only the raw key-down counts, so one press quits once; the mask test still
                // accepts extra modifiers held with the three required ones.
                if (event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                        && event.windows_key_code == 'Q'
                        && (event.modifiers & required) == required) {
                    // quit runs on the EDT because it disposes Swing windows; returning true keeps
                    // the key from the page.
                    SwingUtilities.invokeLater(viewer::quit);
                    return true;
                }
                // Every other key reaches the page unchanged.
                return false;
            }
        });
    }
}
