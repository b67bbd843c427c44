package de.dn.synapse.protocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The Synapse data directory, shared by the server and the viewer, and the server's
 * {@code endpoint.json} in it.
 */
public final class OsHome {

    /** Where the server listens for the control connection, and the token it expects in hello. */
    public record Endpoint(int controlPort, String token) {
    }

    private OsHome() {
    }

    /** The data directory, following each platform's convention for per-user application data. */
    public static Path directory() {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        Path home = Path.of(System.getProperty("user.home"));
        if (os.startsWith("windows")) {
            String local = System.getenv("LOCALAPPDATA");
            // Without LOCALAPPDATA this falls back to home\AppData\Local. The folder is "Synapse"
            // here and "synapse" on other Unix-like systems.
            return (local == null ? home.resolve("AppData").resolve("Local") : Path.of(local)).resolve("Synapse");
        }
        if (os.startsWith("mac")) {
            return home.resolve("Library").resolve("Application Support").resolve("Synapse");
        }
        // An empty XDG_DATA_HOME counts as unset, as the XDG base directory rules say.
        String data = System.getenv("XDG_DATA_HOME");
        // isBlank treats a value of only spaces as unset too.
        return (data == null || data.isBlank() ? home.resolve(".local").resolve("share") : Path.of(data))
                .resolve("synapse");
    }

    /** The endpoint the server wrote, or empty while there is none or it cannot be read. */
    public static Optional<Endpoint> read() {
        try {
            // An empty file parses to null, and the NullPointerException from json.get lands in
            // the catch below.
            Map<String, Object> json = ViewerProtocol.parse(Files.readString(directory().resolve("endpoint.json")));
            String token = ViewerProtocol.string(json, "token");
            // Gson reads every JSON number as a Double, so intValue truncates a port of 41234.0 to
            // 41234. A missing port or token gives empty.
            if (json.get("controlPort") instanceof Number port && token != null) {
                return Optional.of(new Endpoint(port.intValue(), token));
            }
        } catch (IOException | RuntimeException e) {
            // Missing, half-written or broken: the caller waits and reads again.
        }
        return Optional.empty();
    }
}
