/*
 * Runs one resource pack download through the Bedrock pack packets, then a START_GAME that defines
 * a custom block, and inspects the Java resource pack pushed afterwards. The block's Bedrock state
 * is mapped through BlockStateRewriter to a Java carrier state. The pushed zip is then read back
 * from its file URL, to check that the carrier's properties, culling, model and texture entries
 * were generated from the block's components.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.ResourcePackTestPacks;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import org.junit.jupiter.api.Test;

class CustomBlockPacketsTest {

    /**
     * After the pack stack, START_GAME's custom block takes a carrier state, and the Java pack is
     * built again with its visual and pushed.
     */
    @Test
    void startGameCustomBlockGetsACarrierAndThePackIsPushedAgain() throws Exception {
        final ExampleHost host = new ExampleHost();
        final byte[] data = ResourcePackTestPacks.serverPack();
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, ResourcePackTestPacks.info(ResourcePackTestPacks.SERVER_PACK, "1.0.0", ""));
        // The whole pack is announced with its length and then sent as a single chunk at offset 0.
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, ResourcePackTestPacks.dataInfo(ResourcePackTestPacks.SERVER_PACK, data.length, data));
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, ResourcePackTestPacks.chunk(ResourcePackTestPacks.SERVER_PACK, data.length, data, 0));
        host.bedrock(ClientboundBedrockPackets.RESOURCE_PACK_STACK, ResourcePackTestPacks.stack(ResourcePackTestPacks.SERVER_PACK, ""));
        // Discard the download's traffic, so that the push read below is the one START_GAME
        // causes.
        host.sent();

        final CompoundTag material = new CompoundTag();
        material.putString("texture", "example_ore");
        final CompoundTag materials = new CompoundTag();
        // The material sits under the "*" key, so the example_ore texture applies to every face.
        materials.put("*", material);
        final CompoundTag instances = new CompoundTag();
        instances.put("mappings", new CompoundTag());
        instances.put("materials", materials);
        final CompoundTag emission = new CompoundTag();
        // Light emission 7, which the decoded properties must carry.
        emission.putByte("emission", (byte) 7);
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:material_instances", instances);
        components.put("minecraft:light_emission", emission);
        final CompoundTag properties = new CompoundTag();
        properties.put("components", components);
        // The custom block's properties are keyed by its block name.
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame(new CompoundTag(), Map.of("example:ore_block", properties)));

        final CompoundTag block = new CompoundTag();
        block.putString("name", "example:ore_block");
        block.put("states", new CompoundTag());
        final BlockStateRewriter blocks = host.user().get(BlockStateRewriter.class);
        // The chain goes from Bedrock state to runtime id, to the Java block state, to its Java
        // id. The assertion treats a negative id as no carrier assigned.
        final int carrier = BlockStateRewriter.javaId(blocks.javaBlockState(blocks.bedrockId(new BedrockBlockState(block))));
        assertTrue(carrier >= 0, "the custom block shows as a carrier state");

        // The push packet is found by its name among the sent packets; its data starts with the
        // pack UUID, followed by the URL.
        final ByteBuf push = Unpooled.wrappedBuffer(host.sent().stream().filter(s -> s.type().getName().equals("RESOURCE_PACK_PUSH")).findFirst().orElseThrow().data());
        Types.UUID.read(push);
        final Map<String, String> pack = new HashMap<>();
        // The URL is a file URI, and the zip it names is read whole from disk.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(Path.of(URI.create(Types.STRING.read(push))))))) {
            // Every entry is kept as UTF-8 text keyed by its path; the PNG below is only checked
            // for presence.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) pack.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Properties are decoded for all carriers and then looked up by this carrier's Java id.
        final CustomBlockProperties decoded = CustomBlockProperties.decode(JsonParser.parseString(pack.get(CustomBlockProperties.RESOURCE_PATH))).get(carrier);
        assertEquals("example:ore_block", decoded.bedrockState());
        assertEquals(7, decoded.lightEmission());
        assertTrue(decoded.occluding(), "an opaque unit cube");
        // The faces in Direction order, whatever the run.
        assertEquals("[DOWN, UP, NORTH, SOUTH, WEST, EAST]", JsonParser.parseString(pack.get("assets/viabedrock/block_culling.json")).getAsJsonObject()
            .getAsJsonObject("states").getAsJsonObject(String.valueOf(carrier)).getAsJsonObject("slices").keySet().toString());
        // The carrier's model refers to its first texture, t0, under a path built from the carrier
        // id, and that texture is in the pack.
        assertTrue(pack.get("assets/viabedrock/models/block/custom/slot_" + carrier + ".json").contains("viabedrock:block/custom/slot_" + carrier + "/t0"));
        assertTrue(pack.containsKey("assets/viabedrock/textures/block/custom/slot_" + carrier + "/t0.png"));
    }

}
