/*
 * Folds camera instructions into one current camera state plus per-preset corrections, and
 * rebuilds snapshots of that state on demand. apply() handles SET, ATTACH, DETACH, TARGET,
 * REMOVE_TARGET and CLEAR: it updates the shared fields and bumps the counters that match what
 * changed. tracking() builds a snapshot of FREE presets, and follow() builds one of FOLLOW_ORBIT
 * and FIXED_BOOM presets, each by merging the registry's preset values with the stored
 * corrections. aimAssistContext() exposes the active preset. resetPresets() swaps the registry,
 * drops all per-preset and target or attachment data, and raises epoch, so snapshots taken before
 * and after a reset can be told apart by their numbers.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CameraAimAssistView;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingState;

public final class CameraPositionController {
    /**
     * Corrections from SET instructions, keyed by preset index, that take precedence over the
     * preset's own values; null fields fall back to the preset. They persist across later SETs of
     * the same index until a defaults SET or resetPresets().
     */
    private final Map<Long, Overrides> overrides = new HashMap<>();
    /**
     * Per-index count of SETs that carried a position or restored defaults; snapshots report it so
     * a reader can spot a changed position by comparing counts.
     */
    private final Map<Long, Long> positionSequences = new HashMap<>();
    /**
     * Per-index count of SETs that carried a rotation or facing point, or restored defaults.
     */
    private final Map<Long, Long> rotationSequences = new HashMap<>();
    private CameraPositionState state = CameraPositionState.EMPTY;
    private CameraPresetRegistry registry = CameraPresetRegistry.EMPTY;
    /**
     * -1 is the no-preset value, set by resetPresets() and CLEAR.
     */
    private long activePreset = -1;
    /**
     * Raised by every instruction that apply() handles, and by resetPresets(), so any change to
     * tracked data changes this number.
     */
    private long trackingSequence;
    private long targetSequence;
    private long attachmentSequence;
    private Long attachment;
    /**
     * Only resetPresets() raises this.
     */
    private long epoch;
    private CameraTrackingState.Target target;

    /**
     * Indices are registry list positions, and the stored maps are keyed by the same index widened
     * to long, so lookups line up.
     */
    public CameraTrackingState tracking() {
        final List<CameraTrackingState.Preset> presets = new ArrayList<>();
        for (int index = 0; index < this.registry.presets().size(); index++) {
            final var preset = this.registry.get(index);
            if (preset == null || preset.base() != CameraPresetRegistry.Base.FREE) continue;
            final var value = preset.preset();
            final var correction = this.overrides.getOrDefault((long) index, Overrides.EMPTY);
            // A stored position wins; otherwise missing preset coordinates count as 0, so a preset
            // with only posY=5 yields (0,5,0).
            final var position = correction.position != null ? correction.position : new CameraPose.Vector(CameraPositionController.value(value.posX()), CameraPositionController.value(value.posY()), CameraPositionController.value(value.posZ()));
            final var rotation = correction.rotation != null ? correction.rotation : new CameraInstruction.Vec2(CameraPositionController.value(value.rotX()), CameraPositionController.value(value.rotY()));
            // Without limits the yaw range defaults to 0..360 and the pitch range to 0..180; the
            // tracker settings receive min and max of each.
            final var yaw = value.horizontalRotationLimit() != null ? value.horizontalRotationLimit() : new CameraInstruction.Vec2(0, 360);
            final var pitch = value.verticalRotationLimit() != null ? value.verticalRotationLimit() : new CameraInstruction.Vec2(0, 180);
            // The tracking radius defaults to 50 when unset. Sequences default to 0 for indices
            // that were never SET.
            presets.add(new CameraTrackingState.Preset(index, this.positionSequences.getOrDefault((long) index, 0L), this.rotationSequences.getOrDefault((long) index, 0L), position, rotation.x(), rotation.y(), new CameraTargetTracker.Settings(CameraPositionController.value(value.rotationSpeed()), Boolean.TRUE.equals(value.snapToTarget()), yaw.x(), yaw.y(), pitch.x(), pitch.y(), Boolean.TRUE.equals(value.continueTargeting()), value.trackingRadius() == null ? 50F : value.trackingRadius())));
        }
        return new CameraTrackingState(this.trackingSequence, this.epoch, this.state.sequence(), this.activePreset, this.targetSequence, this.target, presets);
    }

    public CameraFollowState follow(final float playerOriginOffset) {
        final List<CameraFollowState.Preset> presets = new ArrayList<>();
        long active = -1;
        for (int index = 0; index < this.registry.presets().size(); index++) {
            final var resolved = this.registry.get(index);
            // Only orbit and boom presets are included; every other base is skipped.
            if (resolved == null
                || resolved.base() != CameraPresetRegistry.Base.FOLLOW_ORBIT && resolved.base() != CameraPresetRegistry.Base.FIXED_BOOM)
                continue;
            final var value = resolved.preset();
            final var correction = this.overrides.getOrDefault((long) index, Overrides.EMPTY);
            // A stored rotation wins, then the preset's startingRotation, then (45,45).
            final var rotation = correction.rotation != null ? correction.rotation : CameraPositionController.followRotation(value);
            final var offset = correction.viewOffset != null ? correction.viewOffset : value.viewOffset();
            final var entity = correction.entityOffset != null ? correction.entityOffset : value.entityOffset();
            // Radius defaults to 10 and the yaw limits to -180..180. The final flag is true only
            // for FIXED_BOOM.
            presets.add(new CameraFollowState.Preset(index, this.rotationSequences.getOrDefault((long) index, 0L), value.radius() == null ? 10F : value.radius(), rotation.x(), rotation.y(), offset == null ? 0 : offset.x(), offset == null ? 0 : offset.y(), entity == null ? CameraPose.Vector.ZERO : CameraPositionController.vector(entity), value.minYawLimit() == null ? -180F : value.minYawLimit(), value.maxYawLimit() == null ? 180F : value.maxYawLimit(), resolved.base() == CameraPresetRegistry.Base.FIXED_BOOM));
            // The active preset is reported only if it is one of the included presets; otherwise
            // the snapshot carries -1.
            if (this.activePreset == index) active = index;
        }
        return new CameraFollowState(this.trackingSequence, this.epoch, this.state.sequence(), active, this.attachmentSequence, this.attachment, playerOriginOffset, presets);
    }

    public long epoch() {
        return this.epoch;
    }

    public CameraAimAssistView.Context aimAssistContext() {
        final var preset = this.registry.get(this.activePreset);
        // Null when the registry yields nothing for the active index.
        return preset == null ? null : new CameraAimAssistView.Context(this.epoch, this.state.sequence(), this.activePreset, preset.base(), preset.preset());
    }

    public CameraPositionState state() {
        return this.state;
    }

    /**
     * Target and attachment are dropped too, and each of their sequences is raised so consumers
     * see the change.
     */
    public void resetPresets(final CameraPresetRegistry presetRegistry) {
        this.overrides.clear();
        this.positionSequences.clear();
        this.rotationSequences.clear();
        this.activePreset = -1;
        this.registry = presetRegistry;
        this.target = null;
        this.targetSequence++;
        this.attachment = null;
        this.attachmentSequence++;
        this.epoch++;
        this.trackingSequence++;
    }

    /**
     * Returns true only when the camera state was replaced (SET or CLEAR); the other handled
     * actions change only tracking data and return false.
     */
    public boolean apply(final CameraInstruction instruction, final CameraPresetRegistry presetRegistry) {
        // The registry is replaced by the argument before the action is examined, so even ignored
        // actions update it.
        this.registry = presetRegistry;
        final var action = instruction.action();
        if (action == CameraInstruction.Action.SET) {
            final var set = instruction.set();
            final var resolved = presetRegistry.get(set.preset());
            // Validation happens before any field changes, so a failed SET leaves the controller
            // untouched except for the registry.
            if (resolved == null) throw new IllegalArgumentException("Unresolved camera preset index " + set.preset());
            final var mode = switch (resolved.base()) {
                case FIRST_PERSON -> CameraPositionState.Mode.FIRST_PERSON;
                case THIRD_PERSON -> CameraPositionState.Mode.THIRD_PERSON;
                case THIRD_PERSON_FRONT -> CameraPositionState.Mode.THIRD_PERSON_FRONT;
                case FREE -> CameraPositionState.Mode.FREE;
                case FOLLOW_ORBIT, FIXED_BOOM -> CameraPositionState.Mode.BOOM;
                // Any base not listed above is rejected.
                default -> throw new IllegalArgumentException("Unsupported camera base " + resolved.base());
            };
            final var preset = resolved.preset();
            // Starts from the stored corrections for this index; each field present in the
            // instruction replaces only its own slot.
            var correction = this.overrides.getOrDefault(set.preset(), Overrides.EMPTY);
            if (set.position() != null) correction = new Overrides(CameraPositionController.vector(set.position()), correction.rotation, correction.viewOffset, correction.entityOffset);
            if (set.rotation() != null) correction = new Overrides(correction.position, set.rotation(), correction.viewOffset, correction.entityOffset);
            if (set.viewOffset() != null) correction = new Overrides(correction.position, correction.rotation, set.viewOffset(), correction.entityOffset);
            if (set.entityOffset() != null) correction = new Overrides(correction.position, correction.rotation, correction.viewOffset, set.entityOffset());
            final var defaultPosition = new CameraPose.Vector(CameraPositionController.value(preset.posX()), CameraPositionController.value(preset.posY()), CameraPositionController.value(preset.posZ()));
            // Boom modes default to the preset's starting rotation, or (45,45); other modes
            // default to rotX/rotY, with missing values read as 0.
            final var defaultRotation = mode == CameraPositionState.Mode.BOOM
                ? CameraPositionController.followRotation(preset)
                : new CameraInstruction.Vec2(CameraPositionController.value(preset.rotX()), CameraPositionController.value(preset.rotY()));
            if (set.facing() != null) {
                // Aim at the facing point; keep the previous angle when the direction is too short to define it.
                final var source = correction.position != null ? correction.position : defaultPosition;
                final var previous = correction.rotation != null ? correction.rotation : defaultRotation;
                final var direction = CameraPositionController.vector(set.facing()).subtract(source);
                final var horizontalSpeedSquared = direction.x() * direction.x() + direction.z() * direction.z();
                final var horizontalSpeed = (float) Math.sqrt(horizontalSpeedSquared);
                // Example: from the origin facing (1,0,1), the direction is (1,0,1) and its
                // horizontal length is about 1.414, so yaw = -atan2(1,1) = -45 degrees and pitch =
                // -atan2(0,1.414) = 0.
                final var yaw = horizontalSpeed >= 0.01F ? (float) -Math.atan2(direction.x(), direction.z()) * (float) (180D / Math.PI) : previous.y();
                // The pitch threshold is on the squared full length, which means a length of 0.01.
                // Example: facing (0,5,0) gives a horizontal length of 0, so the previous yaw is
                // kept, and pitch = -atan2(5,0) = -90 degrees.
                final var pitch = horizontalSpeedSquared + direction.y() * direction.y() >= 0.0001F ? (float) -Math.atan2(direction.y(), horizontalSpeed) * (float) (180D / Math.PI) : previous.x();
                correction = new Overrides(correction.position, new CameraInstruction.Vec2(pitch, yaw), correction.viewOffset, correction.entityOffset);
            }
            // Defaults discard every correction, including any position, rotation or facing given
            // in this same instruction.
            if (Boolean.TRUE.equals(set.defaults())) correction = Overrides.EMPTY;
            final var position = correction.position != null ? correction.position : defaultPosition;
            final var rotation = correction.rotation != null ? correction.rotation : defaultRotation;
            // With no ease, the duration is 0 and the type index is 0.
            final var easeTime = set.ease() == null ? 0F : set.ease().duration();
            final var easeType = set.ease() == null ? 0 : set.ease().type();
            // The ease type is an index into CameraEase; an out-of-range value throws before any
            // state changes.
            if (easeType < 0 || easeType >= CameraEase.values().length) throw new IllegalArgumentException("Unsupported camera ease " + easeType);
            // The sequence continues from the previous state. Player effects default to true for
            // every mode except FREE, and the audio listener flag is true only when the preset
            // value is exactly 1.
            final var next = new CameraPositionState(this.state.sequence() + 1, 0F, true, mode, position, rotation.x(), rotation.y(), easeTime, CameraEase.values()[easeType], preset.playerEffects() != null ? preset.playerEffects() : mode != CameraPositionState.Mode.FREE, Integer.valueOf(1).equals(preset.audioListener()));
            // The stored corrections are stored after any defaults reset, so a defaults SET leaves
            // this index with no corrections.
            this.overrides.put(set.preset(), correction);
            // A view offset or entity offset alone raises neither the position count nor the
            // rotation count.
            if (set.position() != null || Boolean.TRUE.equals(set.defaults())) this.positionSequences.merge(set.preset(), 1L, Long::sum);
            if (set.rotation() != null || set.facing() != null || Boolean.TRUE.equals(set.defaults())) this.rotationSequences.merge(set.preset(), 1L, Long::sum);
            this.state = next;
            this.activePreset = set.preset();
            this.trackingSequence++;
            return true;
        }
        if (action == CameraInstruction.Action.ATTACH || action == CameraInstruction.Action.DETACH) {
            // DETACH clears the attached entity; ATTACH takes the instruction's entity, and either
            // way consumers are signalled through attachmentSequence.
            this.attachment = action == CameraInstruction.Action.ATTACH ? instruction.attachToEntity() : null;
            this.attachmentSequence++;
            this.trackingSequence++;
            return false;
        }
        if (action == CameraInstruction.Action.REMOVE_TARGET) {
            this.target = null;
            this.targetSequence++;
            this.trackingSequence++;
            return false;
        }
        if (action == CameraInstruction.Action.TARGET) {
            final var requested = instruction.target();
            // A new center offset wins; otherwise the previous target's offset is kept, even when
            // the actor changes, and with no previous target the offset is zero.
            final var offset = requested.centerOffset() != null
                ? CameraPositionController.vector(requested.centerOffset())
                : this.target != null ? this.target.offset() : CameraPose.Vector.ZERO;
            this.target = new CameraTrackingState.Target(requested.actorUniqueId(), offset);
            this.targetSequence++;
            this.trackingSequence++;
            return false;
        }
        if (action == CameraInstruction.Action.CLEAR) {
            this.attachment = null;
            this.attachmentSequence++;
            this.target = null;
            this.targetSequence++;
            this.activePreset = -1;
            this.trackingSequence++;
            // CLEAR returns the camera to LOCAL mode at the zero position with a linear ease;
            // stored corrections and sequence counts are kept.
            this.state = new CameraPositionState(this.state.sequence() + 1, 0F, true, CameraPositionState.Mode.LOCAL, CameraPose.Vector.ZERO, 0F, 0F, 0F, CameraEase.LINEAR, true, false);
            return true;
        }
        // Unrecognised actions change nothing besides the registry.
        return false;
    }

    /**
     * Treats an unset preset float as 0.
     */
    private static float value(final Float value) {
        return value == null ? 0 : value;
    }

    private static CameraPose.Vector vector(final CameraInstruction.Vec3 value) {
        return new CameraPose.Vector(value.x(), value.y(), value.z());
    }

    /**
     * Used whenever a follow or boom preset has no starting rotation.
     */
    private static CameraInstruction.Vec2 followRotation(final CameraPreset value) {
        return value.startingRotation() != null ? value.startingRotation() : new CameraInstruction.Vec2(45, 45);
    }

    /**
     * Holds one index's corrections; EMPTY means every value comes from the preset.
     */
    private record Overrides(CameraPose.Vector position, CameraInstruction.Vec2 rotation, CameraInstruction.Vec2 viewOffset, CameraInstruction.Vec3 entityOffset) {
        private static final Overrides EMPTY = new Overrides(null, null, null, null);
    }
}
