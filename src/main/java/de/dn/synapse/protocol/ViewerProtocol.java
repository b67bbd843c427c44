package de.dn.synapse.protocol;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The JSON messages of the control connection between the viewer and the Synapse server. Each
 * WebSocket text message is one JSON object with a {@code type}.
 */
public final class ViewerProtocol {

    private static final Gson GSON = new Gson();

    private ViewerProtocol() {
    }

    /** Parses one message; malformed JSON throws a {@link RuntimeException}. */
    public static Map<String, Object> parse(String json) {
        // Objects come back as maps, arrays as lists and numbers as Doubles. Empty input gives
        // null.
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }

    /** The message's {@code type}, or null when it has none. */
    public static String type(Map<String, Object> message) {
        return string(message, "type");
    }

    /** The value under {@code key} as text, or null when it is absent. */
    public static String string(Map<String, Object> message, String key) {
        // Non-text values become their toString, so a number 3 arrives as "3.0".
        return Objects.toString(message.get(key), null);
    }

    /** The window descriptions of an {@code assign} message. */
    public static List<WindowAssignment> windowsOf(Map<String, Object> message) {
        List<WindowAssignment> result = new ArrayList<>();
        // A missing "windows" key, or one that is not an array, gives an empty list.
        if (message.get("windows") instanceof List<?> windows) {
            for (Object entry : windows) {
                // An entry that is not a JSON object throws ClassCastException here.
                @SuppressWarnings("unchecked")
                Map<String, Object> window = (Map<String, Object>) entry;
                // Only a literal true counts as visible. A missing or non-boolean value hides the
                // window, whose url may then be null.
                result.add(new WindowAssignment(string(window, "monitor"), string(window, "url"),
                        Boolean.TRUE.equals(window.get("visible"))));
            }
        }
        return result;
    }

    /** The first message on a new connection: the token from the endpoint and this host's monitors. */
    public static String hello(String token, List<MonitorInfo> monitors) {
        Map<String, Object> message = message("hello");
        message.put("token", token);
        // Gson writes each record as an object keyed by its component names.
        message.put("monitors", monitors);
        return GSON.toJson(message);
    }

    /** Tells the server that the monitor layout changed. */
    public static String monitors(List<MonitorInfo> monitors) {
        Map<String, Object> message = message("monitors");
        message.put("monitors", monitors);
        return GSON.toJson(message);
    }

    private static Map<String, Object> message(String type) {
        // LinkedHashMap keeps "type" as the first key in the JSON text.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        return message;
    }
}
