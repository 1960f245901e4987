/*
 * Holds one snapshot of aim-assist state and its binary codec, and CameraAimAssistMessage.encode
 * serializes it. The snapshot has the full definitions, optional active settings, an optional
 * control-scheme byte, priorities per actor key and an optional camera context. The constructor
 * keeps the same bounds that the reader enforces. TYPE writes the fields in a fixed order with a
 * boolean flag before each optional part. It converts Settings to a Command on write and back
 * again on read.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraAimAssistRegistry;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;

/** Aim-assist settings view: protocol definitions plus local control scopes. */
public record CameraAimAssistView(
    CameraAimAssistData.Definitions definitions,
    CameraAimAssistRegistry.Settings active,
    Integer controlScheme,
    Map<CameraAimAssistRegistry.ActorKey, Integer> actorPriorities,
    Context camera
) {

    public record Context(long epoch, long positionSequence, long presetIndex, CameraPresetRegistry.Base base, CameraPreset preset) {
        /**
         * base and preset are required, and all three counters must be zero or greater.
         */
        public Context {
            Objects.requireNonNull(base);
            Objects.requireNonNull(preset);
            if (epoch < 0 || positionSequence < 0 || presetIndex < 0) {
                throw new IllegalArgumentException("Invalid aim-assist camera context");
            }
        }
    }

    public CameraAimAssistView {
        Objects.requireNonNull(definitions);
        // Copies the priorities into an immutable map before the size check, so a later change by
        // the caller has no effect.
        actorPriorities = Map.copyOf(actorPriorities);
        // These bounds match the wire format: one unsigned byte for the scheme and the reader's
        // cap on the priority count.
        if (definitions.operation() != 0 || actorPriorities.size() > 65536
            || controlScheme != null && (controlScheme < 0 || controlScheme > 255)) {
            throw new IllegalArgumentException("Invalid aim-assist view");
        }
    }

    public static final Type<CameraAimAssistView> TYPE = new Type<>(CameraAimAssistView.class) {
        @Override
        public CameraAimAssistView read(final ByteBuf buf) {
            final CameraAimAssistData.Definitions definitions = CameraAimAssistData.Definitions.TYPE.read(buf);
            final boolean hasSettings = buf.readBoolean();
            final CameraAimAssistData.Command command = hasSettings ? CameraAimAssistData.Command.TYPE.read(buf) : null;
            // Only a command whose action is 0 is accepted in a snapshot.
            if (command != null && command.action() != 0) {
                throw new IllegalArgumentException("Invalid aim-assist snapshot command");
            }
            // Any nonzero mode becomes true, and write turns that back into 1, so a mode of 3
            // reads back as 1.
            final CameraAimAssistRegistry.Settings settings = command == null ? null : new CameraAimAssistRegistry.Settings(command.preset(), command.angleX(), command.angleY(), command.distance(), command.mode() != 0, command.debug());
            final Integer scheme = buf.readBoolean() ? Integer.valueOf(buf.readUnsignedByte()) : null;
            final int priorityCount = Types.VAR_INT.readPrimitive(buf);
            // Each entry takes four ints, or 16 bytes, so a count that the remaining bytes cannot
            // hold is rejected before the loop. With 40 bytes left, at most 2 entries fit.
            if (priorityCount < 0 || priorityCount > 65536 || priorityCount > buf.readableBytes() / 16) {
                throw new IllegalArgumentException("Invalid aim-assist priority count");
            }
            final Map<CameraAimAssistRegistry.ActorKey, Integer> priorities = new HashMap<>();
            for (int i = 0; i < priorityCount; i++) {
                final CameraAimAssistRegistry.ActorKey key = new CameraAimAssistRegistry.ActorKey(buf.readInt(), buf.readInt(), buf.readInt());
                // A duplicate key is rejected, and a writer iterating a Map never produces one.
                if (priorities.put(key, buf.readInt()) != null) {
                    throw new IllegalArgumentException("Duplicate aim-assist priority");
                }
            }
            Context context = null;
            if (buf.readBoolean()) {
                final long epoch = buf.readLong();
                final long positionSequence = buf.readLong();
                final long presetIndex = buf.readLong();
                final int baseIndex = buf.readUnsignedByte();
                // The base is stored as an enum ordinal, so reader and writer need the same
                // constant order in Base.
                if (baseIndex >= CameraPresetRegistry.Base.values().length) {
                    throw new IllegalArgumentException("Unknown aim-assist camera base");
                }
                context = new Context(epoch, positionSequence, presetIndex, CameraPresetRegistry.Base.values()[baseIndex], CameraPreset.TYPE.read(buf));
            }
            return new CameraAimAssistView(definitions, settings, scheme, priorities, context);
        }

        @Override
        public void write(final ByteBuf buf, final CameraAimAssistView value) {
            CameraAimAssistData.Definitions.TYPE.write(buf, value.definitions);
            buf.writeBoolean(value.active != null);
            if (value.active != null) {
                final CameraAimAssistRegistry.Settings s = value.active;
                // Maps distanceMode to 1 or 0, writes a constant 0 in the sixth position and keeps
                // debug.
                CameraAimAssistData.Command.TYPE.write(buf, new CameraAimAssistData.Command(s.preset(), s.angleX(), s.angleY(), s.distance(), s.distanceMode() ? 1 : 0, 0, s.debug()));
            }
            buf.writeBoolean(value.controlScheme != null);
            if (value.controlScheme != null) {
                // The constructor keeps the scheme in 0..255, so the single written byte holds it
                // whole.
                buf.writeByte(value.controlScheme);
            }
            Types.VAR_INT.writePrimitive(buf, value.actorPriorities.size());
            // The map's iteration order decides the entry order in the output, and the reader does
            // not depend on that order.
            value.actorPriorities.forEach((key, priority) -> buf.writeInt(key.preset()).writeInt(key.category()).writeInt(key.actor()).writeInt(priority));
            buf.writeBoolean(value.camera != null);
            if (value.camera != null) {
                final Context c = value.camera;
                buf.writeLong(c.epoch).writeLong(c.positionSequence).writeLong(c.presetIndex).writeByte(c.base.ordinal());
                CameraPreset.TYPE.write(buf, c.preset);
            }
        }
    };
}
