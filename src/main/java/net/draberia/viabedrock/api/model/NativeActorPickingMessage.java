/*
 * Encodes the picking-proxy layout for one owner actor on CHANNEL. A Snapshot lists parts, each a
 * proxy UUID with three non-negative dimensions, and a Remove drops the layout. TYPE reads a
 * revision VarInt that must be 1 and a fixed second VarInt, then a type byte and the owner and
 * lifetime UUIDs. For snapshots it then reads a bounded part count and that many parts, and
 * leftover bytes are rejected. The record constructors enforce the same limits on objects built in
 * code.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public sealed interface NativeActorPickingMessage permits NativeActorPickingMessage.Snapshot, NativeActorPickingMessage.Remove {
    String CHANNEL = "viabedrock:actor_picking";
    /**
     * read rejects larger buffers before decoding anything.
     */
    int MAX_PAYLOAD_BYTES = 8240;

    Type<NativeActorPickingMessage> TYPE = new Type<>(NativeActorPickingMessage.class) {
        @Override
        public NativeActorPickingMessage read(final ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193)
                throw new IllegalArgumentException("Unsupported native actor picking state");
            final int type = buffer.readUnsignedByte();
            final UUID owner = Types.UUID.read(buffer);
            final UUID lifetime = Types.UUID.read(buffer);
            final NativeActorPickingMessage result;
            if (type == 0) {
                final int count = Types.VAR_INT.readPrimitive(buffer);
                // Same bound as NativeActorHitboxes.MAX_BOXES, which the Snapshot constructor also
                // applies.
                if (count < 0 || count > NativeActorHitboxes.MAX_BOXES)
                    throw new IllegalArgumentException("Invalid native picking part count");
                final List<Part> parts = new ArrayList<>(count);
                for (int index = 0; index < count; index++)
                    parts.add(new Part(Types.UUID.read(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
                result = new Snapshot(owner, lifetime, parts);
            } else if (type == 1) {
                // Remove has no body beyond the owner and lifetime.
                result = new Remove(owner, lifetime);
            } else {
                throw new IllegalArgumentException("Unknown native picking message");
            }
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native picking data");
            return result;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorPickingMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // Anything that is not a Snapshot is written as type 1.
            buffer.writeByte(value instanceof Snapshot ? 0 : 1);
            Types.UUID.write(buffer, value.owner());
            Types.UUID.write(buffer, value.lifetime());
            if (value instanceof final Snapshot snapshot) {
                Types.VAR_INT.writePrimitive(buffer, snapshot.parts().size());
                for (final Part part : snapshot.parts()) {
                    Types.UUID.write(buffer, part.proxy());
                    buffer.writeFloat(part.widthX()).writeFloat(part.height()).writeFloat(part.widthZ());
                }
            }
        }
    };

    UUID owner();

    UUID lifetime();

    /**
     * widthX and widthZ are separate horizontal extents, unlike Box.interactionWidth which merges
     * them.
     */
    record Part(UUID proxy, float widthX, float height, float widthZ) {
        public Part {
            Objects.requireNonNull(proxy);
            // Each dimension must be finite, at least 0 and below 2.0e9; zero is allowed.
            for (final float dimension : new float[]{widthX, height, widthZ})
                if (!Float.isFinite(dimension) || dimension < 0.0F || dimension >= 2.0e9F)
                    throw new IllegalArgumentException("Invalid native picking dimension");
        }
    }

    record Snapshot(UUID owner, UUID lifetime, List<Part> parts) implements NativeActorPickingMessage {
        public Snapshot {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(lifetime);
            // Validation runs on the copy, so later changes to the caller's list have no effect;
            // List.copyOf also throws on null parts.
            parts = List.copyOf(parts);
            final Set<UUID> ids = new HashSet<>();
            if (parts.size() > NativeActorHitboxes.MAX_BOXES)
                throw new IllegalArgumentException("Too many native picking parts");
            // A proxy UUID may neither equal the owner nor repeat within one snapshot.
            for (final Part part : parts)
                if (part.proxy().equals(owner) || !ids.add(part.proxy()))
                    throw new IllegalArgumentException("Invalid native picking proxy identity");
        }
    }

    record Remove(UUID owner, UUID lifetime) implements NativeActorPickingMessage {
        public Remove {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(lifetime);
        }
    }
}
