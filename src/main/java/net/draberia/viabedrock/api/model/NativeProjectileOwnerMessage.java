/*
 * Defines the two projectile ownership messages, SetOwner and Remove, and a single TYPE that
 * encodes both. Each message starts with the same two header varints used by the other native
 * messages, then a kind byte and the projectile UUID. Decoding rejects oversized, unknown or
 * trailing data. Decoded values go through the record constructors, which reject null UUIDs and
 * non-positive entity ids, so a decoded message meets the same rules as one built in code.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/**
 * Non-Minecraft companion channel for Bedrock projectile owner identities.
 */
public sealed interface NativeProjectileOwnerMessage permits NativeProjectileOwnerMessage.SetOwner, NativeProjectileOwnerMessage.Remove {

    String CHANNEL = "viabedrock:projectile_owner_v1";

    /**
     * The largest valid message is 48 bytes: 3 header bytes, the kind byte, two 16-byte UUIDs, two
     * varints of at most 5 bytes each, and two booleans.
     */
    int MAX_PAYLOAD_BYTES = 64;

    Type<NativeProjectileOwnerMessage> TYPE = new Type<>(NativeProjectileOwnerMessage.class) {
        @Override
        public NativeProjectileOwnerMessage read(final ByteBuf buffer) {
            // The size check runs before any decoding, so an oversized buffer fails even when it
            // starts with a valid prefix.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported projectile ownership message");
            }

            final int kind = buffer.readUnsignedByte();
            final UUID uuid = Types.UUID.read(buffer);
            final NativeProjectileOwnerMessage message;
            // Kind 0 carries the projectile entity id and an optional owner target, while kind 1
            // carries only the UUID.
            if (kind == 0) {
                final int entityId = Types.VAR_INT.readPrimitive(buffer);
                final Target owner = buffer.readBoolean() ? new Target(Types.UUID.read(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean()) : null;
                message = new SetOwner(uuid, entityId, owner);
            } else if (kind == 1) {
                message = new Remove(uuid);
            } else {
                throw new IllegalArgumentException("Unknown projectile ownership message");
            }

            // Bytes left over after the chosen layout mean the message is malformed.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing projectile ownership data");
            }
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeProjectileOwnerMessage message) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // Any value that is not a SetOwner is written as kind 1, which matches the sealed
            // permits list.
            buffer.writeByte(message instanceof SetOwner ? 0 : 1);
            Types.UUID.write(buffer, message.uuid());
            if (message instanceof final SetOwner set) {
                Types.VAR_INT.writePrimitive(buffer, set.entityId);
                buffer.writeBoolean(set.owner != null);
                if (set.owner != null) {
                    Types.UUID.write(buffer, set.owner.uuid);
                    Types.VAR_INT.writePrimitive(buffer, set.owner.entityId);
                    buffer.writeBoolean(set.owner.localPlayer);
                }
            }
        }
    };

    UUID uuid();

    /**
     * entityId is the projectile's own entity id, and owner is null when the projectile has no
     * owner.
     */
    record SetOwner(UUID uuid, int entityId, Target owner) implements NativeProjectileOwnerMessage {
        public SetOwner {
            Objects.requireNonNull(uuid);
            if (entityId <= 0) throw new IllegalArgumentException("Invalid projectile entity ID");
        }
    }

    record Remove(UUID uuid) implements NativeProjectileOwnerMessage {
        public Remove {
            Objects.requireNonNull(uuid);
        }
    }

    record Target(UUID uuid, int entityId, boolean localPlayer) {
        public Target {
            Objects.requireNonNull(uuid);
            if (entityId <= 0) throw new IllegalArgumentException("Invalid projectile owner entity ID");
        }
    }
}
