/*
 * Checks OsHome.directory and OsHome.read against a temporary home folder. Before each test,
 * user.home is swapped for a JUnit temporary directory, and it is put back afterwards, so
 * endpoint.json is written and read there rather than in the real data directory. The directory is
 * created up front, so each test only has to write the file.
 */
package de.dn.synapse.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build removes XDG_DATA_HOME for the tests, so the data directory follows user.home. */
class OsHomeTest {

    private final String userHome = System.getProperty("user.home");

    @TempDir
    Path home;

    @BeforeEach
    void pointHomeAtTemporaryFolder() throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(OsHome.directory());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void readGivesTheEndpointOfEndpointJson() throws Exception {
        assertEquals(home.resolve(".local/share/synapse"), OsHome.directory());
        Files.writeString(OsHome.directory().resolve("endpoint.json"), "{\"controlPort\": 41234, \"token\": \"abc\"}");
        assertEquals(Optional.of(new OsHome.Endpoint(41234, "abc")), OsHome.read());
    }

    @Test
    void readGivesEmptyForMissingBrokenOrIncompleteFile() throws Exception {
        assertEquals(Optional.empty(), OsHome.read());
        Path file = OsHome.directory().resolve("endpoint.json");
        // Cut-off JSON makes parse throw, and read catches that and returns empty.
        Files.writeString(file, "{\"controlPort\": 412");
        assertEquals(Optional.empty(), OsHome.read());
        // Valid JSON without a token is empty too, because read needs both a numeric controlPort
        // and a non-null token.
        Files.writeString(file, "{\"controlPort\": 41234}");
        assertEquals(Optional.empty(), OsHome.read());
    }
}
