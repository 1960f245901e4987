/*
 * Builds Bedrock resource pack archives in memory and the packet bodies of the pack handshake that
 * refers to them. Each pack builder maps archive paths to file bytes and hands the map to zip,
 * which writes the entries in sorted path order. info and stack name packs by the fixed UUIDs, and
 * dataInfo and chunk split one pack's bytes into numbered chunks, so a caller must pass the same
 * chunkSize and bytes to both. png and ttf supply minimal image and font files for pack contents.
 */
package net.draberia.viabedrock;

import com.viaversion.viaversion.api.type.Types;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock packs and the pack handshake's packet bodies, in the public Bedrock layouts, for the
 * tests and the example's input.
 */
public final class ResourcePackTestPacks {

    /**
     * The manifests, info, stack and data packets share these ids, and dataInfo and chunk name a
     * pack as its UUID plus "_1.0.0", which matches the version [1,0,0] in each manifest.
     */
    public static final UUID SERVER_PACK = UUID.fromString("5a1e0000-0000-4000-8000-000000000001");
    public static final UUID ADDON_PACK = UUID.fromString("5a1e0000-0000-4000-8000-000000000002");
    public static final UUID CHEST_UI_PACK = UUID.fromString("5a1e0000-0000-4000-8000-0000000000c1");
    public static final UUID FURNACE_UI_PACK = UUID.fromString("5a1e0000-0000-4000-8000-0000000000f1");

    private ResourcePackTestPacks() {
    }

    /**
     * The server pack: a terrain texture for a custom block, a redstone torch and a bed texture
     * override, a UI texture and TTF font, a scoreboard sidebar image, a cartography texture, an
     * entity and a particle definition.
     */
    public static byte[] serverPack() {
        // The TreeMap keeps paths sorted here, although zip re-sorts any map it is given.
        final Map<String, byte[]> files = new TreeMap<>();
        files.put("manifest.json", text("{\"format_version\":2,\"header\":{\"uuid\":\"" + SERVER_PACK + "\",\"version\":[1,0,0]}}"));
        files.put("textures/terrain_texture.json", text("{\"texture_data\":{\"example_ore\":{\"textures\":\"textures/blocks/example_ore\"}}}"));
        // terrain_texture.json names this texture without its .png extension, while the archive
        // entry carries the extension.
        files.put("textures/blocks/example_ore.png", png(2, 2, 0xFF3366CC));
        files.put("textures/blocks/redstone_torch_on.png", png(2, 2, 0xFFFF0000));
        files.put("textures/item_texture.json", text("{\"texture_data\":{\"bed\":{\"textures\":[\"textures/items/bed_red\"]}}}"));
        files.put("textures/items/bed_red.png", png(2, 2, 0xFFAA0000));
        files.put("textures/ui/title_logo.png", png(4, 2, 0xFF00FF00));
        files.put("textures/ui/cartography_table_copy.png", png(2, 2, 0xFF0000FF));
        // Both sidebar controls bind to the objective name: the image is visible only when the
        // name equals 'Logo', and the label is visible only when it doesn't, so exactly one of
        // them shows.
        files.put("ui/scoreboards.json", text("""
                {"namespace":"scoreboard","scoreboard_sidebar":{"type":"panel","anchor_from":"right_middle","anchor_to":"right_middle","controls":[
                 {"title_image":{"type":"image","texture":"textures/ui/title_logo","size":[32,8],"anchor_from":"top_middle","anchor_to":"top_middle","bindings":[
                  {"binding_type":"global","binding_name":"#objective_sidebar_name"},
                  {"binding_type":"view","source_control_name":"title_image","resolve_sibling_scope":true,"source_property_name":"(#objective_sidebar_name = 'Logo')","target_property_name":"#visible"}]}},
                 {"title_label":{"type":"label","text":"#objective_sidebar_name","bindings":[
                  {"binding_type":"global","binding_name":"#objective_sidebar_name"},
                  {"binding_type":"view","source_control_name":"title_label","resolve_sibling_scope":true,"source_property_name":"(not(#objective_sidebar_name = 'Logo'))","target_property_name":"#visible"}]}}]}}"""));
        // font_file names font/example without an extension, and the TrueType bytes are stored at
        // font/example.ttf.
        files.put("font/font_metadata.json", text("{\"version\":1,\"fonts\":[{\"font_name\":\"ExampleFont\",\"font_format\":\"ttf\",\"font_file\":\"font/example\"}]}"));
        files.put("font/example.ttf", ttf());
        files.put("entity/example.entity.json", text("{\"format_version\":\"1.10.0\",\"minecraft:client_entity\":{\"description\":{\"identifier\":\"example:ghost\"}}}"));
        files.put("particles/example.json", text("{\"format_version\":\"1.10.0\",\"particle_effect\":{\"description\":{\"identifier\":\"example:spark\"}}}"));
        return zip(files);
    }

    /**
     * A server pack whose small chest screen is a 9x3 grid of the chest's items, filled by hand:
     * its first cell moves one item to the inventory (the companion mod's auto-place); and a
     * brewing stand screen whose arrow shows the brew time.
     */
    public static byte[] chestUiPack() {
        // Map.of has no defined order and rejects duplicate keys, so the archive order comes only
        // from zip's sorting.
        return zip(Map.of("manifest.json", text("{\"format_version\":2,\"header\":{\"uuid\":\"" + CHEST_UI_PACK + "\",\"version\":[1,0,0]}}"),
                "ui/_ui_defs.json", text("{\"ui_defs\":[\"ui/brewing_stand_screen.json\"]}"), "ui/brewing_stand_screen.json", text("""
                        {"namespace":"brewing_stand","brewing_stand_screen":{"type":"screen","$screen_content":"brewing_stand.brewing_stand_panel"},
                         "brewing_stand_panel":{"type":"panel","controls":[{"arrow":{"type":"image","texture":"textures/ui/brewing_arrow_full","clip_direction":"down",
                          "bindings":[{"binding_type":"global","binding_name":"#brewing_arrow_ratio","binding_name_override":"#clip_ratio"}]}}]}}"""),
                "ui/chest_screen.json", text("""
                        {"namespace":"chest","small_chest_screen":{"type":"screen","$screen_content":"chest.small_chest_panel"},
                         "small_chest_panel":{"type":"panel","controls":[{"items":{"type":"grid","collection_name":"container_items","grid_dimensions":[9,3],"controls":[
                          {"first":{"type":"button","grid_position":[0,0],"button_mappings":[
                           {"from_button_id":"button.menu_secondary_select","to_button_id":"button.container_auto_place_one","mapping_type":"pressed"}]}}]}}]}}""")));
    }

    /**
     * A server pack whose furnace screen is the recipe book's first cell, filled by hand: a press
     * selects its recipe (the companion mod's native furnace book).
     */
    public static byte[] furnaceUiPack() {
        return zip(Map.of("manifest.json", text("{\"format_version\":2,\"header\":{\"uuid\":\"" + FURNACE_UI_PACK + "\",\"version\":[1,0,0]}}"),
                "ui/_ui_defs.json", text("{\"ui_defs\":[\"ui/furnace_screen.json\"]}"), "ui/furnace_screen.json", text("""
                        {"namespace":"furnace","furnace_screen":{"type":"screen","controls":[{"recipes":{"type":"grid","collection_name":"recipe_book","grid_dimensions":[1,1],"controls":[
                          {"first":{"type":"button","grid_position":[0,0],"button_mappings":[
                           {"from_button_id":"button.menu_select","to_button_id":"button.recipe_select","mapping_type":"pressed"}]}}]}}]}}""")));
    }

    /**
     * A pack that depends on the server pack and names the subpack "high", which it doesn't have.
     */
    public static byte[] addonPack() {
        // The dependency repeats the server pack's UUID and version [1,0,0], so it resolves only
        // against the pack that serverPack builds.
        return zip(Map.of("manifest.json", text("{\"format_version\":2,\"header\":{\"uuid\":\"" + ADDON_PACK + "\",\"version\":[1,0,0]},\"dependencies\":[{\"uuid\":\"" + SERVER_PACK + "\",\"version\":[1,0,0]}]}"),
                "texts/en_US.lang", text("example.title=Example\n")));
    }

    /**
     * RESOURCE_PACKS_INFO for (uuid, version, subpack) triples.
     */
    public static byte[] info(final Object... packs) {
        // packs is read in groups of three, cast to UUID, String and String, so a wrong type fails
        // with ClassCastException; the count written is packs.length / 3, and the loop expects the
        // length to be a multiple of three.
        return TestPackets.bytes(buffer -> {
            buffer.writeBoolean(true).writeBoolean(false).writeBoolean(false).writeBoolean(false);
            BedrockTypes.UUID.write(buffer, new UUID(0, 0));
            BedrockTypes.STRING.write(buffer, "");
            buffer.writeShortLE(packs.length / 3);
            for (int i = 0; i < packs.length; i += 3) {
                BedrockTypes.UUID.write(buffer, (UUID) packs[i]);
                BedrockTypes.STRING.write(buffer, (String) packs[i + 1]);
                // The size field is always 0 here; the byte count the tests rely on is sent
                // separately by dataInfo.
                buffer.writeLongLE(0);
                BedrockTypes.STRING.write(buffer, "");
                BedrockTypes.STRING.write(buffer, (String) packs[i + 2]);
                BedrockTypes.STRING.write(buffer, "");
                buffer.writeBoolean(false).writeBoolean(false).writeBoolean(false);
                BedrockTypes.STRING.write(buffer, "");
            }
        });
    }

    /**
     * The chunk count is a ceiling division: 10 bytes at chunkSize 4 gives (10 + 3) / 4 = 3
     * chunks, empty data gives 0, and a chunkSize of 0 throws ArithmeticException.
     */
    public static byte[] dataInfo(final UUID pack, final int chunkSize, final byte[] data) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.STRING.write(buffer, pack + "_1.0.0");
            buffer.writeIntLE(chunkSize);
            buffer.writeIntLE((data.length + chunkSize - 1) / chunkSize);
            buffer.writeLongLE(data.length);
            BedrockTypes.UNSIGNED_VAR_INT.write(buffer, 0);
            buffer.writeBoolean(false);
            buffer.writeByte(1);
        });
    }

    /**
     * Chunk index of the pack's bytes in chunks of chunkSize.
     */
    public static byte[] chunk(final UUID pack, final int chunkSize, final byte[] data, final int index) {
        // The last chunk may be short: with 10 bytes at chunkSize 4, index 2 starts at offset 8
        // and has length min(4, 10 - 8) = 2. index must stay below the count that dataInfo writes,
        // or the length turns negative.
        final int offset = index * chunkSize;
        final int length = Math.min(chunkSize, data.length - offset);
        return TestPackets.bytes(buffer -> {
            BedrockTypes.STRING.write(buffer, pack + "_1.0.0");
            buffer.writeIntLE(index);
            buffer.writeLongLE(offset);
            BedrockTypes.UNSIGNED_VAR_INT.write(buffer, length);
            buffer.writeBytes(data, offset, length);
        });
    }

    /**
     * RESOURCE_PACK_STACK for (uuid, subpack) pairs, version 1.0.0, top first.
     */
    public static byte[] stack(final Object... packs) {
        return TestPackets.bytes(buffer -> {
            buffer.writeBoolean(true);
            // packs alternates a UUID (written through toString) and a subpack name, and every
            // entry is given the version "1.0.0".
            BedrockTypes.UNSIGNED_VAR_INT.write(buffer, packs.length / 2);
            for (int i = 0; i < packs.length; i += 2) {
                BedrockTypes.STRING.write(buffer, packs[i].toString());
                BedrockTypes.STRING.write(buffer, "1.0.0");
                BedrockTypes.STRING.write(buffer, (String) packs[i + 1]);
            }
            BedrockTypes.STRING.write(buffer, "*");
            buffer.writeIntLE(0);
            buffer.writeBoolean(false);
            buffer.writeBoolean(false);
        });
    }

    /**
     * The Java client's RESOURCE_PACK answer.
     */
    public static byte[] javaResponse(final UUID pack, final int action) {
        // Unlike the Bedrock bodies above, which are little-endian, this Java body uses
        // ViaVersion's Types, so the UUID is written as two big-endian longs.
        return TestPackets.bytes(buffer -> {
            Types.UUID.write(buffer, pack);
            Types.VAR_INT.writePrimitive(buffer, action);
        });
    }

    private static byte[] text(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every pixel gets the same ARGB colour, and the image is encoded as PNG into memory. The
     * IOException from ImageIO is rethrown unchecked so the builders can call this inside
     * expressions.
     */
    public static byte[] png(final int width, final int height, final int argb) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A TrueType file with only its head and hhea tables (2048 units, ascent 1900, descent -500):
     * the metrics the UI font conversion reads.
     */
    private static byte[] ttf() {
        // The size is a 12-byte offset table, two 16-byte directory entries, a 54-byte head table
        // and a 36-byte hhea table, 134 bytes in all. allocate zero-fills every field that isn't
        // set explicitly.
        final ByteBuffer buffer = ByteBuffer.allocate(12 + 32 + 54 + 36);
        // The offset table gives the TrueType version and 2 tables, and its search fields follow
        // the standard formula for two entries: searchRange 32, entrySelector 1, rangeShift 0.
        buffer.putInt(0x00010000).putShort((short) 2).putShort((short) 32).putShort((short) 1).putShort((short) 0);
        // Each directory entry holds a tag, a zero checksum, an offset and a length. The head
        // table starts at 44, right after the 12 + 32 header bytes, and hhea follows at 44 + 54 =
        // 98.
        buffer.putInt(0x68656164).putInt(0).putInt(44).putInt(54);
        buffer.putInt(0x68686561).putInt(0).putInt(98).putInt(36);
        // unitsPerEm sits at byte 18 of head, and the ascender and descender at bytes 4 and 6 of
        // hhea, so position jumps to those absolute offsets.
        buffer.position(44 + 18).putShort((short) 2048);
        buffer.position(98 + 4).putShort((short) 1900).putShort((short) -500);
        return buffer.array();
    }

    /**
     * Entries are copied into a TreeMap and all get time 0, so the archive bytes don't depend on
     * the map's order or the current clock. A test can therefore compare packs byte for byte and
     * chunk them the same way on every run.
     */
    private static byte[] zip(final Map<String, byte[]> files) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
                final ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

}
