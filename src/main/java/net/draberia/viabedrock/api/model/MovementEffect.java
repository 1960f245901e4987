/*
 * Movement effect payload with its codec and per-frame timing rules: the codec checks and writes a
 * fixed two-varint header around the fields in component order, and the methods turn the raw
 * duration and frame clocks into a remaining count per frame. A remaining count of -1 means
 * unlimited, while any duration below -1 counts as 0.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

/**
 * Movement effect payload. Wire layout:
 * <pre>
 * version : varint = 3
 * protocol: varint = 2193
 * entityId, type, duration: varint
 * serverTick, clientFrame, inputTick, inputFrame, historyStartTick: varlong
 * </pre>
 */
public record MovementEffect(
        int entityId,
        int type,
        int duration,
        long serverTick,
        long clientFrame,
        long inputTick,
        long inputFrame,
        long historyStartTick
) {

    public static final String CHANNEL = "viabedrock:movement_effect_v3";

    public static final Type<MovementEffect> TYPE = new Type<>(MovementEffect.class) {
        @Override
        public MovementEffect read(final ByteBuf buffer) {
            // The second header varint is read only if the first matched; either mismatch aborts
            // with an exception instead of returning a partial record.
            if (Types.VAR_INT.readPrimitive(buffer) != 3
                    || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported movement effect");
            }
            // Arguments evaluate left to right, so the reads follow component order, which write
            // must mirror exactly.
            return new MovementEffect(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final MovementEffect value) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId());
            Types.VAR_INT.writePrimitive(buffer, value.type());
            Types.VAR_INT.writePrimitive(buffer, value.duration());
            Types.VAR_LONG.writePrimitive(buffer, value.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.clientFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.historyStartTick());
        }
    };

    /**
     * -1 marks a frame clock as absent; anything lower is rejected.
     */
    public MovementEffect {
        if (clientFrame < -1L || inputFrame < -1L) {
            throw new IllegalArgumentException("Invalid movement effect context");
        }
    }

    public boolean isGlideBoost() {
        return this.type == MovementEffectType.GLIDE_BOOST.getValue();
    }

    /**
     * Ages the duration by the ticks elapsed since serverTick. Example: serverTick 100, current
     * 104 and duration 10 give 100 - 104 + 10 = 6, and current 120 clamps to 0; a current tick not
     * after serverTick (unsigned order) leaves the duration unchanged.
     */
    public int adjustedDuration(final long currentServerTick) {
        final int baseDuration = this.duration < -1 ? 0 : this.duration;
        if (baseDuration == -1 || Long.compareUnsigned(this.serverTick, currentServerTick) >= 0) {
            return baseDuration;
        }
        return Math.max(0, (int)this.serverTick - (int)currentServerTick + baseDuration);
    }

    public boolean hasTiming() {
        return this.clientFrame >= 0L || this.duration <= 0 || this.hasInputClock();
    }

    private boolean hasInputClock() {
        return this.inputFrame >= 0L;
    }

    /**
     * Counts down from inputFrame, with the duration aged to inputTick, when an input frame
     * exists, else from clientFrame with the plain duration. Example: inputFrame 50, inputTick
     * 104, serverTick 100 and duration 10 give 6 at frame 50, 3 at frame 53 and 0 from frame 56.
     */
    public int remainingAt(final long completedFrame) {
        if (completedFrame < 0L) {
            return 0;
        }
        final long startFrame;
        final int remaining;
        if (this.hasInputClock()) {
            startFrame = this.inputFrame;
            remaining = this.adjustedDuration(this.inputTick);
        } else {
            startFrame = this.clientFrame;
            remaining = this.duration < -1 ? 0 : this.duration;
            // An unlimited effect without any frame clock still reports -1 here; the start check
            // below would otherwise return 0.
            if (remaining == -1 && startFrame < 0L) {
                return -1;
            }
        }
        if (startFrame < 0L || completedFrame < startFrame) {
            return 0;
        }
        if (remaining == -1) {
            return -1;
        }
        return (int)Math.max(0L, (long)remaining - (completedFrame - startFrame));
    }

    public boolean activeAt(final long completedFrame) {
        final int remaining = this.remainingAt(completedFrame);
        return remaining == -1 || remaining > 0;
    }
}
