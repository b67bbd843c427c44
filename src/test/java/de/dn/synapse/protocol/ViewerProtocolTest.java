/*
 * Round-trips the control-connection messages through ViewerProtocol. Hello and monitors are
 * serialized and parsed back, an assign string becomes WindowAssignment records, and absent keys
 * read as null. Gson parses every JSON number into a Double, which is why the expected monitor map
 * holds 1920.0 and 0.0 rather than ints.
 */
package de.dn.synapse.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ViewerProtocolTest {

    private static final MonitorInfo SIDE = new MonitorInfo(":0.1", "Monitor 2", 1920, 0, 1280, 720, 1.5, false);

    @Test
    void helloAndMonitorsCarryTokenAndEveryMonitorField() {
        Map<String, Object> hello = ViewerProtocol.parse(ViewerProtocol.hello("t0ken", List.of(SIDE)));
        assertEquals("hello", ViewerProtocol.type(hello));
        assertEquals("t0ken", ViewerProtocol.string(hello, "token"));
        // The record is serialized under its component names, so all eight MonitorInfo fields come
        // back as keys of the same name.
        assertEquals(List.of(Map.of("id", ":0.1", "name", "Monitor 2", "x", 1920.0, "y", 0.0, "width", 1280.0,
                "height", 720.0, "scale", 1.5, "primary", false)), hello.get("monitors"));

        Map<String, Object> monitors = ViewerProtocol.parse(ViewerProtocol.monitors(List.of(SIDE)));
        assertEquals("monitors", ViewerProtocol.type(monitors));
        // Both builders put the list under the same key, so the two parsed lists must be equal.
        assertEquals(hello.get("monitors"), monitors.get("monitors"));
    }

    @Test
    void assignParsesToWindowAssignments() {
        Map<String, Object> assign = ViewerProtocol.parse("{\"type\":\"assign\",\"windows\":["
                + "{\"monitor\":\":0.0\",\"url\":\"http://127.0.0.1/a\",\"visible\":true},"
                + "{\"monitor\":\":0.1\",\"url\":\"http://127.0.0.1/b\",\"visible\":false}]}");
        assertEquals(List.of(new WindowAssignment(":0.0", "http://127.0.0.1/a", true),
                new WindowAssignment(":0.1", "http://127.0.0.1/b", false)), ViewerProtocol.windowsOf(assign));
    }

    @Test
    void missingKeysGiveNull() {
        Map<String, Object> message = ViewerProtocol.parse("{\"reason\":\"x\"}");
        assertNull(ViewerProtocol.type(message));
        assertNull(ViewerProtocol.string(message, "monitor"));
    }
}
