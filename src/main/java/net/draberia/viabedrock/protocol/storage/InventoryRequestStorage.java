/*
 * Holds one pending item stack request with snapshots of the cursor and containers taken before
 * it, plus the predicted state captured afterwards. capturePrediction must run once before the
 * other prediction methods, which otherwise throw or fail. Those methods replay predicted slots
 * onto live containers and, under REPORTED_SLOTS, roll back predicted slots the server response
 * did not mention. Both act only on containers that still resolve to the same object, whose server
 * revision has not moved, and that pass the open-menu checks in acceptsResponse.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;

public final class InventoryRequestStorage {

    private final ItemStackRequestInfo requestInfo;
    private final int javaRevision;
    /**
     * Snapshot of the HUD container, which holds the cursor, taken before the request.
     */
    private final Container prevCursorContainer;
    /**
     * Held as an immutable copy, so later changes to the caller's list do not reach the
     * prediction.
     */
    private final List<Container> prevContainers;
    private final ResponsePolicy responsePolicy;
    /**
     * Null until capturePrediction runs.
     */
    private Prediction prediction;

    public InventoryRequestStorage(final ItemStackRequestInfo requestInfo, final int javaRevision, final Container prevCursorContainer, final List<Container> prevContainers) {
        this(requestInfo, javaRevision, prevCursorContainer, prevContainers, ResponsePolicy.PREDICTED_SLOTS);
    }

    public InventoryRequestStorage(final ItemStackRequestInfo requestInfo, final int javaRevision, final Container prevCursorContainer, final List<Container> prevContainers, final ResponsePolicy responsePolicy) {
        this.requestInfo = requestInfo;
        this.javaRevision = javaRevision;
        this.prevCursorContainer = prevCursorContainer;
        this.prevContainers = List.copyOf(prevContainers);
        this.responsePolicy = Objects.requireNonNull(responsePolicy, "responsePolicy");
    }

    public ItemStackRequestInfo requestInfo() {
        return this.requestInfo;
    }

    public int javaRevision() {
        return this.javaRevision;
    }

    public Container prevCursorContainer() {
        return this.prevCursorContainer;
    }

    public List<Container> prevContainers() {
        return this.prevContainers;
    }

    public boolean hasPrediction() {
        return this.prediction != null;
    }

    /**
     * For each snapshot, records the live container now answering to its id and a copy of its
     * current contents as the predicted after state, with the snapshot as the before state. Throws
     * if called twice or if a container can no longer be resolved, in which case prediction stays
     * null.
     */
    public void capturePrediction(final InventoryTracker tracker) {
        if (this.prediction != null) {
            throw new IllegalStateException("Inventory request prediction was already captured");
        }

        final List<ContainerPrediction> containers = new ArrayList<>(this.prevContainers.size());
        for (final Container prev : this.prevContainers) {
            Container live = resolveSnapshotContainer(tracker, prev);
            if (live == null) {
                throw new IllegalStateException("Inventory request container is no longer available");
            }
            if (live instanceof InventoryContainer) {
                // Inventory containers always map to the tracker's own inventory view
                live = tracker.getInventoryContainer();
            }
            containers.add(new ContainerPrediction(live, prev, live.copy()));
        }

        // The cursor entry pairs the live HUD container with the HUD snapshot; the current menu
        // and its generation are kept so later calls can tell whether the same menu is still open.
        this.prediction = new Prediction(
            new ContainerPrediction(tracker.getHudContainer(), this.prevCursorContainer, tracker.getHudContainer().copy()),
            List.copyOf(containers),
            tracker.getCurrentContainer(),
            tracker.latestContainerGeneration()
        );
    }

    /**
     * Returns the containers it touched so the caller can resend them; it reads prediction without
     * a null check, so capturePrediction must run first.
     */
    Set<Container> applyPrediction(final InventoryTracker tracker) {
        final Set<Container> changed = new HashSet<>();
        applyPrediction(tracker, this.prediction.cursor(), changed);
        for (final ContainerPrediction prediction : this.prediction.containers()) {
            applyPrediction(tracker, prediction, changed);
        }
        return changed;
    }

    private void applyPrediction(final InventoryTracker tracker, final ContainerPrediction prediction, final Set<Container> changed) {
        final Container container = prediction.owner();
        // A container is skipped when it was replaced, is not accepted, or its server revision
        // differs from the snapshot's, meaning a server update has landed since the snapshot.
        if (resolveSnapshotContainer(tracker, container) != container
                || !acceptsResponse(tracker, container)
                || container.serverRevision() != prediction.before().serverRevision()) {
            return;
        }
        for (int slot = 0; slot < container.size(); slot++) {
            // Only slots the prediction changed are written, each as a fresh copy so the live
            // container never shares an item with the prediction.
            if (acceptsResponse(tracker, container, slot)
                    && !prediction.before().getItem(slot).equals(prediction.after().getItem(slot))) {
                container.setItem(slot, prediction.after().getItem(slot).copy());
                changed.add(container);
            }
        }
    }

    public BedrockItem predictedItem(final Container container, final int slot) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // The cursor is matched by container id alone, other containers by id plus the slot's full
        // container name, so containers sharing an id are told apart per slot; null means no
        // match.
        if (this.prediction.cursor().after().containerId() == container.containerId()) {
            return this.prediction.cursor().after().getItem(slot);
        }
        for (final ContainerPrediction prediction : this.prediction.containers()) {
            final Container predicted = prediction.after();
            if (predicted.containerId() == container.containerId()
                && predicted.getFullContainerName(slot).equals(container.getFullContainerName(slot))) {
                return predicted.getItem(slot);
            }
        }
        return null;
    }

    boolean acceptsResponse(final InventoryTracker tracker, final Container container) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // A bundle is accepted only if that exact object was part of the prediction.
        if (container instanceof BundleContainer) {
            return this.prediction.containers().stream().anyMatch(prediction -> prediction.owner() == container);
        }
        // Any container other than the open menu is accepted, as is the inventory even when it is
        // the current container; the open menu itself only while hasCurrentMenu holds.
        return container != tracker.getCurrentContainer() || container == tracker.getInventoryContainer()
                || hasCurrentMenu(tracker);
    }

    boolean hasCurrentMenu(final InventoryTracker tracker) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // Both identity and generation must match, so a different menu object, or the same object
        // at another generation, fails.
        return tracker.getCurrentContainer() == this.prediction.menu()
            && tracker.latestContainerGeneration() == this.prediction.menuGeneration();
    }

    /**
     * Returns true when a response for the given slot may be applied to the container.
     * <p>
     * HUD slots other than the cursor slot are only accepted while the captured menu is still open.
     */
    boolean acceptsResponse(final InventoryTracker tracker, final Container container, final int slot) {
        return acceptsResponse(tracker, container)
                && (container != tracker.getHudContainer() || slot == 0 || hasCurrentMenu(tracker));
    }

    /**
     * Restores predicted slots which the response did not report and which still hold the predicted item.
     */
    Set<Container> restoreUnconfirmedPredictions(final InventoryTracker tracker, final ItemStackResponseInfo response) {
        // Under PREDICTED_SLOTS nothing is rolled back and an immutable empty set is returned.
        if (this.responsePolicy == ResponsePolicy.PREDICTED_SLOTS) {
            return Set.of();
        }
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        final Map<Container, Set<Integer>> confirmed = new HashMap<>();
        for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
            for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                // Slot bytes are read unsigned, so a raw byte of -1 means slot 255.
                final int slot = Byte.toUnsignedInt(slotInfo.slot());
                final Container container = tracker.getContainerFromName(containerInfo.containerName(), slot);
                // Entries that resolve to no container, to one that does not own that Bedrock
                // slot, or to a slot this request may not touch are ignored rather than counted as
                // confirmed.
                if (container == null || !container.ownsBedrockSlot(containerInfo.containerName(), slot) || !acceptsResponse(tracker, container, container.slotFromRequest(slot))) {
                    continue;
                }
                // Confirmed slots are stored as container-local indexes from slotFromRequest,
                // matching the loop indexes used in restoreUnconfirmedSlots.
                confirmed.computeIfAbsent(container, ignored -> new HashSet<>()).add(container.slotFromRequest(slot));
            }
        }

        final Set<Container> changed = new HashSet<>();
        restoreUnconfirmedSlots(tracker, this.prediction.cursor(), confirmed, changed);
        for (final ContainerPrediction prediction : this.prediction.containers()) {
            restoreUnconfirmedSlots(tracker, prediction, confirmed, changed);
        }
        return changed;
    }

    private void restoreUnconfirmedSlots(
        final InventoryTracker tracker,
        final ContainerPrediction prediction,
        final Map<Container, Set<Integer>> confirmed,
        final Set<Container> changed
    ) {
        final Container container = prediction.owner();
        if (resolveSnapshotContainer(tracker, container) != container
                || !acceptsResponse(tracker, container)
                || container.serverRevision() != prediction.before().serverRevision()) {
            return;
        }
        final Set<Integer> confirmedSlots = confirmed.getOrDefault(container, Set.of());
        for (int slot = 0; slot < container.size(); slot++) {
            if (!acceptsResponse(tracker, container, slot)) {
                continue;
            }
            final BedrockItem before = prediction.before().getItem(slot);
            final BedrockItem after = prediction.after().getItem(slot);
            // A slot is reverted only if unconfirmed, predicted to change, and still holding
            // exactly the predicted item; a slot changed by anything else since is left alone.
            // Example: before held stone, predicted empty, live empty and unconfirmed, so a copy
            // of the stone is put back.
            if (confirmedSlots.contains(slot) || before.equals(after) || !container.getItem(slot).equals(after)) {
                continue;
            }
            container.setItem(slot, before.copy());
            changed.add(container);
        }
    }

    /**
     * Resolves the live container for a snapshot, falling back to a name lookup for registry containers.
     */
    static Container resolveSnapshotContainer(final InventoryTracker tracker, final Container snapshot) {
        // Looks up by id first; for registry containers that fail that lookup, the snapshot's full
        // container name at slot 0 is used instead.
        Container container = tracker.getContainerClientbound(snapshot.containerId(), null, null);
        if (container == null && snapshot.containerId() == ContainerID.CONTAINER_ID_REGISTRY.getValue()) {
            container = tracker.getContainerFromName(snapshot.getFullContainerName(0), 0);
        }
        return container;
    }

    /**
     * PREDICTED_SLOTS keeps predictions the response omitted, while REPORTED_SLOTS lets
     * restoreUnconfirmedPredictions revert them.
     */
    public enum ResponsePolicy {
        PREDICTED_SLOTS,
        REPORTED_SLOTS
    }

    /**
     * before is the pre-request snapshot and after is a copy of the owner taken in
     * capturePrediction.
     */
    private record ContainerPrediction(Container owner, Container before, Container after) {
    }

    private record Prediction(ContainerPrediction cursor, List<ContainerPrediction> containers, Container menu, long menuGeneration) {
    }
}
