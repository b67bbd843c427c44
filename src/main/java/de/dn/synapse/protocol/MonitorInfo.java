package de.dn.synapse.protocol;

/**
 * One physical monitor as the viewer reports it to the server. Position and size are in global
 * desktop coordinates; {@code scale} is the desktop scaling, for example 1.5 at 150%.
 */
public record MonitorInfo(String id, String name, int x, int y, int width, int height, double scale,
        boolean primary) {
}
