/*
 * Models one fishing-hook event (approach, bite or tease) for an entity, with a fish X/Z offset
 * and angle, and turns it into particle emissions or channel bytes. fromMetadata builds an event
 * from actor metadata, and particles then picks emissions by kind from the hook position and
 * bounding box. TYPE writes varints 1 and 2193, the entity ID, the UUID, the kind's ID byte and
 * three floats. Reading reverses this, rejecting payloads over 48 bytes, wrong header values and
 * trailing data.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

public record NativeFishingEvent(int entityId, UUID uuid, Kind kind, float fishX, float fishZ, float fishAngle) {

    public static final String CHANNEL = "viabedrock:fishing_event_v1";
    /**
     * particles uses these by index 0, 1 and last, and sets the legacy flag only on index 1. The
     * second and third identifiers are the same string.
     */
    public static final List<String> BITE_EFFECTS = List.of(
            "minecraft:fish_hook_particle",
            "minecraft:water_wake_particle",
            "minecraft:water_wake_particle"
    );

    /**
     * Decoded messages also pass through this constructor, so a null UUID, a zero or negative
     * entity ID, or a NaN or infinite float fails TYPE.read too.
     */
    public NativeFishingEvent {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(kind);
        if (!Float.isFinite(fishX) || !Float.isFinite(fishZ) || !Float.isFinite(fishAngle)) {
            throw new IllegalArgumentException("Invalid fishing metadata");
        }
        if (entityId <= 0) {
            throw new IllegalArgumentException("Invalid fishing hook entity ID");
        }
    }

    /**
     * The double is narrowed to float before 0.5 is subtracted; for example, 0.2 gives -0.3.
     */
    public static float verticalVelocity(final double current) {
        return (float) current - 0.5F;
    }

    /**
     * The X and Z coordinates are kept, and Y becomes one above the floor of the box bottom; for
     * example, boxMinY 63.4 gives Y 64.
     */
    public static Position3f particleOrigin(final Position3f position, final float boxMinY) {
        return new Position3f(position.x(), (float) Math.floor(boxMinY) + 1, position.z());
    }

    /**
     * The X component grows with the box width; for example, width 0.25 gives (6.0, 0, 0.25).
     */
    public static Position3f particleDirection(final float boxWidth) {
        return new Position3f(boxWidth * 20 + 1, 0, boxWidth);
    }

    /**
     * Each constant's id is the byte written by TYPE. fromId maps ids back by literal values, so
     * both must change together.
     */
    public enum Kind {
        APPROACH(12),
        BITE(13),
        TEASE(14);

        private final int id;

        Kind(final int id) {
            this.id = id;
        }

        public static Kind fromId(final int id) {
            return switch (id) {
                case 12 -> APPROACH;
                case 13 -> BITE;
                case 14 -> TEASE;
                default -> throw new IllegalArgumentException("Unknown fishing event: " + id);
            };
        }
    }

    public static NativeFishingEvent fromMetadata(final int entityId, final UUID uuid, final Kind kind, final Map<ActorDataIds, EntityData> metadata) {
        return new NativeFishingEvent(
                entityId,
                uuid,
                kind,
                metadataFloat(metadata, ActorDataIds.FISHX),
                metadataFloat(metadata, ActorDataIds.FISHZ),
                metadataFloat(metadata, ActorDataIds.FISHANGLE)
        );
    }

    /**
     * The result is 0 when the entry is missing, not of the Bedrock FLOAT type, not a Float, or
     * not finite. This way metadata never trips the constructor's finiteness check.
     */
    private static float metadataFloat(final Map<ActorDataIds, EntityData> metadata, final ActorDataIds id) {
        final EntityData data = metadata.get(id);
        return data != null && data.dataType() == EntityDataTypesBedrock.FLOAT && data.value() instanceof final Float value && Float.isFinite(value)
                ? value
                : 0;
    }

    /**
     * X and Z are the floored position plus fish offset; for example, x 10.3 with fishX 1.5 gives
     * 11. The Y term adds 1 and then subtracts 1, so boxMinY 63.4 gives 63.
     */
    public Position3f waterPosition(final Position3f position, final float boxMinY) {
        return new Position3f(
                (float) Math.floor(position.x() + this.fishX),
                (float) Math.floor((float) Math.floor(boxMinY) + 1 - 1),
                (float) Math.floor(position.z() + this.fishZ)
        );
    }

    /**
     * BITE returns three emissions sharing one origin and direction. TEASE returns one splash only
     * when water is true, and an empty list otherwise. Every other kind, which means APPROACH,
     * falls through to the wake emissions below, where random is compared against 0.15.
     */
    public List<Emission> particles(final Position3f position, final float boxMinY, final float boxWidth, final float random, final boolean water) {
        if (this.kind == Kind.BITE) {
            final Position3f origin = particleOrigin(position, boxMinY);
            final Position3f direction = particleDirection(boxWidth);
            return List.of(
                    new Emission(BITE_EFFECTS.getFirst(), origin, direction, false),
                    new Emission(BITE_EFFECTS.get(1), origin, direction, true),
                    new Emission(BITE_EFFECTS.getLast(), origin, direction, false)
            );
        }
        if (this.kind == Kind.TEASE) {
            return water
                    ? List.of(new Emission("minecraft:water_splash_particle", waterPosition(position, boxMinY), new Position3f(0.1F, 0.1F, 0.1F), false))
                    : List.of();
        }

        // The origin is offset by the fish X/Z and placed 0.9 above the floor of the box bottom.
        final Position3f origin = new Position3f(position.x() + this.fishX, (float) Math.floor(boxMinY) + 0.9F, position.z() + this.fishZ);
        final float sine = BedrockTrigonometry.sine(this.fishAngle);
        final float cosine = BedrockTrigonometry.cosine(this.fishAngle);
        final List<Emission> effects = new ArrayList<>(3);
        if (0.15F > random) {
            effects.add(new Emission("minecraft:fish_pos_particle", origin, new Position3f(sine, 0.1F, cosine), false));
        }
        // With sine s and cosine c, the two wake directions are (-0.004c, 0.01, 0.004s) and its
        // X/Z mirror (0.004c, 0.01, -0.004s).
        final float x = cosine * 0.004F;
        final float z = sine * 0.004F;
        effects.add(new Emission("minecraft:water_wake_particle", origin, new Position3f(-x, 0.01F, z), true));
        effects.add(new Emission("minecraft:water_wake_particle", origin, new Position3f(x, 0.01F, -z), true));
        return List.copyOf(effects);
    }

    public record Emission(String identifier, Position3f origin, Position3f direction, boolean legacy) {
    }

    public static final Type<NativeFishingEvent> TYPE = new Type<>(NativeFishingEvent.class) {
        @Override
        public NativeFishingEvent read(final ByteBuf buffer) {
            // The 48-byte cap is checked before the header varints are consumed.
            if (buffer.readableBytes() > 48 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported fishing event message");
            }
            // Arguments are evaluated left to right, so this read order must match the field order
            // in write. An unknown kind byte throws in fromId.
            final NativeFishingEvent message = new NativeFishingEvent(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.UUID.read(buffer),
                    Kind.fromId(buffer.readUnsignedByte()),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat()
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing fishing event data");
            }
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFishingEvent value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            buffer.writeByte(value.kind.id);
            buffer.writeFloat(value.fishX);
            buffer.writeFloat(value.fishZ);
            buffer.writeFloat(value.fishAngle);
        }
    };
}
