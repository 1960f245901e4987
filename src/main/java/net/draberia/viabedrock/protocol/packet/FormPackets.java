/*
 * Turns Bedrock server forms into native scenes sent to the Java client over a custom payload
 * channel, and turns the client's custom click answers back into MODAL_FORM_RESPONSE packets for
 * the server. The register handler builds a FormUi from the resource pack's JSON UI program and
 * the form JSON, sends it through send, and records it in FormStorage only after a successful
 * send. Any failure on that path answers the server as busy. handleResponse finds the form by the
 * id suffix, then closes it, presses a button, submits values, or edits one element and re-sends
 * the updated scene. send writes to the client and respond writes to the server.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.resourcepack.ui.FormUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.FormStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock server forms, shown by the companion mod as native scenes; its clicks, edits and
 * submits come back as Java custom click actions under the scene's response id.
 */
public final class FormPackets {

    /**
     * The suffix after this prefix is the form id as an unsigned decimal, which send writes and
     * handleResponse parses back. For example, the int id -1 becomes "viabedrock:form/4294967295",
     * and parseUnsignedInt returns -1 again.
     */
    public static final String RESPONSE_PREFIX = "viabedrock:form/";
    // Bedrock's ModalFormCancelReason values.
    private static final byte USER_CLOSED = 0, USER_BUSY = 1;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            // The Bedrock packet is never forwarded; the handler builds its own packets instead.
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String data = wrapper.read(BedrockTypes.STRING);
            final UserConnection user = wrapper.user();
            FormUi form = null;
            try {
                form = new FormUi(user.get(ResourcePackStorage.class).getJsonUiProgram(), JsonParser.parseString(data).getAsJsonObject());
                // The form is kept only when ChannelStorage reports the matching channel (custom
                // or plain) and send could draw the scene. Otherwise form becomes null and the
                // busy answer below runs.
                if (!user.get(ChannelStorage.class).hasChannel(channel(form)) || !send(user, formId, form)) form = null;
            } catch (final RuntimeException e) {
                // Malformed JSON, or JSON that is not an object, throws here. The error is logged
                // and handled like an unsupported form.
                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Server form " + formId + " cannot be shown", e);
                form = null;
            }
            if (form == null) {
                // As a Bedrock client that cannot show the form now, so the server does not wait.
                respond(user, formId, null, USER_BUSY);
                return;
            }
            // Opening comes after the scene was sent, so a failed send leaves no stored form.
            user.get(FormStorage.class).open(formId, form);
        });
    }

    /**
     * Returns false for ids outside viabedrock:form/. Answers for a form that is not open are
     * dropped. The payload holds one of: "action" (a pressed button, -1 closes), "command"
     * ("submit", "cancel", or "expand" with "index"), or "index" with the element's new "value"
     * (a byte is a toggle's boolean).
     */
    public static boolean handleResponse(final PacketWrapper wrapper, final String id, final CompoundTag payload) {
        if (!id.startsWith(RESPONSE_PREFIX)) return false;
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final FormStorage storage = user.get(FormStorage.class);
        final int formId;
        try {
            // A suffix that is not a number still counts as a form id: the packet stays cancelled
            // and true is returned.
            formId = Integer.parseUnsignedInt(id.substring(RESPONSE_PREFIX.length()));
        } catch (final NumberFormatException e) {
            return true;
        }
        final FormUi form = storage.form(formId);
        if (form == null || payload == null) return true;
        final String command = payload.getString("command", "");
        // Here && binds tighter than ||, so the close branch runs for action -1 or for the cancel
        // command. Because this test comes first, -1 never reaches press.
        if (payload.get("action") instanceof NumberTag action && action.asInt() == -1 || command.equals("cancel")) {
            storage.close();
            respond(user, formId, null, USER_CLOSED);
        } else if (payload.get("action") instanceof NumberTag action) {
            final JsonElement answer = form.press(action.asInt());
            // A null answer from press leaves the form open and sends nothing to the server.
            if (answer == null) return true;
            storage.close();
            respond(user, formId, answer.toString(), null);
        } else if (command.equals("submit") && form.custom()) {
            storage.close();
            respond(user, formId, form.values().toString(), null);
        } else if (payload.get("index") instanceof NumberTag index) {
            // The expand command toggles the element at index; any other command sets that
            // element's value from json. The scene is re-sent only when something changed, so the
            // client redraws just then.
            final boolean changed = command.equals("expand") ? form.toggle(index.asInt()) : form.set(index.asInt(), json(payload.get("value")));
            if (changed) send(user, formId, form);
        }
        return true;
    }

    private static JsonElement json(final Tag tag) {
        // ByteTag is tested before NumberTag because a ByteTag is also a NumberTag. Byte 1 becomes
        // true and 0 becomes false. A missing tag or another tag type becomes JSON null.
        if (tag instanceof ByteTag flag) return new JsonPrimitive(flag.asByte() != 0);
        if (tag instanceof NumberTag number) return new JsonPrimitive(number.getValue());
        if (tag instanceof StringTag text) return new JsonPrimitive(text.getValue());
        return JsonParser.parseString("null");
    }

    private static String channel(final FormUi form) {
        return form.custom() ? NativeFormMessage.CUSTOM_CHANNEL : NativeFormMessage.CHANNEL;
    }

    /**
     * Sends the form's scene; false when the program cannot draw it.
     */
    private static boolean send(final UserConnection user, final int formId, final FormUi form) {
        final JsonObject scene;
        try {
            // Only these two exceptions mean the scene is unsupported; any other exception
            // propagates to the caller.
            scene = form.resolve();
        } catch (final IllegalArgumentException | IllegalStateException unsupported) {
            return false;
        }
        // This id makes the client's clicks come back under a prefix that handleResponse
        // recognizes.
        scene.addProperty("response_id", RESPONSE_PREFIX + Integer.toUnsignedString(formId));
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, channel(form));
        payload.write(NativeFormMessage.TYPE, new NativeFormMessage(formId, scene.toString()));
        payload.send(BedrockProtocol.class);
        return true;
    }

    /**
     * MODAL_FORM_RESPONSE: the form id, the optional answer JSON and the optional cancel reason.
     */
    private static void respond(final UserConnection user, final int formId, final String answer, final Byte cancelReason) {
        final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, user);
        response.write(BedrockTypes.UNSIGNED_VAR_INT, formId);
        // Each optional field is a presence boolean, followed by its value only when it is
        // present. A busy answer is written as the id, false, true, then byte 1.
        response.write(Types.BOOLEAN, answer != null);
        if (answer != null) response.write(BedrockTypes.STRING, answer);
        response.write(Types.BOOLEAN, cancelReason != null);
        if (cancelReason != null) response.write(Types.BYTE, cancelReason);
        response.sendToServer(BedrockProtocol.class);
    }

    private FormPackets() {
    }

}
