/*
 * Carries the whole camera follow configuration as one versioned payload: sequence counters, an
 * optional attached actor, the player origin offset and the list of presets. TYPE reads and writes
 * it field by field in a fixed order. Both records check their fields in compact constructors, so
 * a payload that decodes without error meets those checks. CameraFollowRuntime.accept consumes the
 * decoded states.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record CameraFollowState(
    long sequence,
    long epoch,
    long positionSequence,
    long activePreset,
    long attachmentSequence,
    Long actorUniqueId,
    float playerOriginOffset,
    List<Preset> presets
) {
    public static final String CHANNEL = "viabedrock:camera_follow_v2";
    /**
     * Caps the preset list both when decoding and in the constructor.
     */
    public static final int MAX_PRESETS = 4096;
    public static final Type<CameraFollowState> TYPE = new Type<>(CameraFollowState.class) {
        @Override
        public CameraFollowState read(final ByteBuf b) {
            // Buffers larger than 1 MiB, or with any format version but 2, are rejected before
            // anything else is read. At 57 bytes per preset, 4096 presets take about 233 KB, well
            // inside that limit.
            if (b.readableBytes() > 1_048_576 || Types.VAR_INT.readPrimitive(b) != 2) {
                throw new IllegalArgumentException("Unsupported camera follow state");
            }
            // Java evaluates these initialisers and the Preset arguments below from left to right,
            // so the reads follow the same order that write uses.
            final long sequence = b.readLong(), epoch = b.readLong(), positionSequence = b.readLong(), activePreset = b.readLong(), attachmentSequence = b.readLong();
            // A boolean flag comes before the actor id; false means no attached actor.
            final Long actor = b.readBoolean() ? b.readLong() : null;
            final float originOffset = b.readFloat();
            final int count = Types.VAR_INT.readPrimitive(b);
            if (count < 0 || count > MAX_PRESETS) throw new IllegalArgumentException("Invalid follow preset count");
            final List<Preset> presets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) presets.add(new Preset(
                b.readLong(), b.readLong(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                new CameraPose.Vector(b.readFloat(), b.readFloat(), b.readFloat()), b.readFloat(), b.readFloat(), b.readBoolean()));
            // Leftover bytes mean a mismatched layout, so the read fails.
            if (b.isReadable()) throw new IllegalArgumentException("Trailing camera follow fields");
            return new CameraFollowState(sequence, epoch, positionSequence, activePreset, attachmentSequence, actor, originOffset, presets);
        }

        @Override
        public void write(final ByteBuf b, final CameraFollowState s) {
            // Must mirror read exactly: version 2, five longs, the flagged actor, the offset, the
            // count, then for each preset 2 longs, 10 floats and the fixed flag.
            Types.VAR_INT.writePrimitive(b, 2);
            b.writeLong(s.sequence).writeLong(s.epoch).writeLong(s.positionSequence).writeLong(s.activePreset).writeLong(s.attachmentSequence);
            b.writeBoolean(s.actorUniqueId != null);
            if (s.actorUniqueId != null) b.writeLong(s.actorUniqueId);
            b.writeFloat(s.playerOriginOffset);
            Types.VAR_INT.writePrimitive(b, s.presets.size());
            for (final Preset p : s.presets) b.writeLong(p.id).writeLong(p.rotationSequence).writeFloat(p.radius).writeFloat(p.pitch).writeFloat(p.yaw)
                .writeFloat(p.viewX).writeFloat(p.viewY).writeFloat(p.entityOffset.x()).writeFloat(p.entityOffset.y()).writeFloat(p.entityOffset.z())
                .writeFloat(p.minYaw).writeFloat(p.maxYaw).writeBoolean(p.fixed);
        }
    };

    public CameraFollowState {
        // activePreset -1 means no active preset; any other negative value is rejected.
        if (sequence < 0L || epoch < 0L || positionSequence < 0L || activePreset < -1L || attachmentSequence < 0L || !Float.isFinite(playerOriginOffset)
            || presets.size() > MAX_PRESETS) throw new IllegalArgumentException("Invalid camera follow state");
        // List.copyOf makes the list unmodifiable and rejects null entries.
        presets = List.copyOf(presets);
        final Set<Long> ids = new HashSet<>();
        for (final Preset preset : presets) if (!ids.add(preset.id)) throw new IllegalArgumentException("Duplicate follow preset");
        // A non-negative active id must name one of the presets.
        if (activePreset >= 0L && !ids.contains(activePreset)) throw new IllegalArgumentException("Missing active follow preset");
    }

    public record Preset(
        long id,
        long rotationSequence,
        float radius,
        float pitch,
        float yaw,
        float viewX,
        float viewY,
        CameraPose.Vector entityOffset,
        float minYaw,
        float maxYaw,
        boolean fixed
    ) {
        public Preset {
            // Radius must be non-negative and minYaw at most maxYaw; equal limits are allowed.
            if (id < 0L || rotationSequence < 0L || !Float.isFinite(radius) || radius < 0.0F || !Float.isFinite(pitch) || !Float.isFinite(yaw)
                || !Float.isFinite(viewX) || !Float.isFinite(viewY) || entityOffset == null || !Float.isFinite(minYaw) || !Float.isFinite(maxYaw) || minYaw > maxYaw) {
                throw new IllegalArgumentException("Invalid camera follow preset");
            }
        }
    }
}
