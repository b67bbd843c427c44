/*
 * Checks Monitors.detect against the README's two-screen X display, and skips the test when there
 * is no display. Both expected monitors sit at 0,0 with scale 1.0, and only ":0.0" is primary.
 */
package de.dn.synapse.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dn.synapse.protocol.MonitorInfo;

import java.awt.GraphicsEnvironment;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs under the README's Xvfb: a 1920x1080 and a 1280x720 screen joined by Xinerama. */
class MonitorsTest {

    @Test
    void detectsEachXvfbScreenAsNumberedMonitor() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no X display: run the tests as the README says");
        assertEquals(List.of(new MonitorInfo(":0.0", "Monitor 1", 0, 0, 1920, 1080, 1.0, true),
                new MonitorInfo(":0.1", "Monitor 2", 0, 0, 1280, 720, 1.0, false)), Monitors.detect());
    }
}
