/*
 * Defines the menu activation message, its channel name and a codec for it. read rejects buffers
 * over 40 bytes and then requires format 1 and the marker 2193. It then takes menu id, sequence,
 * revision, a one-byte mode and, only for AUTO_PLACE_ONE, a source slot, and write emits the same
 * order. Decoded values and values built in code pass the same range checks in the compact
 * constructor.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Carries a Java Edition menu activation for one native container.
 */
public record NativeContainerAction(int menuId, long sequence, int revision, Mode mode, int sourceSlot) {

    /**
     * Chosen here: the mod's other native container payloads name no channel for this one.
     */
    public static final String CHANNEL = "viabedrock:native_container_action";

    public enum Mode {
        ACTIVATE,
        DEACTIVATE,
        AUTO_PLACE_ONE
    }

    public static final Type<NativeContainerAction> TYPE = new Type<>(NativeContainerAction.class) {

        @Override
        public NativeContainerAction read(final ByteBuf buffer) {
            // The size cap is checked before any field is parsed, so an oversized buffer fails
            // without being read.
            if (buffer.readableBytes() > 40 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native container action");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int revision = Types.VAR_INT.readPrimitive(buffer);
            final Mode mode = switch (buffer.readUnsignedByte()) {
                case 0 -> Mode.ACTIVATE;
                case 1 -> Mode.DEACTIVATE;
                case 2 -> Mode.AUTO_PLACE_ONE;
                default -> throw new IllegalArgumentException("Unsupported native container action mode");
            };
            // For modes other than AUTO_PLACE_ONE no slot is on the wire, and -1 is supplied to
            // satisfy the constructor rule.
            final NativeContainerAction action = new NativeContainerAction(
                menuId,
                sequence,
                revision,
                mode,
                mode == Mode.AUTO_PLACE_ONE ? Types.VAR_INT.readPrimitive(buffer) : -1
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native container action fields");
            }
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerAction action) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, action.menuId);
            Types.VAR_LONG.writePrimitive(buffer, action.sequence);
            Types.VAR_INT.writePrimitive(buffer, action.revision);
            // The ordinal is written, while read maps bytes 0, 1 and 2 in declaration order, so
            // reordering the enum constants would change the encoding.
            buffer.writeByte(action.mode.ordinal());
            if (action.mode == Mode.AUTO_PLACE_ONE) Types.VAR_INT.writePrimitive(buffer, action.sourceSlot);
        }

    };

    /**
     * menuId must be 0 to 255, sequence positive and revision non-negative. AUTO_PLACE_ONE needs a
     * slot from 0 to 53 and every other mode needs exactly -1, so ACTIVATE with slot 3 is
     * rejected.
     */
    public NativeContainerAction {
        if (menuId < 0 || menuId > 255
            || sequence <= 0
            || revision < 0
            || mode == null
            || (mode == Mode.AUTO_PLACE_ONE
            ? sourceSlot < 0 || sourceSlot >= 54
            : sourceSlot != -1)) {
            throw new IllegalArgumentException("Invalid native container action identity");
        }
    }

}
