package de.dn.synapse.stub;

import com.google.gson.Gson;

import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A plain stand-in for the Synapse server, which is another program and not part of the viewer; it
 * is built with the tests and never packaged. It listens on 127.0.0.1 on a free port, writes
 * {@code endpoint.json} with a fresh token into the data directory, rejects a hello with a wrong
 * token, prints every message from the viewer and sends the commands typed on standard input:
 * {@code assign <monitor> <url>}, {@code hide <monitor>}, {@code reload [monitor]},
 * {@code devtools [monitor]}, {@code rescan}, {@code quit}.
 */
public final class StandInServer extends WebSocketServer {

    private static final Gson GSON = new Gson();

    private final String token;
    private final Consumer<String> out;

    public StandInServer(String token, Consumer<String> out) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.token = token;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(UUID.randomUUID().toString(), System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !server.command(line)) {
                System.out.println("assign <monitor> <url> | hide <monitor> | reload [monitor]"
                        + " | devtools [monitor] | rescan | quit");
            }
        }
        server.stop();
    }

    /** Sends one typed command to every connected viewer. False for an unknown or incomplete command. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", words[0]);
        if (words[0].equals("assign") && words.length == 3) {
            message.put("windows", List.of(Map.of("monitor", words[1], "url", words[2], "visible", true)));
        } else if (words[0].equals("hide") && words.length == 2) {
            message.put("type", "assign");
            message.put("windows", List.of(Map.of("monitor", words[1], "visible", false)));
        } else if (words[0].matches("reload|devtools") && words.length <= 2) {
            if (words.length == 2) {
                message.put("monitor", words[1]);
            }
        } else if (!(words[0].matches("rescan|quit") && words.length == 1)) {
            return false;
        }
        String json = GSON.toJson(message);
        out.accept("-> " + json);
        broadcast(json);
        return true;
    }

    @Override
    public void onStart() {
        Path directory = OsHome.directory();
        try {
            Files.createDirectories(directory);
            Files.writeString(directory.resolve("endpoint.json"),
                    GSON.toJson(Map.of("controlPort", getPort(), "token", token)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.accept("Stand-in server on ws://127.0.0.1:" + getPort() + "/control, endpoint in " + directory);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        out.accept("viewer connected");
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        out.accept("<- " + text);
        Map<String, Object> message = ViewerProtocol.parse(text);
        if ("hello".equals(ViewerProtocol.type(message)) && !token.equals(ViewerProtocol.string(message, "token"))) {
            conn.send(GSON.toJson(Map.of("type", "reject", "reason", "falsches Token")));
            conn.close();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        out.accept("viewer disconnected");
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        out.accept("error: " + error);
    }
}
