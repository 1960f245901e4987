/*
 * Extracts picking boxes from a Bedrock actor's NBT entity-data value and derives interaction
 * geometry from them. read requires a compound holding a "Hitboxes" list of at most MAX_BOXES
 * entries. It turns each entry's Min, Max and Pivot float triples into a Box. Box re-validates its
 * corners in its constructor and exposes the box size, an interaction point relative to the actor,
 * and a horizontal width.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

public final class NativeActorHitboxes {
    /**
     * Upper bound on hitbox entries; NativeActorPickingMessage reuses it as its part limit.
     */
    public static final int MAX_BOXES = 256;
    /**
     * Coordinates must be strictly below this in magnitude, so 1.0e9 itself is rejected.
     */
    private static final float MAX_COORDINATE = 1.0e9F;

    private NativeActorHitboxes() {
    }

    public static List<Box> read(final EntityData metadata) {
        // Any unexpected shape yields an empty list rather than an exception, so bad data looks
        // the same as no hitboxes.
        if (metadata == null || metadata.dataType() != EntityDataTypesBedrock.TAG || !(metadata.value() instanceof final CompoundTag root) || !(root.get("Hitboxes") instanceof final ListTag<?> hitboxes) || hitboxes.size() > MAX_BOXES) {
            return List.of();
        }
        final List<Box> result = new ArrayList<>(hitboxes.size());
        for (final Tag entry : hitboxes) {
            // All or nothing: one malformed entry discards the whole list, not just that entry.
            if (!(entry instanceof final CompoundTag hitbox)) return List.of();
            final Position3f min = vector(hitbox, "Min");
            final Position3f max = vector(hitbox, "Max");
            final Position3f pivot = vector(hitbox, "Pivot");
            if (!valid(min) || !valid(max) || !valid(pivot)) return List.of();
            // Corners are sorted per axis, so swapped Min and Max are accepted; MinX 2 and MaxX -1
            // become minimum -1 and maximum 2, which keeps the Box constructor's ordering check
            // from throwing.
            result.add(new Box(
                    pivot,
                    new Position3f(Math.min(min.x(), max.x()), Math.min(min.y(), max.y()), Math.min(min.z(), max.z())),
                    new Position3f(Math.max(min.x(), max.x()), Math.max(min.y(), max.y()), Math.max(min.z(), max.z()))
            ));
        }
        return List.copyOf(result);
    }

    private static Position3f vector(final CompoundTag root, final String prefix) {
        // Reads three keys formed from the prefix, e.g. "MinX", "MinY" and "MinZ".
        return new Position3f(component(root, prefix + "X"), component(root, prefix + "Y"), component(root, prefix + "Z"));
    }

    private static float component(final CompoundTag root, final String name) {
        // A missing key or a non-float tag counts as 0, so an entry without Pivot keys gets its
        // pivot at the origin.
        return root.get(name) instanceof final FloatTag tag ? tag.asFloat() : 0.0F;
    }

    private static boolean valid(final Position3f value) {
        return Float.isFinite(value.x()) && Float.isFinite(value.y()) && Float.isFinite(value.z()) && Math.abs(value.x()) < MAX_COORDINATE && Math.abs(value.y()) < MAX_COORDINATE && Math.abs(value.z()) < MAX_COORDINATE;
    }

    public record Box(Position3f pivot, Position3f minimum, Position3f maximum) {
        public Box {
            // Unsorted corners throw when a Box is built directly; only read sorts them first.
            if (!valid(pivot) || !valid(minimum) || !valid(maximum) || minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z())
                throw new IllegalArgumentException("Invalid native actor picking box");
        }

        public Position3f dimensions() {
            return maximum.subtract(minimum);
        }

        public Position3f interactionPosition(final Position3f actorPosition) {
            final Position3f size = dimensions();
            // X and Z are actor plus pivot; Y is also lowered by half the box height, e.g. actor y
            // 10, height 2, pivot y 1.5 gives 10 - 1 + 1.5 = 10.5.
            return new Position3f(actorPosition.x() + pivot.x(), actorPosition.y() - size.y() * 0.5F + pivot.y(), actorPosition.z() + pivot.z());
        }

        public float interactionWidth() {
            final Position3f size = dimensions();
            // Larger of the X and Z extents; a 0.6 by 1.2 footprint gives 1.2.
            return Math.max(size.x(), size.z());
        }
    }
}
