/*
 * Carries an entity's underwater movement speed and its codec for the underwater movement channel.
 * The payload is two header var-ints that must be 1 and 2193, then the entity id as a var-int,
 * then the speed as a float.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Underwater movement speed for an entity.
 */
public record UnderwaterMovementAttribute(int entityId, float speed) {

    public static final String CHANNEL = "viabedrock:underwater_movement";
    public static final Type<UnderwaterMovementAttribute> TYPE = new Type<>(UnderwaterMovementAttribute.class) {
        @Override
        public UnderwaterMovementAttribute read(final ByteBuf buffer) {
            // A header mismatch throws before any field is read, so an unexpected payload never
            // builds a record.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported underwater movement attribute");
            }
            return new UnderwaterMovementAttribute(Types.VAR_INT.readPrimitive(buffer), Types.FLOAT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final UnderwaterMovementAttribute attribute) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, attribute.entityId());
            Types.FLOAT.writePrimitive(buffer, attribute.speed());
        }
    };

    /**
     * Rejects NaN, infinite and negative speeds, zero being allowed. Because read builds the
     * record through this constructor, decoded values are checked too.
     */
    public UnderwaterMovementAttribute {
        if (!Float.isFinite(speed) || speed < 0f) {
            throw new IllegalArgumentException("Invalid underwater movement speed");
        }
    }

}
