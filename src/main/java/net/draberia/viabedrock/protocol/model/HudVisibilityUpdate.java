/*
 * Models a Bedrock HUD visibility packet: a list of element ids plus one visibility value. TYPE
 * reads and writes it as an unsigned varint count, one varint per element, then the visibility
 * varint.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record HudVisibilityUpdate(List<Integer> elements, int visibility) {

    public static final Type<HudVisibilityUpdate> TYPE = new Type<>(HudVisibilityUpdate.class) {
        @Override
        public HudVisibilityUpdate read(final ByteBuf buffer) {
            // The count is checked against 4096 before the list is allocated, so a corrupt length
            // cannot force a huge allocation.
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > 4096) throw new IllegalArgumentException("Invalid HUD element count");
            final List<Integer> elements = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                elements.add(BedrockTypes.VAR_INT.readPrimitive(buffer));
            }
            return new HudVisibilityUpdate(elements, BedrockTypes.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final HudVisibilityUpdate value) {
            // The write order must mirror read: count, elements, visibility.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.elements.size());
            for (int element : value.elements) BedrockTypes.VAR_INT.writePrimitive(buffer, element);
            BedrockTypes.VAR_INT.writePrimitive(buffer, value.visibility);
        }
    };

    public HudVisibilityUpdate {
        // The list is copied to an immutable one, and the reader's 4096 limit is enforced here
        // too, so every instance can be written and read back.
        elements = List.copyOf(elements);
        if (elements.size() > 4096) throw new IllegalArgumentException("Invalid HUD element count");
    }
}
