/*
 * Translates Bedrock NPC dialogue packets into Java dialogs or custom-payload messages, and turns
 * the player's answers back into Bedrock NPC request packets. The clientbound handler opens a
 * session in NpcDialogueStorage. It then sends either a native payload, when the client has
 * registered the native dialogue channel, or a serialized multi-action or notice dialog.
 * handleResponse runs the other way: it matches the response identifier against the current
 * session and turns exit, button or edit payloads into requests sent through sendRequest and
 * writeRequest. closeScreen and writeClose use the same native-or-plain choice, so a close message
 * takes the same form as the dialog it closes.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Dialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.StaticAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.PlainMessageBody;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.NoticeDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.serializer.DialogSerializer;
import com.viaversion.viaversion.libs.mcstructs.text.events.click.ClickEvent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.lenni0451.mcstructs_bedrock.text.utils.BedrockTextUtils;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.NpcEditorState;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.NpcDialogueActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.NpcRequestPacketPayload_RequestType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerPermissionLevel;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class NpcDialoguePackets {

    /**
     * The handler reads the fields in a fixed order (unique ID, action, dialogue, scene, name,
     * actions), which must match the Bedrock packet layout.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.NPC_DIALOGUE, ClientboundPackets26_3.SHOW_DIALOG, wrapper -> {
            final long uniqueId = wrapper.read(BedrockTypes.LONG_LE);
            final NpcDialogueActionType action = NpcDialogueActionType.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final String packetDialogue = wrapper.read(BedrockTypes.STRING);
            final String scene = wrapper.read(BedrockTypes.STRING);
            final String packetName = wrapper.read(BedrockTypes.STRING);
            final String packetActions = wrapper.read(BedrockTypes.STRING);
            final NpcDialogueStorage storage = wrapper.user().get(NpcDialogueStorage.class);

            if (action == NpcDialogueActionType.Close) {
                // The current session is read before close is called, so its response identifier
                // is still available for the close message; when close returns false the packet is
                // dropped instead.
                final NpcDialogueStorage.Session previous = storage.current();
                if (storage.close(uniqueId)) writeClose(wrapper, previous.responseIdentifier());
                else wrapper.cancel();
                return;
            }
            // Any action other than Open is dropped. An Open is also dropped while another screen
            // is open and no NPC session is active, but one NPC dialog may replace another.
            if (action != NpcDialogueActionType.Open || (wrapper.user().get(InventoryTracker.class).isAnyScreenOpen() && storage.current() == null)) {
                wrapper.cancel();
                return;
            }

            // The entity must be tracked, because its metadata can supply the name, dialogue and
            // actions and the session stores its runtime ID.
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByUid(uniqueId);
            if (entity == null) {
                wrapper.cancel();
                return;
            }

            // Editor mode needs both native channels plus creative mode with operator rights. In
            // editor mode, empty scene and packet values force content to read every field from
            // entity metadata.
            final boolean editor = nativeDialogue(wrapper.user()) && wrapper.user().get(ChannelStorage.class).hasChannel("viabedrock:native_npc_editor") && editorAllowed(wrapper.user());
            // The name tries NAME_RAW_TEXT first and then NAME; dialogue and actions each have a
            // single metadata fallback.
            final String name = content(entity, editor ? "" : scene, editor ? "" : packetName, ActorDataIds.NAME_RAW_TEXT, ActorDataIds.NAME);
            final String dialogue = content(entity, editor ? "" : scene, editor ? "" : packetDialogue, ActorDataIds.INTERACT_TEXT);
            final String actions = content(entity, editor ? "" : scene, editor ? "" : packetActions, ActorDataIds.ACTIONS);

            final NpcDialogueStorage.Session session;
            // open may throw on malformed actions; the error is logged and the packet cancelled,
            // so no dialog or session is shown.
            try {
                session = storage.open(uniqueId, entity.runtimeId(), scene, actions, editor);
            } catch (RuntimeException e) {
                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Invalid NPC dialogue actions", e);
                wrapper.cancel();
                return;
            }

            final TextDefinitions texts = wrapper.user().get(ResourcePackStorage.class).getTexts();
            if (nativeDialogue(wrapper.user())) {
                final EntityData metadata = entity.entityData().get(ActorDataIds.NPC_DATA);
                final JsonObject appearance;
                // NPC_DATA is parsed only when it is a non-blank string. Otherwise, or when it is
                // not a JSON object, an empty appearance object is used.
                if (metadata != null && metadata.value() instanceof String json && !json.isBlank()) appearance = parseAppearance(json);
                else appearance = new JsonObject();

                final EntityData variantData = entity.entityData().get(ActorDataIds.VARIANT);
                // A missing or non-numeric VARIANT counts as variant 0.
                final int variant = variantData != null && variantData.value() instanceof Number number ? number.intValue() : 0;

                final NpcDialogueUi resolver = new NpcDialogueUi(wrapper.user().get(ResourcePackStorage.class).getJsonUiProgram());
                final JsonObject nativeScene;
                if (editor) {
                    // Builds the editor state from the session's response ID, the resolved texts,
                    // the parsed actions and the raw appearance object.
                    final JsonObject source = new JsonObject();
                    source.addProperty("response_id", session.responseIdentifier());
                    source.addProperty("unique_id", uniqueId);
                    source.addProperty("name", name);
                    source.addProperty("dialogue", dialogue);
                    // Blank actions become an empty JSON array instead of being parsed.
                    source.add("actions", JsonParser.parseString(actions.isBlank() ? "[]" : actions));
                    source.add("actor_data", appearance);
                    final JsonArray skins = appearance.getAsJsonArray("skin_list");
                    int selected = 0;
                    // Picks the first skin_list entry whose variant matches the entity, falling
                    // back to 0; with entry variants [3, 7, 9] and variant 7, skin_index becomes
                    // 1.
                    for (int index = 0; skins != null && index < skins.size(); index++) {
                        if (skins.get(index).getAsJsonObject().get("variant").getAsInt() == variant) {
                            selected = index;
                            break;
                        }
                    }
                    source.addProperty("skin_index", selected);
                    // commands_enabled mirrors the client player's OperatorCommands ability.
                    source.addProperty("commands_enabled", wrapper.user().get(EntityTracker.class).getClientPlayer().abilities().getBooleanValue(AbilitiesIndex.OperatorCommands));
                    source.addProperty("education", false);
                    nativeScene = resolver.resolve(new NpcEditorState(source));
                } else {
                    nativeScene = resolver.resolve(session, texts.translate(name), texts.translate(dialogue), variant, appearance);
                }

                // The packet is retyped from SHOW_DIALOG to CUSTOM_PAYLOAD, and the editor flag
                // picks the channel. The message carries the response ID and the resolved scene
                // JSON.
                wrapper.setPacketType(ClientboundPackets26_3.CUSTOM_PAYLOAD);
                wrapper.write(Types.STRING, editor ? "viabedrock:native_npc_editor" : "viabedrock:native_npc_dialogue");
                wrapper.write(NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(session.responseIdentifier(), nativeScene.toString()));
                // Opening commands are requested only for the non-editor native view; the Java
                // dialog path requests them further down.
                if (!editor) sendRequest(wrapper, new NpcDialogueStorage.Request(entity.runtimeId(), NpcRequestPacketPayload_RequestType.ExecuteOpeningCommands, 0, scene));
                return;
            }

            // The session's response identifier becomes the custom action ID, which handleResponse
            // later compares with the current session.
            final Identifier responseId = Identifier.of(session.responseIdentifier());
            // This {exit: true} payload marks the close button; handleResponse reads it as a null
            // button index, or as closing the editor.
            final CompoundTag exit = new CompoundTag();
            exit.putBoolean("exit", true);
            // The body, input and action lists start empty and are filled below; the exit action
            // is a close button that sends the exit payload.
            final MultiActionDialog dialog = new MultiActionDialog(
                TextUtil.stringToTextComponent(texts.translate(name)),
                true,
                false,
                AfterAction.WAIT_FOR_RESPONSE,
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ActionButton(TextUtil.stringToTextComponent(texts.get("gui.close")), 200, new CustomAllAction(responseId, exit)),
                1
            );

            // Each line of the translated dialogue becomes its own plain message body.
            for (final String line : BedrockTextUtils.split(texts.translate(dialogue), "\n")) {
                dialog.getBody().add(new PlainMessageBody(TextUtil.stringToTextComponent(line)));
            }

            // Buttons without a URL send their index as button_id. Buttons with a URL become
            // open-URL actions only for http or https, so any other scheme adds no button.
            for (final NpcDialogueStorage.Button button : session.buttons()) {
                final CompoundTag payload = new CompoundTag();
                payload.putInt("button_id", button.index());
                if (button.url() == null) {
                    dialog.getActions().add(new ActionButton(TextUtil.stringToTextComponent(texts.translate(button.name())), 200, new CustomAllAction(responseId, payload)));
                } else {
                    final URI uri = URI.create(button.url());
                    if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) {
                        dialog.getActions().add(new ActionButton(TextUtil.stringToTextComponent(texts.translate(button.name())), 200, new StaticAction(ClickEvent.openUrl(uri))));
                    }
                }
            }

            // When no action buttons were added, the same title, body, inputs and exit action are
            // shown as a NoticeDialog instead.
            final Dialog presentation = dialog.getActions().isEmpty() ? new NoticeDialog(dialog.getTitle(), true, false, AfterAction.WAIT_FOR_RESPONSE, dialog.getBody(), dialog.getInputs(), dialog.getExitAction()) : dialog;
            // The dialog is encoded to NBT with the 1.21.6 dialog codec and written inline as a
            // direct holder.
            wrapper.write(Types.TRUSTED_COMPOUND_TAG_HOLDER, Holder.of((CompoundTag) DialogSerializer.V1_21_6.getDirectCodec().serialize(NbtConverter_v1_21_5.INSTANCE, presentation).get()));
            // Opening commands use action index 0 and the scene received in the packet.
            sendRequest(wrapper, new NpcDialogueStorage.Request(entity.runtimeId(), NpcRequestPacketPayload_RequestType.ExecuteOpeningCommands, 0, scene));
        });
    }

    /**
     * Requires a tracked client player in effective creative mode, where the level game type
     * counts as Survival when unknown. The player must also be an Operator, or Custom with the
     * OperatorCommands ability; && binds tighter than ||.
     */
    private static boolean editorAllowed(final UserConnection user) {
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        if (player == null) return false;
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        final GameType levelGameType = session != null && session.getLevelGameType() != null ? session.getLevelGameType() : GameType.Survival;
        if (GameTypeRewriter.getEffectiveGameMode(player.gameType(), levelGameType) != GameMode.CREATIVE) return false;
        final PlayerAbilities abilities = player.abilities();
        final PlayerPermissionLevel permission = PlayerPermissionLevel.getByValue(abilities.playerPermission());
        return permission == PlayerPermissionLevel.Operator || permission == PlayerPermissionLevel.Custom && abilities.getBooleanValue(AbilitiesIndex.OperatorCommands);
    }

    /**
     * The packet value wins whenever the scene or the packet value is non-empty. Otherwise the
     * metadata IDs are tried in order and the first string value is returned. Example: scene "",
     * packet "", no NAME_RAW_TEXT, NAME "Bob" gives "Bob"; with no string metadata the empty
     * packet value comes back.
     */
    private static String content(final Entity entity, final String scene, final String packetValue, final ActorDataIds... metadataIds) {
        if (!scene.isEmpty() || !packetValue.isEmpty()) return packetValue;
        for (final ActorDataIds id : metadataIds) {
            final EntityData data = entity.entityData().get(id);
            if (data != null && data.value() instanceof String value) return value;
        }
        return packetValue;
    }

    /**
     * Returns false only for identifiers outside the viabedrock:npc/ prefix, leaving them to the
     * caller. Every NPC response is cancelled and returns true, whether it was acted on or
     * ignored.
     */
    public static boolean handleResponse(final PacketWrapper wrapper, final String id, final CompoundTag payload) {
        if (!id.startsWith("viabedrock:npc/")) return false;
        wrapper.cancel();
        final NpcDialogueStorage storage = wrapper.user().get(NpcDialogueStorage.class);
        final NpcDialogueStorage.Session session = storage.current();
        // Responses without a payload, with no session open, or with a stale identifier are
        // swallowed without effect.
        if (payload == null || session == null || !id.equals(session.responseIdentifier())) {
            return true;
        }

        final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByUid(session.uniqueId());
        // If the NPC is gone or its runtime ID changed since the session opened, the session is
        // closed and the client screen cleared instead of sending requests.
        if (entity == null || entity.runtimeId() != session.runtimeId()) {
            storage.close(session.uniqueId());
            closeScreen(wrapper.user(), session.responseIdentifier());
            return true;
        }

        if (session.editor()) {
            // An editor exit closes the session and the screen and sends no request.
            if (payload.getBoolean("exit", false)) {
                storage.close(session.uniqueId());
                closeScreen(wrapper.user(), id);
                return true;
            }
            // An edit needs an integer edit_type, a string data and an integer action_index;
            // anything else is ignored.
            if (!(payload.get("edit_type") instanceof IntTag type) || !(payload.get("data") instanceof StringTag data) || !(payload.get("action_index") instanceof IntTag index)) return true;
            final NpcRequestPacketPayload_RequestType requestType = NpcRequestPacketPayload_RequestType.getByValue(type.asInt());
            if (requestType == null) return true;
            // A SetSkin index must fall inside the NPC_DATA skin_list; missing or unparsable
            // NPC_DATA also drops the edit.
            if (requestType == NpcRequestPacketPayload_RequestType.SetSkin) {
                final EntityData metadata = entity.entityData().get(ActorDataIds.NPC_DATA);
                if (metadata == null || !(metadata.value() instanceof String json)) return true;
                try {
                    final JsonArray skins = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("skin_list");
                    if (skins == null || index.asInt() < 0 || index.asInt() >= skins.size()) return true;
                } catch (RuntimeException invalid) {
                    return true;
                }
            }
            // edit may return null, and then nothing is sent.
            final NpcDialogueStorage.Request request = storage.edit(id, requestType, data.getValue(), index.asInt());
            if (request != null) sendRequest(wrapper, request);
            return true;
        }

        final Integer buttonIndex;
        // exit becomes a null button index; button_id accepts any numeric tag and is narrowed to
        // int.
        if (payload.getBoolean("exit", false)) {
            buttonIndex = null;
        } else if (payload.get("button_id") instanceof NumberTag number) {
            buttonIndex = number.asInt();
        } else {
            return true;
        }

        // The screen is closed only when the response produced requests, and it is closed before
        // those requests are sent.
        final List<NpcDialogueStorage.Request> requests = storage.respond(id, buttonIndex);
        if (!requests.isEmpty()) {
            closeScreen(wrapper.user(), session.responseIdentifier());
            for (final NpcDialogueStorage.Request request : requests) sendRequest(wrapper, request);
        }
        return true;
    }

    /**
     * Starts as CLEAR_DIALOG; writeClose may retype it to a native close payload before it is sent
     * through BedrockProtocol.
     */
    public static void closeScreen(final UserConnection user, final String identifier) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CLEAR_DIALOG, user);
        writeClose(packet, identifier);
        packet.send(BedrockProtocol.class);
    }

    /**
     * The native form is a message with the given identifier and a null scene, always on the
     * native_npc_dialogue channel, even for editor sessions. Otherwise the packet stays an empty
     * CLEAR_DIALOG.
     */
    private static void writeClose(final PacketWrapper packet, final String identifier) {
        if (nativeDialogue(packet.user())) {
            packet.setPacketType(ClientboundPackets26_3.CUSTOM_PAYLOAD);
            packet.write(Types.STRING, "viabedrock:native_npc_dialogue");
            packet.write(NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(identifier, null));
        } else {
            packet.setPacketType(ClientboundPackets26_3.CLEAR_DIALOG);
        }
    }

    /**
     * Input that is unparsable or not a JSON object yields an empty object, so callers always get
     * a usable appearance.
     */
    private static JsonObject parseAppearance(final String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException invalid) {
            return new JsonObject();
        }
    }

    /**
     * A connection without ChannelStorage counts as not supporting native dialogue.
     */
    private static boolean nativeDialogue(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return channels != null && channels.hasChannel("viabedrock:native_npc_dialogue");
    }

    /**
     * Field order is runtime ID, request type, data, action index and scene. The type and index
     * are cast to short because UNSIGNED_BYTE is written from a short.
     */
    public static void writeRequest(final PacketWrapper wrapper, final NpcDialogueStorage.Request request) {
        wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, request.runtimeId());
        wrapper.write(Types.UNSIGNED_BYTE, (short) request.type().getValue());
        wrapper.write(BedrockTypes.STRING, request.data());
        wrapper.write(Types.UNSIGNED_BYTE, (short) request.actionIndex());
        wrapper.write(BedrockTypes.STRING, request.scene());
    }

    /**
     * Builds a separate serverbound NPC_REQUEST on the same connection as the source packet and
     * sends it at once, apart from whatever happens to the source.
     */
    private static void sendRequest(final PacketWrapper source, final NpcDialogueStorage.Request request) {
        final PacketWrapper wrapper = source.create(ServerboundBedrockPackets.NPC_REQUEST);
        writeRequest(wrapper, request);
        wrapper.sendToServer(BedrockProtocol.class);
    }

    private NpcDialoguePackets() {
    }

}
