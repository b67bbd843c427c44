/*
 * Turns the AWT screen devices into MonitorInfo records holding desktop bounds, horizontal scale
 * and a primary flag, skipping any device that is not a raster screen. The display name is
 * numbered from the digits in the device id, or from the device's position when the id has no
 * usable digits.
 */
package de.dn.synapse.viewer;

import de.dn.synapse.protocol.MonitorInfo;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Discovers the connected physical displays. Only raster screens are taken into account.
 */
final class Monitors {

    private Monitors() {
    }

    static List<MonitorInfo> detect() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice primary = environment.getDefaultScreenDevice();
        GraphicsDevice[] devices = environment.getScreenDevices();

        List<MonitorInfo> result = new ArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            GraphicsDevice device = devices[i];
            if (device.getType() != GraphicsDevice.TYPE_RASTER_SCREEN) {
                continue;
            }
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            Rectangle bounds = configuration.getBounds();
            // Only the X scale of the default transform is kept, for example 2.0 on a display
            // scaled to 200 %.
            double scale = configuration.getDefaultTransform().getScaleX();
            String id = device.getIDstring();
            // The index i counts every device, including skipped ones, so a position-based
            // fallback number can leave gaps.
            result.add(new MonitorInfo(id, "Monitor " + number(id, i),
                    bounds.x, bounds.y, bounds.width, bounds.height, scale, device == primary));
        }
        return result;
    }

    /** Pulls "Monitor 1" style numbering out of a device string, falling back to list position. */
    private static int number(String id, int index) {
        // Digits anywhere in the id are joined into one number, so an id ending in "0" becomes
        // "Monitor 1".
        String digits = id.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return index + 1;
        }
        try {
            // Too many digits for an int throw NumberFormatException, which falls back to the
            // position.
            return Integer.parseInt(digits) + 1;
        } catch (NumberFormatException e) {
            return index + 1;
        }
    }
}
