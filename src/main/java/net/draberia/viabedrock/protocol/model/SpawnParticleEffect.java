/*
 * Models a particle-spawn packet and codes it through TYPE, where the dimension is a single
 * unsigned byte and the Molang variables string is optional behind a presence boolean.
 * resolvePosition turns the stored position into a world position: it uses the position as-is for
 * world particles and otherwise combines it with the actor's origin.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record SpawnParticleEffect(int dimension, long actorUniqueId, Position3f position, String identifier, String molangVariables) {

    /**
     * Actor id marking a particle placed in world coordinates rather than attached to an actor.
     */
    public static final long WORLD = -1L;

    public static final Type<SpawnParticleEffect> TYPE = new Type<>(SpawnParticleEffect.class) {
        @Override
        public SpawnParticleEffect read(final ByteBuf buffer) {
            final int dimension = buffer.readUnsignedByte();
            final long actor = BedrockTypes.VAR_LONG.readPrimitive(buffer);
            final Position3f position = BedrockTypes.POSITION_3F.read(buffer);
            final String identifier = BedrockTypes.STRING.read(buffer);
            final String variables = buffer.readBoolean() ? BedrockTypes.STRING.read(buffer) : null;
            return new SpawnParticleEffect(dimension, actor, position, identifier, variables);
        }

        @Override
        public void write(final ByteBuf buffer, final SpawnParticleEffect value) {
            buffer.writeByte(value.dimension);
            BedrockTypes.VAR_LONG.writePrimitive(buffer, value.actorUniqueId);
            BedrockTypes.POSITION_3F.write(buffer, value.position);
            BedrockTypes.STRING.write(buffer, value.identifier);
            buffer.writeBoolean(value.molangVariables != null);
            if (value.molangVariables != null) {
                BedrockTypes.STRING.write(buffer, value.molangVariables);
            }
        }
    };

    /**
     * Limiting dimension to 0 to 255 keeps writeByte from dropping high bits on write;
     * readUnsignedByte always yields a value in this range, so decoding never trips the check.
     */
    public SpawnParticleEffect {
        if (dimension < 0 || dimension > 0xff) {
            throw new IllegalArgumentException("Particle dimension must fit an unsigned byte");
        }
    }

    public Position3f resolvePosition(final Position3f actorOrigin) {
        if (this.actorUniqueId == WORLD) {
            return this.position;
        }
        // When no actor origin is given, an attached particle has no position and null is
        // returned.
        return actorOrigin == null ? null : actorOrigin.add(this.position);
    }

}
