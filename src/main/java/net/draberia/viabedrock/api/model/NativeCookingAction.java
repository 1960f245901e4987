/*
 * Defines the message for a recipe button press at a cooking workstation, with a codec on format 5
 * and the marker 2193. After menu id and sequence come the update sequence, three revisions, the
 * recipe id, three single bytes for mode, controller input mode and event phase, and a request
 * sequence. The compact constructor enforces the ranges, so every field fits its encoding when
 * written.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Carries a recipe button press of a native cooking workstation.
 */
public record NativeCookingAction(
    int menuId,
    long sequence,
    long updateSequence,
    long menuRevision,
    long inventoryRevision,
    long cursorRevision,
    int recipeId,
    Mode mode,
    int controllerInputMode,
    int eventPhase,
    long requestSequence
) {

    /**
     * Each mode has an explicit wire byte and a button name, so the encoding does not depend on
     * declaration order.
     */
    public enum Mode {
        PRIMARY(0, "button.recipe_select"),
        SECONDARY(1, "button.recipe_secondary"),
        TERTIARY(2, "button.recipe_tertiary");

        private final int wire;
        private final String button;

        Mode(final int wire, final String button) {
            this.wire = wire;
            this.button = button;
        }

        public String button() {
            return this.button;
        }

        /**
         * Inverse of the wire byte; any other byte throws.
         */
        private static Mode read(final int wire) {
            return switch (wire) {
                case 0 -> PRIMARY;
                case 1 -> SECONDARY;
                case 2 -> TERTIARY;
                default -> throw new IllegalArgumentException("Unknown native cooking input mode");
            };
        }
    }

    public static final String CHANNEL = "viabedrock:native_cooking_action_v5";
    /**
     * Readable bytes are capped at this value before parsing.
     */
    static final int MAX_ENCODED_BYTES = 83;
    public static final Type<NativeCookingAction> TYPE = new Type<>(NativeCookingAction.class) {
        @Override
        public NativeCookingAction read(final ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_ENCODED_BYTES
                || Types.VAR_INT.readPrimitive(buffer) != 5
                || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native cooking action");
            }
            // Java evaluates constructor arguments left to right, so the fields are read in the
            // same order that write emits them.
            final NativeCookingAction action = new NativeCookingAction(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Mode.read(buffer.readUnsignedByte()),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                Types.VAR_LONG.readPrimitive(buffer)
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking action fields");
            }
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingAction action) {
            Types.VAR_INT.writePrimitive(buffer, 5);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, action.menuId);
            Types.VAR_LONG.writePrimitive(buffer, action.sequence);
            Types.VAR_LONG.writePrimitive(buffer, action.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, action.menuRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.inventoryRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.cursorRevision);
            Types.VAR_INT.writePrimitive(buffer, action.recipeId);
            // Writes the mode's own wire value, not its ordinal.
            buffer.writeByte(action.mode.wire);
            buffer.writeByte(action.controllerInputMode);
            buffer.writeByte(action.eventPhase);
            Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };

    /**
     * Sequences must be positive and revisions non-negative. controllerInputMode must be 0 to 3
     * and eventPhase 0 to 2, which keeps both inside the single bytes they are written as.
     */
    public NativeCookingAction {
        if (menuId < 0 || menuId > 255 || sequence <= 0 || updateSequence <= 0 || menuRevision < 0 || inventoryRevision < 0 || cursorRevision < 0
            || recipeId < 0 || mode == null || controllerInputMode < 0 || controllerInputMode > 3 || eventPhase < 0 || eventPhase > 2
            || requestSequence <= 0) {
            throw new IllegalArgumentException("Invalid native cooking action identity");
        }
    }

}
