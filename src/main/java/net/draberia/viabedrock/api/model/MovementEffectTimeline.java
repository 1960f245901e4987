/*
 * Tracks movement effects per actor id and effect type, and keeps up to MAX_HISTORY frames of
 * history so that server corrections can be replayed over locally predicted frames. Each frame
 * runs from beginFrame, which snapshots every actor's values at frame start, to completeFrame,
 * which advances the shared frame counter. accept admits server payloads into the current values
 * and, through schedule, files each as a command on the frame it belongs to, marking the actor
 * dirty and, when its visible activity changes, masked. replayCorrections, or the
 * applyPhysicalCommands and finishPhysicalReplay pair, then rebuild the values from the earliest
 * dirty frame forward.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

public final class MovementEffectTimeline {

    /**
     * Once a new frame pushes the history past this size, beginFrame drops the oldest frame, so a
     * replay reaches back at most this far.
     */
    private static final int MAX_HISTORY = 1000;

    /**
     * -1 means no frame has completed yet, so the first frame created gets id 0.
     */
    private long completedFrame = -1L;
    private final Map<Integer, Map<MovementEffectType, EffectState>> effects = new HashMap<>();
    /**
     * Frames are inserted with increasing ids, so firstEntry is the oldest frame and stream order
     * finds the earliest matching one.
     */
    private final SequencedMap<Long, Frame> history = new LinkedHashMap<>();
    /**
     * Commands aimed at the next frame before it exists; beginFrame moves them into that frame.
     */
    private final List<Command> pending = new ArrayList<>();
    /**
     * Actors with a command whose admission changed the effect's visible activity;
     * replayCorrections rebuilds only these.
     */
    private final Set<Integer> movementMasks = new HashSet<>();
    /**
     * Non-null between beginFrame and completeFrame, which makes a repeated beginFrame a no-op.
     */
    private Frame capturing;

    public void beginFrame() {
        if (this.capturing != null) {
            return;
        }
        this.capturing = new Frame(this.completedFrame + 1L);
        this.history.put(this.capturing.id, this.capturing);
        // Snapshots are taken before pending commands attach, so they hold each actor's values as
        // of the last completed frame, the point replayCorrections restores from.
        this.effects.forEach((actorId, values) -> {
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            values.forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(this.completedFrame), value.presentAt(this.completedFrame))));
            this.capturing.effects.put(actorId, snapshot);
        });
        // Pending commands join the new frame marked dirty, the same as a command filed directly
        // on an existing past frame.
        for (final Command command : this.pending) {
            this.enqueue(this.capturing, command, true);
        }
        this.pending.clear();
        if (this.history.size() > MAX_HISTORY) {
            this.history.pollFirstEntry();
        }
    }

    public long frameId() {
        return this.completedFrame + 1L;
    }

    /**
     * Returns an immutable copy that compares by content, so two captures can be tested for
     * equality and either handed back to restoreValues, which wraps it in a fresh mutable EnumMap
     * so later updates leave the capture untouched.
     */
    public EffectValues captureValues(final int actorId) {
        return new EffectValues(this.effects.getOrDefault(actorId, Map.of()));
    }

    public void restoreValues(final int actorId, final EffectValues values) {
        final Map<MovementEffectType, EffectState> restored = new EnumMap<>(MovementEffectType.class);
        restored.putAll(values.values);
        this.effects.put(actorId, restored);
    }

    /**
     * Returns the earliest frame holding a dirty actor that passes predictedActor and has a
     * movement mask, or -1; nothing is cleared, so it returns the same frame until
     * finishPhysicalReplay runs.
     */
    public long pendingPhysicalFrame(final IntPredicate predictedActor) {
        return this.history.values().stream()
                .filter($ -> $.dirtyActors.stream().anyMatch($2 -> predictedActor.test($2) && this.movementMasks.contains($2)))
                .mapToLong($ -> $.id)
                .findFirst()
                .orElse(-1L);
    }

    public void applyPhysicalCommands(final long frameId, final IntPredicate predictedActor) {
        final Frame frame = this.history.get(frameId);
        if (frame == null) {
            return;
        }
        // Rewrites each predicted actor's start-of-frame snapshot from its current values as of
        // frameId - 1, so the frame records what the replay reached.
        for (final int actorId : Set.copyOf(this.effects.keySet())) {
            if (!predictedActor.test(actorId)) {
                continue;
            }
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            this.effects.get(actorId).forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(frameId - 1L), value.presentAt(frameId - 1L))));
            frame.effects.put(actorId, snapshot);
        }
        // Predicted inputs of these actors are dropped; predictGeyserBoost with this frame id
        // appends them again if the replay predicts them.
        frame.inputs.removeIf($ -> predictedActor.test($.entityId()));
        for (final Command command : frame.commands) {
            final MovementEffect effect = command.effect;
            if (!predictedActor.test(effect.entityId())) {
                continue;
            }
            // Each server command restarts at full duration as a present value anchored at frameId
            // - 1; its type always resolves because accept returns before scheduling unknown
            // types.
            this.effects.computeIfAbsent(effect.entityId(), $ -> new EnumMap<>(MovementEffectType.class))
                    .put(MovementEffectType.getByValue(effect.type()), new ReplayValue(effect, -1L, effect.duration() < -1 ? 0 : effect.duration(), true).snapshot(frameId - 1L));
        }
    }

    /**
     * Unmasks the predicted actors and clears their dirty marks in every frame, so neither
     * pendingPhysicalFrame nor replayCorrections picks them up again.
     */
    public void finishPhysicalReplay(final IntPredicate predictedActor) {
        this.movementMasks.removeIf(predictedActor::test);
        this.history.values().forEach($ -> $.dirtyActors.removeIf(predictedActor::test));
    }

    /**
     * Returns the id of the frame just finished; the first call returns 0.
     */
    public long completeFrame() {
        this.capturing = null;
        return ++this.completedFrame;
    }

    /**
     * Unknown effect types are dropped here, so neither the values nor any frame's commands hold a
     * type that getByValue cannot resolve.
     */
    public void accept(final MovementEffect effect) {
        final MovementEffectType type = MovementEffectType.getByValue(effect.type());
        if (type == null) {
            return;
        }
        if (effect.inputFrame() >= 0L) {
            // Frames older than the payload's history start are discarded. Example: inputFrame 50,
            // inputTick 104 and historyStartTick 100 give boundary 46. The unsigned compare skips
            // trimming when inputTick precedes historyStartTick or the span exceeds inputFrame.
            final long ticksBeforeInput = effect.inputTick() - effect.historyStartTick();
            if (Long.compareUnsigned(ticksBeforeInput, effect.inputFrame()) <= 0) {
                final long boundary = effect.inputFrame() - ticksBeforeInput;
                while (!this.history.isEmpty() && this.history.firstEntry().getKey() < boundary) {
                    this.history.pollFirstEntry();
                }
            }
        }
        final Map<MovementEffectType, EffectState> values = this.effects.computeIfAbsent(effect.entityId(), $ -> new EnumMap<>(MovementEffectType.class));
        final EffectState previous = values.get(type);
        final EffectState admitted = this.state(effect, -1L);
        final boolean authoritative = effect.hasTiming();
        final boolean visibleReliabilityChange = previous != null
                && authoritative
                && previous.activeAt(this.completedFrame) != admitted.activeAt(this.completedFrame);
        // A local prediction survives unless it has expired, the payload's client frame has
        // reached it, its input frame has reached it with serverTick at or after inputTick, or the
        // payload carries timing and flips whether the effect is active now. && binds tighter than
        // ||, so the serverTick check qualifies only the input-frame clause.
        if (previous == null || previous.predictedFrame() < 0L
                || !previous.activeAt(this.completedFrame)
                || effect.clientFrame() >= previous.predictedFrame()
                || effect.inputFrame() >= previous.predictedFrame()
                && Long.compareUnsigned(effect.serverTick(), effect.inputTick()) >= 0
                || visibleReliabilityChange) {
            values.put(type, admitted);
        }
        // Movement is forced when presence before differs from activity after admission; since
        // presence runs one frame past activity (see state), renewing an effect on its last
        // present frame forces nothing.
        this.schedule(new Command(effect, (previous != null && previous.presentAt(this.completedFrame)) != admitted.activeAt(this.completedFrame)));
    }

    public boolean hasGlideBoost(final int entityId) {
        return this.hasEffect(entityId, MovementEffectType.GLIDE_BOOST);
    }

    /**
     * Checks any given completed frame against the stored value's clock, whereas the
     * single-argument form checks the last completed frame.
     */
    public boolean hasGlideBoost(final int entityId, final long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.GLIDE_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public boolean hasDolphinBoost(final int entityId) {
        return this.hasEffect(entityId, MovementEffectType.DOLPHIN_BOOST);
    }

    public boolean hasDolphinBoost(final int entityId, final long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.DOLPHIN_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public boolean hasGeyserBoost(final int entityId) {
        return this.hasEffect(entityId, MovementEffectType.GEYSER_BOOST);
    }

    public boolean hasGeyserBoost(final int entityId, final long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.GEYSER_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public void predictGeyserBoost(final int entityId) {
        this.predictGeyserBoost(entityId, this.completedFrame + 1L);
    }

    public void predictGeyserBoost(final int entityId, final long frameId) {
        final long completedFrame = frameId - 1L;
        final MovementEffectType type = MovementEffectType.GEYSER_BOOST;
        final Map<MovementEffectType, EffectState> values = this.effects.computeIfAbsent(entityId, $ -> new EnumMap<>(MovementEffectType.class));
        final EffectState previousState = values.get(type);
        final MovementEffect previous = previousState == null ? null : previousState.effect();
        // An unlimited boost or one with more than 100 frames left at frameId - 1 is kept; with
        // 100 or fewer it is replaced, restarting at 100.
        if (previousState != null && previousState.activeAt(completedFrame)
                && (previousState.remainingAt(completedFrame) == -1 || previousState.remainingAt(completedFrame) > 100)) {
            return;
        }
        // The synthetic payload's only clock is clientFrame (inputFrame -1), so its count starts
        // at frameId; serverTick carries over from any previous value.
        final MovementEffect effect = new MovementEffect(
                entityId,
                type.getValue(),
                100,
                previous == null ? 0L : previous.serverTick(),
                frameId,
                0L,
                -1L,
                0L
        );
        // Stored as predicted at frameId, so accept keeps it against server payloads that have not
        // yet reached that frame.
        values.put(type, this.state(effect, frameId, completedFrame));
        // Recording it on the frame lets replayCorrections apply the prediction again after that
        // frame's server commands.
        final Frame frame = this.history.get(frameId);
        if (frame != null) {
            frame.inputs.add(effect);
        }
    }

    private EffectState state(final MovementEffect effect, final long predictedFrame) {
        return this.state(effect, predictedFrame, this.completedFrame);
    }

    /**
     * Server values (predictedFrame < 0) are measured at the completed frame, clamped to 0,
     * predicted ones at the following frame; presentThrough is the last frame counted as present.
     * Example: a predicted 100-frame boost at frameId 10 gives valueFrame 10 and presentThrough 10
     * + 100 - 1 = 109, while a server value with 3 left at completed frame 5 is present through 8.
     */
    private EffectState state(final MovementEffect effect, final long predictedFrame, final long completedFrame) {
        final long valueFrame = predictedFrame < 0L ? Math.max(0L, completedFrame) : completedFrame + 1L;
        final int remaining = effect.remainingAt(valueFrame);
        final long presentThrough = remaining == -1
                ? Long.MAX_VALUE
                : valueFrame + remaining - (predictedFrame < 0L ? 0 : 1);
        return new EffectState(effect, predictedFrame, presentThrough, -1L, 0);
    }

    private void schedule(final Command command) {
        final MovementEffect effect = command.effect;
        // Only payloads with an input frame are filed, and only while some history exists.
        if (effect.inputFrame() < 0L || this.history.isEmpty()) {
            return;
        }
        final long oldest = this.history.firstEntry().getKey();
        // Shifts inputTick by the gap between the last completed frame and inputFrame;
        // payloadStart is the later of serverTick and historyStartTick in unsigned order. Example:
        // completed frame 60, inputFrame 50 and inputTick 104 give 114; serverTick 110 and
        // historyStartTick 100 give 110.
        final long inputCompletedFrame = effect.inputTick() + this.completedFrame - effect.inputFrame();
        final long payloadStart = Long.compareUnsigned(effect.serverTick(), effect.historyStartTick()) < 0
                ? effect.historyStartTick()
                : effect.serverTick();
        // A payload starting after that point is filed on the last completed frame without marking
        // the actor dirty.
        final boolean future = Long.compareUnsigned(payloadStart, inputCompletedFrame) > 0;
        final long frameId;
        if (future) {
            frameId = this.completedFrame;
        } else {
            final long tickDelta = inputCompletedFrame - payloadStart;
            final long completed;
            // Otherwise the client frame is used when serverTick set the start, the oldest frame
            // when the gap spans all history, else the frame tickDelta before the last completed
            // one. Continuing the example with oldest frame 10: tickDelta 4 is under 50, so
            // completed is 56 and the command lands on frame 57.
            if (payloadStart == effect.serverTick() && effect.clientFrame() >= 0L) {
                completed = Math.max(oldest, effect.clientFrame());
            } else if (Long.compareUnsigned(tickDelta, this.completedFrame - oldest) >= 0) {
                completed = oldest;
            } else {
                completed = this.completedFrame - tickDelta;
            }
            frameId = completed + 1L;
        }
        // A missing target is deferred only when it is the next frame, which beginFrame will
        // create; any other missing frame drops the command.
        final Frame target = this.history.get(frameId);
        if (target != null) {
            this.enqueue(target, command, !future);
        } else if (frameId == this.completedFrame + 1L) {
            this.pending.add(command);
        }
    }

    private void enqueue(final Frame frame, final Command command, final boolean dirty) {
        frame.commands.add(command);
        if (dirty) {
            frame.dirtyActors.add(command.effect.entityId());
        }
        if (command.forcesMovement) {
            this.movementMasks.add(command.effect.entityId());
        }
    }

    /**
     * For each masked actor, restores the snapshot from its earliest dirty frame, steps it forward
     * through every later frame while rewriting their snapshots, then installs the result as the
     * current values. An actor masked but without a dirty frame stays masked.
     */
    public void replayCorrections() {
        if (this.history.isEmpty()) {
            return;
        }
        for (final int actorId : Set.copyOf(this.movementMasks)) {
            final Long frameId = this.history.values().stream()
                    .filter($ -> $.dirtyActors.contains(actorId))
                    .map($ -> $.id)
                    .findFirst()
                    .orElse(null);
            if (frameId == null) {
                continue;
            }
            final Map<MovementEffectType, EffectState> values = this.effects.computeIfAbsent(actorId, $ -> new EnumMap<>(MovementEffectType.class));
            final Map<MovementEffectType, ReplayValue> replay = new EnumMap<>(MovementEffectType.class);
            final Map<MovementEffectType, EffectSnapshot> restored = this.history.get(frameId).effects.get(actorId);
            if (restored != null) {
                restored.forEach((type, value) -> replay.put(type, value.restore()));
            }
            for (final Frame frame : this.history.values()) {
                if (frame.id < frameId) {
                    continue;
                }
                // The first frame keeps its snapshot as the starting point; later frames receive
                // the replayed values before their own commands, matching beginFrame's
                // start-of-frame timing.
                if (frame.id != frameId) {
                    final Map<MovementEffectType, EffectSnapshot> capture = new EnumMap<>(MovementEffectType.class);
                    replay.forEach((type, value) -> capture.put(type, value.capture()));
                    frame.effects.put(actorId, capture);
                }
                for (final Command command : frame.commands) {
                    if (command.effect.entityId() == actorId) {
                        final MovementEffect effect = command.effect;
                        replay.put(MovementEffectType.getByValue(effect.type()), new ReplayValue(effect, -1L, effect.duration() < -1 ? 0 : effect.duration(), true));
                    }
                }
                // Inputs apply after commands, so a prediction on the same frame and type
                // overrides the server command.
                for (final MovementEffect input : frame.inputs) {
                    if (input.entityId() == actorId) {
                        replay.put(MovementEffectType.getByValue(input.type()), new ReplayValue(input, frame.id, input.duration(), true));
                    }
                }
                // Only completed frames count down; the frame still being captured is not aged.
                if (frame.id <= this.completedFrame) {
                    replay.values().forEach(ReplayValue::countdown);
                }
                frame.dirtyActors.remove(actorId);
            }
            // The actor's values are replaced wholesale, so any type absent from the replay is
            // removed.
            values.clear();
            replay.forEach((type, value) -> values.put(type, value.snapshot(this.completedFrame)));
            this.movementMasks.remove(actorId);
        }
    }

    private boolean hasEffect(final int entityId, final MovementEffectType type) {
        final Map<MovementEffectType, EffectState> values = this.effects.get(entityId);
        final EffectState state = values == null ? null : values.get(type);
        return state != null && state.activeAt(this.completedFrame);
    }

    /**
     * Drops every trace of actors failing present: current values, masks, pending commands, and
     * each frame's snapshots, commands, inputs and dirty marks.
     */
    public void retainEntities(final IntPredicate present) {
        this.effects.keySet().removeIf($ -> !present.test($));
        this.movementMasks.removeIf($ -> !present.test($));
        this.pending.removeIf($ -> !present.test($.effect.entityId()));
        for (final Frame frame : this.history.values()) {
            frame.effects.keySet().removeIf($ -> !present.test($));
            frame.commands.removeIf($ -> !present.test($.effect.entityId()));
            frame.inputs.removeIf($ -> !present.test($.entityId()));
            frame.dirtyActors.removeIf($ -> !present.test($));
        }
    }

    /**
     * Unlike resetHistory, also rewinds the frame counter, so the next frame created is 0 again.
     */
    public void clear() {
        this.resetHistory();
        this.completedFrame = -1L;
    }

    public void resetHistory() {
        this.effects.clear();
        this.history.clear();
        this.pending.clear();
        this.movementMasks.clear();
        this.capturing = null;
    }

    /**
     * Equality compares the stored states, and through them the payloads, field by field.
     */
    public static final class EffectValues {
        private final Map<MovementEffectType, EffectState> values;

        private EffectValues(final Map<MovementEffectType, EffectState> values) {
            this.values = Map.copyOf(values);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof EffectValues values && this.values.equals(values.values);
        }

        @Override
        public int hashCode() {
            return this.values.hashCode();
        }
    }

    /**
     * predictedFrame is -1 for server values; snapshotFrame is -1 when remaining time comes from
     * the payload's own clocks, otherwise snapshotRemaining is the count at that frame.
     */
    private record EffectState(
            MovementEffect effect,
            long predictedFrame,
            long presentThroughFrame,
            long snapshotFrame,
            int snapshotRemaining
    ) {

        /**
         * Snapshot mode loses one per frame after snapshotFrame: 5 left at frame 20 gives 2 at
         * frame 23.
         */
        private int remainingAt(final long completedFrame) {
            if (this.snapshotFrame >= 0L) {
                final int remaining = this.snapshotRemaining;
                if (remaining == -1) {
                    return -1;
                }
                return (int)Math.max(0L, (long)remaining - (completedFrame - this.snapshotFrame));
            }
            final long valueFrame = this.predictedFrame < 0L ? Math.max(0L, completedFrame) : completedFrame + 1L;
            return this.effect.remainingAt(valueFrame);
        }

        private boolean activeAt(final long completedFrame) {
            final int remaining = this.remainingAt(completedFrame);
            return remaining == -1 || remaining > 0;
        }

        private boolean presentAt(final long completedFrame) {
            return completedFrame <= this.presentThroughFrame;
        }
    }

    private record EffectSnapshot(
            MovementEffect effect,
            long predictedFrame,
            int remaining,
            boolean present
    ) {

        private ReplayValue restore() {
            return new ReplayValue(this.effect, this.predictedFrame, this.remaining, this.present);
        }
    }

    private record Command(MovementEffect effect, boolean forcesMovement) {
    }

    /**
     * Holds start-of-frame snapshots per actor, server commands filed here, local predictions made
     * for it, and actors whose commands still await replay.
     */
    private static final class Frame {
        private final long id;
        private final Map<Integer, Map<MovementEffectType, EffectSnapshot>> effects = new HashMap<>();
        private final List<Command> commands = new ArrayList<>();
        private final List<MovementEffect> inputs = new ArrayList<>();
        private final Set<Integer> dirtyActors = new HashSet<>();

        private Frame(final long id) {
            this.id = id;
        }
    }

    private static final class ReplayValue {
        private final MovementEffect effect;
        private final long predictedFrame;
        private int remaining;
        private boolean present;

        private ReplayValue(final MovementEffect effect, final long predictedFrame, final int remaining, final boolean present) {
            this.effect = effect;
            this.predictedFrame = predictedFrame;
            this.remaining = remaining;
            this.present = present;
        }

        private EffectSnapshot capture() {
            return new EffectSnapshot(this.effect, this.predictedFrame, this.remaining, this.present);
        }

        /**
         * A value at 0 stays present for one more countdown before presence drops, mirroring
         * presentThrough; -1 never changes. Example: 2 becomes 1, then 0, then 0 with presence
         * false.
         */
        private void countdown() {
            if (this.remaining > 0) {
                this.remaining--;
            } else if (this.remaining == 0) {
                this.present = false;
            }
        }

        /**
         * A value no longer present gets presentThrough completedFrame - 1, so presentAt fails at
         * once; a finite one is present through completedFrame + remaining.
         */
        private EffectState snapshot(final long completedFrame) {
            final long presentThrough = !this.present
                    ? completedFrame - 1L
                    : this.remaining == -1 ? Long.MAX_VALUE : completedFrame + this.remaining;
            return new EffectState(this.effect, this.predictedFrame, presentThrough, completedFrame, this.remaining);
        }
    }
}
