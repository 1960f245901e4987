/*
 * Holds the single NPC dialogue open on a connection and checks what the client sends back for it.
 * open parses the action JSON into buttons and gives each session a fresh response identifier from
 * a counter, replacing any earlier session. respond and edit act only when the identifier matches
 * the current session: respond turns a button press or a close into Bedrock NPC requests and ends
 * the session, and edit checks an editor change against per-type limits. close drops the session
 * only for a matching unique id.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.NpcRequestPacketPayload_RequestType;

public final class NpcDialogueStorage implements StorableObject {

    private Session current;
    /**
     * Pre-incremented, so the first identifier is viabedrock:npc/1; an identifier from a replaced
     * session no longer matches.
     */
    private long sequence;

    public Session open(final long uniqueId, final long runtimeId, final String scene, final String actionJson) {
        return this.open(uniqueId, runtimeId, scene, actionJson, false);
    }

    public Session open(final long uniqueId, final long runtimeId, final String scene, final String actionJson, final boolean editor) {
        // A blank action string counts as no actions; input that does not parse to a JSON array,
        // or an action without mode or type, makes open throw.
        final JsonArray actions = JsonParser.parseString(actionJson.isBlank() ? "[]" : actionJson).getAsJsonArray();
        if (actions.size() > 256) throw new IllegalArgumentException("NPC dialogue has more than 256 actions");
        final List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            final JsonObject action = actions.get(i).getAsJsonObject();
            final int mode = action.get("mode").getAsInt(), type = action.get("type").getAsInt();
            // Only actions with mode 0 and type 0 or 1 become buttons, and editor sessions get
            // none. A button keeps its index in the full array, so with actions of mode 1 then
            // mode 0 the single button has index 1.
            if (editor || mode != 0 || type != 0 && type != 1) continue;
            // Type 0 actions are links: their trimmed text must be an http or https URI with a
            // host or open throws. Type 1 buttons get a null url.
            final String url = type == 0 ? action.get("text").getAsString().trim() : null;
            if (url != null) {
                final URI uri = URI.create(url);
                if (uri.getHost() == null || (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))) {
                    throw new IllegalArgumentException("Invalid NPC link action");
                }
            }
            buttons.add(new Button(i, action.get("button_name").getAsString(), url));
        }
        return this.current = new Session(uniqueId, runtimeId, scene, "viabedrock:npc/" + ++this.sequence, List.copyOf(buttons), editor);
    }

    public Session current() {
        return this.current;
    }

    /**
     * Returns whether a session was closed; a different unique id leaves the current session open.
     */
    public boolean close(final long uniqueId) {
        if (this.current == null || this.current.uniqueId() != uniqueId) return false;
        this.current = null;
        return true;
    }

    /**
     * A null buttonIndex means the dialogue closed without a press. For a matching identifier and
     * a non-link button 2, returns ExecuteAction for 2 then ExecuteClosingCommands and clears the
     * session; a null index gives only the closing request. Rejected input returns an empty list
     * and keeps the session.
     */
    public List<Request> respond(final String identifier, final Integer buttonIndex) {
        final Session session = this.current;
        if (session == null || !session.responseIdentifier().equals(identifier)) return List.of();
        if (session.editor() || buttonIndex != null && session.buttons().stream().noneMatch(button -> button.index() == buttonIndex && button.url() == null)) {
            // Editor sessions, links and nonexistent buttons never produce a response.
            return List.of();
        }
        this.current = null;
        final List<Request> requests = new ArrayList<>(2);
        if (buttonIndex != null) requests.add(new Request(session.runtimeId(), NpcRequestPacketPayload_RequestType.ExecuteAction, buttonIndex, session.scene()));
        requests.add(new Request(session.runtimeId(), NpcRequestPacketPayload_RequestType.ExecuteClosingCommands, 0, session.scene()));
        return List.copyOf(requests);
    }

    /**
     * Returns null for any rejected edit and leaves the session open. Data length is limited to
     * 128 for SetName, 1000 for SetInteractText and 1_048_576 for SetActions; SetSkin data must be
     * empty, and other types are refused. actionIndex must lie in 0..255 and may be nonzero only
     * for SetSkin.
     */
    public Request edit(final String identifier, final NpcRequestPacketPayload_RequestType type, final String data, final int actionIndex) {
        final Session session = this.current;
        if (session == null || !session.editor() || !session.responseIdentifier().equals(identifier)) return null;
        final int limit = switch (type) {
            case SetName -> 128;
            case SetInteractText -> 1000;
            case SetActions -> 1_048_576;
            case SetSkin -> 0;
            default -> -1;
        };
        if (limit < 0 || data.length() > limit || actionIndex < 0 || actionIndex > 255 || (type != NpcRequestPacketPayload_RequestType.SetSkin && actionIndex != 0)) return null;
        if (type == NpcRequestPacketPayload_RequestType.SetActions) {
            // SetActions data must be an array of at most 256 objects with mode 0 to 2, type 0 or
            // 1, a button_name of at most 128 chars and text of at most 1024 chars. Type 1 text
            // may reach 1025 chars when it ends in a newline. Any parse or access failure is
            // caught as a rejection.
            try {
                final JsonArray actions = JsonParser.parseString(data).getAsJsonArray();
                if (actions.size() > 256) return null;
                for (final JsonElement value : actions) {
                    final JsonObject action = value.getAsJsonObject();
                    // intValueExact throws for fractional or out-of-range numbers, so a mode of
                    // 1.5 is rejected rather than truncated.
                    final int mode = action.get("mode").getAsBigDecimal().intValueExact();
                    final int actionType = action.get("type").getAsBigDecimal().intValueExact();
                    final String text = action.get("text").getAsString();
                    final int maxText = actionType == 1 && text.endsWith("\n") ? 1025 : 1024;
                    if (mode < 0 || mode > 2 || actionType < 0 || actionType > 1 || action.get("button_name").getAsString().length() > 128 || text.length() > maxText) {
                        return null;
                    }
                }
            } catch (final RuntimeException ignored) {
                return null;
            }
        }
        return new Request(session.runtimeId(), type, actionIndex, "", data);
    }

    public record Button(int index, String name, String url) {
    }

    public record Session(long uniqueId, long runtimeId, String scene, String responseIdentifier, List<Button> buttons, boolean editor) {
    }

    public record Request(long runtimeId, NpcRequestPacketPayload_RequestType type, int actionIndex, String scene, String data) {
        /**
         * Builds a request with empty data.
         */
        public Request(final long runtimeId, final NpcRequestPacketPayload_RequestType type, final int actionIndex, final String scene) {
            this(runtimeId, type, actionIndex, scene, "");
        }
    }

}
