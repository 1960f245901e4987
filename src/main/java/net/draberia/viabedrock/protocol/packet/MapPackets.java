package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock map data: kept by MapTracker and sent to the Java client as its map data.
 */
public final class MapPackets {

    /**
     * Java map colour bases 1 to 61 (0 is transparent), as RGB.
     */
    private static final int[] JAVA_MAP_COLORS = {
        0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00, 0xFFFFFF, 0xA4A8B8, 0x976D4D,
        0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33, 0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5,
        0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D,
        0x5CDBD5, 0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A, 0xBA8524,
        0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C, 0x4C3223, 0x4C522A, 0x8E3C2E,
        0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86, 0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93,
        0x7FA796
    };
    /**
     * Each base comes in four shades (colour id = base * 4 + shade), its RGB times these / 255.
     */
    private static final int[] SHADES = {180, 220, 255, 135};

    public static void register(final BedrockProtocol protocol) {
        // Layout of protocol 2164 and later: the optional parts each behind a boolean.
        protocol.registerClientbound(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, ClientboundPackets26_3.MAP_ITEM_DATA, wrapper -> {
            final long mapId = wrapper.read(BedrockTypes.VAR_LONG);
            wrapper.read(Types.BYTE); // dimension
            final boolean locked = wrapper.read(Types.BOOLEAN);
            wrapper.read(BedrockTypes.BLOCK_POSITION); // origin
            List<Long> creationMapIds = null;
            if (wrapper.read(Types.BOOLEAN)) {
                final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                creationMapIds = new ArrayList<>(count);
                for (int i = 0; i < count; i++) creationMapIds.add(wrapper.read(BedrockTypes.VAR_LONG));
            }
            final Integer scale = wrapper.read(Types.BOOLEAN) ? (int) wrapper.read(Types.BYTE) : null;
            if (wrapper.read(Types.BOOLEAN)) {
                final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int i = 0; i < count; i++) {
                    wrapper.read(BedrockTypes.INT_LE); // tracked actor type
                    if (wrapper.read(Types.BOOLEAN)) wrapper.read(BedrockTypes.VAR_LONG);
                    if (wrapper.read(Types.BOOLEAN)) wrapper.read(BedrockTypes.BLOCK_POSITION);
                }
            }
            if (wrapper.read(Types.BOOLEAN)) {
                final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int i = 0; i < count; i++) {
                    // Type, rotation, x and y bytes, label, colour: not shown on the Java map.
                    wrapper.read(Types.BYTE);
                    wrapper.read(Types.BYTE);
                    wrapper.read(Types.BYTE);
                    wrapper.read(Types.BYTE);
                    wrapper.read(BedrockTypes.STRING);
                    wrapper.read(BedrockTypes.INT_LE);
                }
            }
            final int[] area = new int[4]; // width, height, start x, start y
            for (int i = 0; i < area.length; i++) area[i] = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.VAR_INT) : 0;
            final byte[] colors;
            if (wrapper.read(Types.BOOLEAN)) {
                colors = new byte[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
                for (int i = 0; i < colors.length; i++) colors[i] = javaColor(wrapper.read(BedrockTypes.INT_LE));
            } else {
                colors = new byte[0];
            }

            final MapTracker maps = wrapper.user().get(MapTracker.class);
            final MapTracker.MapData data = maps.update(mapId, locked, scale, creationMapIds);
            // An open cartography table recomputes its result from the new map data.
            if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final CartographyContainer cartography) cartography.refresh();
            wrapper.write(Types.VAR_INT, maps.javaMapId(mapId));
            wrapper.write(Types.BYTE, (byte) (data.scale() == null ? 0 : data.scale()));
            wrapper.write(Types.BOOLEAN, locked);
            wrapper.write(Types.BOOLEAN, false); // decorations unchanged
            // A patch is sent only when the pixels fill the area they name.
            if (area[0] > 0 && area[1] > 0 && colors.length == area[0] * area[1]) {
                wrapper.write(Types.UNSIGNED_BYTE, (short) area[0]);
                wrapper.write(Types.UNSIGNED_BYTE, (short) area[1]);
                wrapper.write(Types.UNSIGNED_BYTE, (short) area[2]);
                wrapper.write(Types.UNSIGNED_BYTE, (short) area[3]);
                wrapper.write(Types.BYTE_ARRAY_PRIMITIVE, colors);
            } else {
                wrapper.write(Types.UNSIGNED_BYTE, (short) 0);
            }
        });
    }

    /**
     * A Bedrock pixel is RGBA with red in the lowest byte; a transparent one is Java colour 0, any
     * other the nearest Java shade.
     */
    static byte javaColor(final int pixel) {
        if (pixel >>> 24 == 0) return 0;
        final int red = pixel & 0xFF, green = pixel >> 8 & 0xFF, blue = pixel >> 16 & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int base = 0; base < JAVA_MAP_COLORS.length; base++) {
            final int color = JAVA_MAP_COLORS[base];
            for (int shade = 0; shade < SHADES.length; shade++) {
                final int dr = (color >> 16 & 0xFF) * SHADES[shade] / 255 - red;
                final int dg = (color >> 8 & 0xFF) * SHADES[shade] / 255 - green;
                final int db = (color & 0xFF) * SHADES[shade] / 255 - blue;
                final int distance = dr * dr + dg * dg + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = (base + 1) * 4 + shade;
                }
            }
        }
        return (byte) best;
    }

    private MapPackets() {
    }

}
