/*
 * Keeps the animation state that incoming actor animation commands build up, grouped by controller
 * name and then by state name. apply records each command against its state under an
 * ever-increasing revision counter and drops any cached snapshot. snapshot lazily builds an
 * immutable copy of every controller and reuses it until the next apply. The copy means readers
 * never see a later command.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;

public final class NativeAnimationControllers {

    /**
     * Both maps are LinkedHashMaps, so a snapshot lists controllers and states in the order they
     * first appeared.
     */
    private final Map<String, Map<String, MutableState>> controllers = new LinkedHashMap<>();
    /**
     * Starts at 0 and is pre-incremented, so the first command gets revision 1 and 0 means a state
     * was never commanded.
     */
    private long revision;
    /**
     * Null whenever a command has arrived since the last snapshot was built.
     */
    private Snapshot snapshot;

    public void apply(final ActorAnimationCommand command) {
        final Map<String, MutableState> states = this.controllers.computeIfAbsent(command.controller(), ignored -> new LinkedHashMap<>());
        final MutableState state = states.computeIfAbsent(command.animation(), ignored -> new MutableState());
        // selection holds the revision of the latest command for this state; for commands A, B, A,
        // state A ends with 3 and B with 2.
        state.selection = ++this.revision;
        // firstCommand is set only once, at the revision of the first command for this state.
        if (state.firstCommand == 0L) state.firstCommand = this.revision;
        state.blendOutTime = command.blendOutTime();
        if (!command.nextState().isEmpty()) {
            // The target state is created empty so it shows up in snapshots; until a command names
            // it directly, its firstCommand and selection stay 0.
            states.computeIfAbsent(command.nextState(), ignored -> new MutableState());
            // nextStates is a LinkedHashSet, so repeating a target adds nothing and the first-seen
            // order is kept.
            state.nextStates.add(command.nextState());
            if (!command.stopExpression().isEmpty()) {
                // Duplicates are matched on target and expression only, so a repeat with another
                // expression version keeps the first version.
                final boolean duplicate = state.transitions.stream().anyMatch(transition -> transition.target().equals(command.nextState()) && transition.expression().equals(command.stopExpression()));
                if (!duplicate) state.transitions.add(new Transition(command.nextState(), command.stopExpression(), command.stopExpressionVersion()));
            }
        }
        // Any cached snapshot is now stale and is rebuilt on the next call.
        this.snapshot = null;
    }

    public Snapshot snapshot() {
        if (this.snapshot == null) {
            final Map<String, Map<String, State>> result = new LinkedHashMap<>();
            for (final var controller : this.controllers.entrySet()) {
                final Map<String, State> states = new LinkedHashMap<>();
                // Lists are copied so later commands that change the mutable sets do not reach
                // this snapshot.
                controller.getValue().forEach((name, state) -> states.put(name, new State(state.blendOutTime, state.firstCommand, state.selection, List.copyOf(state.nextStates), List.copyOf(state.transitions))));
                result.put(controller.getKey(), Collections.unmodifiableMap(states));
            }
            this.snapshot = new Snapshot(this.revision, Collections.unmodifiableMap(result));
        }
        return this.snapshot;
    }

    public record Snapshot(long revision, Map<String, Map<String, State>> controllers) {

        /**
         * The compact constructor copies each inner map again and wraps it as unmodifiable, so
         * callers who build a Snapshot directly get the same guarantee.
         */
        public Snapshot {
            final Map<String, Map<String, State>> copy = new LinkedHashMap<>();
            controllers.forEach((name, states) -> copy.put(name, Collections.unmodifiableMap(new LinkedHashMap<>(states))));
            controllers = Collections.unmodifiableMap(copy);
        }

    }

    public record State(float blendOutTime, long firstCommand, long selection, List<String> nextStates, List<Transition> transitions) {

        public State {
            nextStates = List.copyOf(nextStates);
            transitions = List.copyOf(transitions);
        }

    }

    public record Transition(String target, String expression, int expressionVersion) {
    }

    /**
     * Mutable per-state record, owned by one controller map and only exposed through State copies.
     */
    private static final class MutableState {
        private float blendOutTime;
        private long firstCommand;
        private long selection;
        private final Set<String> nextStates = new LinkedHashSet<>();
        private final List<Transition> transitions = new ArrayList<>();
    }

}
