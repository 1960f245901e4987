package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the Bedrock server said about its maps (CLIENTBOUND_MAP_ITEM_DATA): lock state, scale, the
 * ids of a map's scale chain, and the Java map id each Bedrock map id is shown under.
 */
public final class MapTracker implements StorableObject {

    /**
     * The scale is null until the server has sent one.
     */
    public record MapData(boolean locked, Integer scale) {
    }

    private final Map<Long, MapData> maps = new HashMap<>();
    private final Map<Long, List<Long>> creationMapIds = new HashMap<>();
    private final Map<Long, Integer> javaMapIds = new HashMap<>();

    public MapData mapData(final long mapId) {
        return this.maps.get(mapId);
    }

    /**
     * The map ids created together with this map, one per scale, or an empty list.
     */
    public List<Long> creationMapIds(final long mapId) {
        return this.creationMapIds.getOrDefault(mapId, List.of());
    }

    /**
     * Java map ids are ints; each Bedrock map id gets the next one the first time it is seen.
     */
    public int javaMapId(final long mapId) {
        return this.javaMapIds.computeIfAbsent(mapId, id -> this.javaMapIds.size());
    }

    /**
     * A missing scale keeps the one known; the creation list is kept under each map it names.
     */
    public MapData update(final long mapId, final boolean locked, final Integer scale, final List<Long> creationMapIds) {
        final MapData previous = this.maps.get(mapId);
        final MapData data = new MapData(locked, scale != null ? scale : previous == null ? null : previous.scale());
        this.maps.put(mapId, data);
        if (creationMapIds != null) {
            final List<Long> ids = List.copyOf(creationMapIds);
            this.creationMapIds.put(mapId, ids);
            for (final long id : ids) this.creationMapIds.put(id, ids);
        }
        return data;
    }

}
