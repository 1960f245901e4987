/*
 * Feeds Bedrock map item data through an ExampleHost and checks the Java MAP_ITEM_DATA packets
 * emitted, the per-map state kept in MapTracker, and how ItemRewriter turns a filled map's
 * map_uuid tag into a Java map id. Bedrock map ids are longs, while the Java ids begin at 0 and
 * follow the order in which maps are first seen, so in both tests -7 becomes 0 and 5 becomes 1. A
 * later packet for a known map reuses its Java id and keeps any scale it leaves out.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;

import java.util.List;

import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import org.junit.jupiter.api.Test;

class MapPacketsTest {

    @Test
    void mapDataReachesTheClientAndIsKept() throws Exception {
        final ExampleHost host = new ExampleHost();
        // A red and a transparent pixel; the map's scale chain is -7 (this map), -8.
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(-7L, false, 2, List.of(-7L, -8L), 0xFF0000FF, 0));
        // A second map, then the first again, locked and without a scale: the scale is kept.
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(5L, false, 0, null));
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(-7L, true, null, null));

        final List<ExampleHost.Sent> sent = host.sent();
        // Java map id 0, scale 2, unlocked, no decorations, a 2 × 1 patch at 0, 0: red (base 4,
        // brightest shade) and transparent.
        assertEquals("to java MAP_ITEM_DATA 0002000002010000021200", sent.get(0).toString());
        // Map 5 is the second new map, so its Java id is 1.
        assertEquals("to java MAP_ITEM_DATA 0100000000", sent.get(1).toString());
        // The repeated -7 keeps Java id 0 instead of taking a new one.
        assertEquals("to java MAP_ITEM_DATA 0002010000", sent.get(2).toString());
        final MapTracker maps = host.user().get(MapTracker.class);
        // Locked comes from the last packet, while scale 2 survives from the first because the
        // last packet sent none.
        assertEquals(new MapTracker.MapData(true, 2), maps.mapData(-7L));
        // Asking by -8 returns the whole chain that map -7 listed, not just -8 itself.
        assertEquals(List.of(-7L, -8L), maps.creationMapIds(-8L));
        // A map sent without a chain gives an empty list, not null.
        assertEquals(List.of(), maps.creationMapIds(5L));
        // -8 appeared only inside -7's chain and never had its own packet, so it has no MapData.
        assertNull(maps.mapData(-8L));
    }

    @Test
    void filledMapItemShowsItsJavaMap() throws Exception {
        final ExampleHost host = new ExampleHost();
        // Both maps are sent in this order so that 5 gets Java id 1, as in the first test.
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(-7L, false, 0, null));
        host.bedrock(ClientboundBedrockPackets.CLIENTBOUND_MAP_ITEM_DATA, SpecialTestPackets.mapItemData(5L, false, 0, null));
        final ItemRewriter items = host.user().get(ItemRewriter.class);
        // The registry maps Bedrock item id 16 to minecraft:filled_map, the id given to the item
        // below.
        items.setItemRegistry(new ItemRegistry(new ItemEntry[]{new ItemEntry("minecraft:filled_map", 16, false, ItemVersion.Legacy, null)}));
        final BedrockItem map = new BedrockItem(16);
        map.setTag(new CompoundTag());
        map.tag().putLong("map_uuid", 5L);
        // map_uuid 5 resolves through the host's map ids to Java id 1.
        assertEquals(1, items.javaItem(map).dataContainer().get(StructuredDataKey.MAP_ID));
    }

}
