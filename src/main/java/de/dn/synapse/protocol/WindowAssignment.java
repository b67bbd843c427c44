package de.dn.synapse.protocol;

/** What the server wants shown on one monitor: a URL, or nothing when {@code visible} is false. */
public record WindowAssignment(String monitorId, String url, boolean visible) {
}
