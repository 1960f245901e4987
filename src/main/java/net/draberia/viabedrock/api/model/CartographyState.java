/*
 * Records which cartography operation one container window is resolving, and encodes it for a
 * plugin channel. The wire form is VarInt 1, VarInt 2193, window ID and edit acknowledgement
 * count, then the operation and name strings. The string types cap those at 16 and 512.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Set;

/// The cartography request being resolved by one container window.
public record CartographyState(int windowId, int editAcknowledgements, String operation, String name) {
    public static final String CHANNEL = "viabedrock:cartography";
    public static final Type<CartographyState> TYPE = new Type<>(CartographyState.class) {
        private final StringType operationType = new StringType(16);
        private final StringType nameType = new StringType(512);

        @Override
        public CartographyState read(final ByteBuf buffer) {
            // Both leading VarInts must equal what write emits, or the message is rejected.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193)
                throw new IllegalArgumentException("Unsupported cartography state");
            return new CartographyState(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    this.operationType.read(buffer),
                    this.nameType.read(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CartographyState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.windowId());
            Types.VAR_INT.writePrimitive(buffer, value.editAcknowledgements());
            this.operationType.write(buffer, value.operation());
            this.nameType.write(buffer, value.name());
        }
    };

    public CartographyState {
        // Window IDs must lie in -128..255, acknowledgement counts must be non-negative, and names
        // must be at most 512 characters. The operation must be one of the eight listed values.
        if (windowId < -128 || windowId > 255 || editAcknowledgements < 0 || name.length() > 512 || !Set.of("empty", "create", "create_locator", "rename", "clone", "extend", "lock", "locator").contains(operation))
            throw new IllegalArgumentException("Invalid cartography state");
    }
}
