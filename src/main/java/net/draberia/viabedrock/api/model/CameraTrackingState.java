/*
 * Holds the camera tracking state as an immutable record and encodes it for the plugin channel.
 * The wire layout starts with VarInt version 2, then the longs sequence, epoch, positionSequence,
 * activePreset and targetSequence. An optional target follows as a presence flag, actor ID and
 * offset, then a VarInt preset count. Each preset carries three longs, a position, pitch, yaw and
 * eight settings fields. read and write must keep this field order in step, and decoded values
 * also pass the record constructors' checks.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/// Camera tracking target and presets, serialized over `CHANNEL`.
public record CameraTrackingState(long sequence, long epoch, long positionSequence, long activePreset, long targetSequence, Target target, List<Preset> presets) {
    public static final String CHANNEL = "viabedrock:camera_tracking_v2";
    public static final Type<CameraTrackingState> TYPE = new Type<>(CameraTrackingState.class) {
        @Override
        public CameraTrackingState read(final ByteBuf buffer) {
            // Rejects buffers over 1 MiB before reading, and any version other than 2.
            if (buffer.readableBytes() > 1048576 || Types.VAR_INT.readPrimitive(buffer) != 2)
                throw new IllegalArgumentException("Unsupported camera tracking state");
            final long sequence = buffer.readLong();
            final long epoch = buffer.readLong();
            final long positionSequence = buffer.readLong();
            final long activePreset = buffer.readLong();
            final long targetSequence = buffer.readLong();
            final Target target = buffer.readBoolean() ? new Target(buffer.readLong(), vector(buffer)) : null;
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Bounds are checked before the list is allocated, so a hostile count cannot size it.
            if (count < 0 || count > MAX_PRESETS) throw new IllegalArgumentException("Invalid camera tracking preset count");
            final List<Preset> presets = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Java evaluates arguments left to right, which fixes the read order: id, position
                // sequence, rotation sequence, position, pitch, yaw, then settings.
                presets.add(new Preset(
                        buffer.readLong(),
                        buffer.readLong(),
                        buffer.readLong(),
                        vector(buffer),
                        buffer.readFloat(),
                        buffer.readFloat(),
                        new CameraTargetTracker.Settings(
                                buffer.readFloat(),
                                buffer.readBoolean(),
                                buffer.readFloat(),
                                buffer.readFloat(),
                                buffer.readFloat(),
                                buffer.readFloat(),
                                buffer.readBoolean(),
                                buffer.readFloat()
                        )
                ));
            }
            // Leftover bytes mean a layout mismatch and reject the whole message.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing camera tracking fields");
            return new CameraTrackingState(sequence, epoch, positionSequence, activePreset, targetSequence, target, presets);
        }

        @Override
        public void write(final ByteBuf buffer, final CameraTrackingState value) {
            // Mirrors read field for field.
            Types.VAR_INT.writePrimitive(buffer, 2);
            buffer.writeLong(value.sequence).writeLong(value.epoch).writeLong(value.positionSequence).writeLong(value.activePreset).writeLong(value.targetSequence);
            buffer.writeBoolean(value.target != null);
            if (value.target != null) {
                buffer.writeLong(value.target.actorUniqueId);
                vector(buffer, value.target.offset);
            }
            Types.VAR_INT.writePrimitive(buffer, value.presets.size());
            for (final Preset preset : value.presets) {
                buffer.writeLong(preset.id).writeLong(preset.positionSequence).writeLong(preset.rotationSequence);
                vector(buffer, preset.position);
                buffer.writeFloat(preset.pitch).writeFloat(preset.yaw);
                final CameraTargetTracker.Settings settings = preset.settings;
                buffer.writeFloat(settings.speed()).writeBoolean(settings.snap()).writeFloat(settings.left()).writeFloat(settings.right()).writeFloat(settings.down()).writeFloat(settings.up()).writeBoolean(settings.continuing()).writeFloat(settings.radius());
            }
        }
    };
    /**
     * Preset limit enforced both on decode and in the constructor.
     */
    public static final int MAX_PRESETS = 4096;

    public CameraTrackingState {
        // activePreset may be -1, which matches no preset because preset IDs must be non-negative.
        if (sequence < 0 || epoch < 0 || positionSequence < 0 || activePreset < -1 || targetSequence < 0 || presets.size() > MAX_PRESETS)
            throw new IllegalArgumentException("Invalid camera tracking state");
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list cannot
        // reach the state.
        presets = List.copyOf(presets);
        final var ids = new HashSet<Long>();
        // Preset IDs must be unique because the runtime keys instances by them.
        for (final Preset preset : presets) if (!ids.add(preset.id)) throw new IllegalArgumentException("Duplicate tracking preset");
    }

    private static CameraPose.Vector vector(final ByteBuf buffer) {
        return new CameraPose.Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void vector(final ByteBuf buffer, final CameraPose.Vector vector) {
        buffer.writeFloat(vector.x()).writeFloat(vector.y()).writeFloat(vector.z());
    }

    public record Target(long actorUniqueId, CameraPose.Vector offset) {
        public Target {
            // The offset is required; the actor ID is unconstrained.
            if (offset == null) throw new IllegalArgumentException("Missing target offset");
        }
    }

    /// One camera preset together with the sequences of its position and rotation components.
    public record Preset(long id, long positionSequence, long rotationSequence, CameraPose.Vector position, float pitch, float yaw, CameraTargetTracker.Settings settings) {
        public Preset {
            // Rejects negative IDs or sequences, a null position or settings, and non-finite
            // angles; position components are not checked.
            if (id < 0 || positionSequence < 0 || rotationSequence < 0 || position == null || !Float.isFinite(pitch) || !Float.isFinite(yaw) || settings == null)
                throw new IllegalArgumentException("Invalid tracking preset");
        }
    }
}
