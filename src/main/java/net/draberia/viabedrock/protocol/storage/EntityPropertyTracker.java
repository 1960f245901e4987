/*
 * Per-connection registry mapping namespaced entity identifiers to their parsed property lists.
 * Entries are added directly or parsed from an NBT compound, and a later entry for the same
 * identifier replaces the earlier one.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.objects.Object2ObjectOpenHashMap;
import com.viaversion.viaversion.util.Key;

import net.draberia.viabedrock.api.model.entity.properties.EntityPropertyList;

public class EntityPropertyTracker extends StoredObject {

    private final Object2ObjectOpenHashMap<String, EntityPropertyList> entities = new Object2ObjectOpenHashMap<>();

    public EntityPropertyTracker(final UserConnection user) {
        super(user);
    }

    public void addEntity(final String entityId, final EntityPropertyList properties) {
        this.entities.put(entityId, properties);
    }

    /**
     * Returns false for a non-compound tag, a missing or blank type, or definitions that fail to
     * parse, and leaves the map untouched in each of these cases.
     */
    public boolean addFromTag(final Tag tag, final String fallbackType) {
        if (!(tag instanceof final CompoundTag definitions)) {
            return false;
        }
        final String declaredType = definitions.getString("type");
        // A declared type takes precedence even when it is blank, so a blank "type" causes
        // rejection rather than use of the fallback.
        final String type = declaredType != null ? declaredType : fallbackType;
        if (type == null || type.isBlank()) {
            return false;
        }

        final EntityPropertyList properties = EntityPropertyList.fromTag(definitions).orElse(null);
        if (properties == null) {
            return false;
        }
        this.addEntity(Key.namespaced(type), properties);
        return true;
    }

    /**
     * Returns null when nothing is registered; lookups must use the same namespaced form that
     * addFromTag stores.
     */
    public EntityPropertyList getEntityProperties(final String entityId) {
        return this.entities.get(entityId);
    }

}
