/*
 * Holds a bit mask of locked player controls, sent on CHANNEL as varints 1, 2193 and the mask, and
 * answers which controls remain usable. allows combines a control's own lock with the broader
 * MOVEMENT and LATERAL_MOVEMENT locks, and filterInput applies those answers to an input bit set.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerInputPermissions(int locks) {

    public enum Control {

        CAMERA(1 << 1), MOVEMENT(1 << 2), LATERAL_MOVEMENT(1 << 4), SNEAK(1 << 5), JUMP(1 << 6), MOUNT(1 << 7), DISMOUNT(1 << 8),
        FORWARD(1 << 9), BACKWARD(1 << 10), LEFT(1 << 11), RIGHT(1 << 12);

        private final int mask;

        Control(final int mask) {
            this.mask = mask;
        }

        public int mask() {
            return mask;
        }
    }

    public static final String CHANNEL = "viabedrock:input_permissions";
    public static final PlayerInputPermissions NONE = new PlayerInputPermissions(0);
    public static final Type<PlayerInputPermissions> TYPE = new Type<>(PlayerInputPermissions.class) {
        @Override
        public PlayerInputPermissions read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported input permissions");
            }
            return new PlayerInputPermissions(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInputPermissions value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.locks);
        }
    };

    /**
     * A MOVEMENT lock denies every control except CAMERA and MOVEMENT itself, and a
     * LATERAL_MOVEMENT lock also denies the four directions. With locks 4, the MOVEMENT bit, JUMP
     * is denied while CAMERA stays allowed.
     */
    public boolean allows(final Control control) {
        if ((locks & control.mask()) != 0) return false;
        if (control != Control.CAMERA && control != Control.MOVEMENT && (locks & Control.MOVEMENT.mask()) != 0) return false;
        return switch (control) {
            case FORWARD, BACKWARD, LEFT, RIGHT -> (locks & Control.LATERAL_MOVEMENT.mask()) == 0;
            default -> true;
        };
    }

    public int filterInput(int input, final boolean passenger) {
        // The array index is the input bit: bit i is cleared when controls[i] is not allowed, so a
        // JUMP lock clears bit 4.
        final Control[] controls = {Control.FORWARD, Control.BACKWARD, Control.LEFT, Control.RIGHT, Control.JUMP, Control.SNEAK, Control.MOVEMENT};
        for (int bit = 0; bit < controls.length; bit++) {
            if (!allows(controls[bit])) input &= ~(1 << bit);
        }
        // For a passenger, a DISMOUNT lock also clears bit 5, the same bit that SNEAK filters.
        if (passenger && !allows(Control.DISMOUNT)) input &= ~(1 << 5);
        return input;
    }

}
