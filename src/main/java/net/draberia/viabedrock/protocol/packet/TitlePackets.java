package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock SET_TITLE: the title, subtitle, actionbar and their times become the Java title
 * packets.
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
     * The text object types carry rawtext JSON.
     */
    private static String text(final PacketWrapper wrapper, final SetTitlePacket_TitleType type, final String rawText) {
        return switch (type) {
            case TitleTextObject, SubtitleTextObject, ActionbarTextObject -> TextUtil.resolveRawText(rawText, key -> key);
            default -> rawText;
        };
    }

    private static void javaText(final PacketWrapper wrapper, final ClientboundPackets26_3 packet, final String text) {
        wrapper.setPacketType(packet);
        wrapper.write(Types.TAG, TextUtil.stringToNbt(text));
    }

    private TitlePackets() {
    }

}
