package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeHudMessage;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.NativeHudActionbarState;
import net.draberia.viabedrock.protocol.storage.NativeHudTitleState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock SET_TITLE: the title, subtitle, actionbar and their times become the Java title
 * packets, or the companion mod's HUD scenes when the server pack customises the HUD.
 */
public final class TitlePackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SET_TITLE, null, wrapper -> {
            final SetTitlePacket_TitleType type = SetTitlePacket_TitleType.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final String rawText = wrapper.read(BedrockTypes.STRING);
            final int fadeIn = wrapper.read(BedrockTypes.VAR_INT);
            final int stay = wrapper.read(BedrockTypes.VAR_INT);
            final int fadeOut = wrapper.read(BedrockTypes.VAR_INT);
            wrapper.read(BedrockTypes.STRING); // xuid
            wrapper.read(BedrockTypes.STRING); // platform online id
            wrapper.read(BedrockTypes.STRING); // filtered text
            if (type == null) {
                wrapper.cancel();
                return;
            }
            final String text = text(wrapper, type, rawText);
            if (nativeHud(wrapper, type, text, fadeIn, stay, fadeOut)) {
                wrapper.cancel();
                return;
            }
            switch (type) {
                case Title, TitleTextObject -> javaText(wrapper, ClientboundPackets26_3.SET_TITLE_TEXT, text);
                case Subtitle, SubtitleTextObject -> javaText(wrapper, ClientboundPackets26_3.SET_SUBTITLE_TEXT, text);
                case Actionbar, ActionbarTextObject -> javaText(wrapper, ClientboundPackets26_3.SET_ACTION_BAR_TEXT, text);
                case Times -> {
                    // As on Bedrock, a negative time keeps the one before.
                    wrapper.setPacketType(ClientboundPackets26_3.SET_TITLES_ANIMATION);
                    wrapper.write(Types.INT, fadeIn);
                    wrapper.write(Types.INT, stay);
                    wrapper.write(Types.INT, fadeOut);
                }
                case Clear, Reset -> {
                    // Reset also restores the default times.
                    wrapper.setPacketType(ClientboundPackets26_3.CLEAR_TITLES);
                    wrapper.write(Types.BOOLEAN, type == SetTitlePacket_TitleType.Reset);
                }
            }
        });
    }

    /**
     * With a server pack that customises the HUD and the companion mod's channel, the title or
     * actionbar is drawn by the mod. Returns false when the Java packet must still go out: no
     * native scene, or the one clearing a native scene for a Java fallback.
     */
    private static boolean nativeHud(final PacketWrapper wrapper, final SetTitlePacket_TitleType type, final String text, final int fadeIn, final int stay, final int fadeOut) {
        final UserConnection user = wrapper.user();
        final ResourcePackStorage resources = user.get(ResourcePackStorage.class);
        final boolean actionbar = type == SetTitlePacket_TitleType.Actionbar || type == SetTitlePacket_TitleType.ActionbarTextObject;
        final String channel = actionbar ? NativeHudMessage.ACTIONBAR_CHANNEL : NativeHudMessage.CHANNEL;
        if (!user.get(ChannelStorage.class).hasChannel(channel) || !resources.getJsonUiProgram().customizes("ui/hud_screen.json")) return false;
        final NativeHudMessage message = actionbar
            ? user.get(NativeHudActionbarState.class).update(type, text, resources)
            : user.get(NativeHudTitleState.class).update(type, text, fadeIn, stay, fadeOut, resources);
        if (message == null) return false;
        final PacketWrapper payload = wrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD);
        payload.write(Types.STRING, channel);
        payload.write(NativeHudMessage.TYPE, message);
        payload.send(BedrockProtocol.class);
        return !message.scene().isEmpty();
    }

    /**
     * Sends the server pack's HUD decorations once the mod registered their channel.
     */
    public static void sendHudRoot(final UserConnection user) {
        if (!user.get(ChannelStorage.class).hasChannel(NativeHudMessage.ROOT_CHANNEL)) return;
        final JsonObject scene = new HudRootUi().resolve(user.get(ResourcePackStorage.class).getJsonUiProgram());
        if (scene == null) return;
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, NativeHudMessage.ROOT_CHANNEL);
        payload.write(NativeHudMessage.TYPE, new NativeHudMessage(scene.toString(), true, NativeHudMessage.ANIMATION_LIFETIME));
        payload.send(BedrockProtocol.class);
    }

    /**
     * The text object types carry rawtext JSON; plain text may hold %key translations.
     */
    private static String text(final PacketWrapper wrapper, final SetTitlePacket_TitleType type, final String rawText) {
        final TextDefinitions texts = wrapper.user().get(ResourcePackStorage.class).getTexts();
        return switch (type) {
            case TitleTextObject, SubtitleTextObject, ActionbarTextObject -> TextUtil.resolveRawText(rawText, texts.lookup());
            default -> texts.translate(rawText);
        };
    }

    private static void javaText(final PacketWrapper wrapper, final ClientboundPackets26_3 packet, final String text) {
        wrapper.setPacketType(packet);
        wrapper.write(Types.TAG, TextUtil.stringToNbt(text));
    }

    private TitlePackets() {
    }

}
