/*
 * Tracks at most one native container menu per connection. A successful prepare raises the
 * sequence by one and records the menu id, kind, data and optional action backend. Later actions
 * and refusals only count when both menu id and sequence match that record. updateData sends data
 * only when it differs from what was last sent. clearActions forgets the menu but keeps the
 * sequence, so an old message can never match a newer menu.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public final class NativeContainerUiState implements StorableObject {
    /**
     * Last sequence handed out, starting at 0, so the first message carries 1; it only ever grows.
     */
    private long sequence;
    private Actions actions;
    /**
     * -1 means no menu is tracked.
     */
    private int menuId = -1;
    private boolean active;
    private ContainerUi.Kind kind;
    private List<Integer> data = List.of();

    public NativeContainerMessage prepare(int containerId, ContainerUi.Kind kind, ContainerUi.Title title, ContainerUi ui, List<Integer> data) {
        return this.prepare(containerId, kind, title, ui, null, data);
    }

    public NativeContainerMessage prepareActions(int containerId, ContainerUi.Kind kind, ContainerUi.Title title, ContainerUi ui, Function<NativeContainerMessage, Actions> actionsFactory) {
        if (actionsFactory == null) throw new IllegalArgumentException("Native container action backend is required");
        // Action-backed menus start from the kind's initial data; a null kind gives an empty list,
        // and prepare then returns null anyway.
        return this.prepare(containerId, kind, title, ui, actionsFactory, kind == null ? List.of() : kind.initialData());
    }

    private NativeContainerMessage prepare(int containerId, ContainerUi.Kind kind, ContainerUi.Title title, ContainerUi ui, Function<NativeContainerMessage, Actions> actionsFactory, List<Integer> data) {
        // Clearing first means any early return below leaves no menu tracked, even if one was
        // tracked before.
        this.clearActions();
        // At Long.MAX_VALUE the next sequence would overflow, so no more messages are built.
        if (kind == null || ui == null || this.sequence == Long.MAX_VALUE) return null;
        final JsonObject template = ui.exportProgram(kind, title, actionsFactory != null);
        if (template == null) return null;
        if (actionsFactory != null) template.addProperty("awaiting_contents", true);
        try {
            final NativeContainerMessage message = new NativeContainerMessage(containerId, this.sequence + 1L, kind, title.raw(), template.toString(), data);
            final Actions actions = actionsFactory == null ? null : actionsFactory.apply(message);
            // A missing or already stale backend aborts before any field changes, so the sequence
            // number is not used up.
            if (actionsFactory != null && (actions == null || !actions.current())) return null;
            this.actions = actions;
            this.menuId = containerId;
            // For example, with sequence 4 the message carries 5 and 5 becomes the stored
            // sequence.
            this.sequence = message.sequence();
            this.kind = kind;
            this.data = message.data();
            return message;
        } catch (IllegalArgumentException ignored) {
            // Unsupported messages fall back to the vanilla container.
            return null;
        }
    }

    public boolean handleAction(NativeContainerAction action) {
        // Actions for another menu or an older sequence are ignored without touching state.
        if (this.actions == null || this.menuId != action.menuId() || this.sequence != action.sequence()) return false;
        if (!this.actions.current()) {
            this.active = false;
            return false;
        }
        try {
            return switch (action.mode()) {
                case ACTIVATE -> {
                    // Setting active to false before asking the backend means an exception from
                    // hasActions leaves the menu inactive.
                    this.active = false;
                    this.active = this.actions.hasActions();
                    yield this.active;
                }
                case DEACTIVATE -> {
                    this.active = false;
                    yield true;
                }
                // Auto-placement is only allowed after a successful ACTIVATE.
                case AUTO_PLACE_ONE -> this.active && this.actions.autoPlaceOne(action.revision(), action.sourceSlot());
            };
        } catch (IllegalArgumentException ignored) {
            // A backend that rejects the request with IllegalArgumentException counts as an
            // unhandled action.
            return false;
        }
    }

    /**
     * The client refusing the menu it was sent drops the native state, so the vanilla screen takes
     * the clicks and no data updates follow. Any other status changes nothing.
     */
    public void handleStatus(NativeContainerStatus status) {
        if (!status.accepted() && this.menuId == status.menuId() && this.sequence == status.sequence()) this.clearActions();
    }

    public boolean blocksVanillaClicks() {
        // Vanilla clicks are blocked only while an activated backend is still current.
        return this.active && this.actions != null && this.actions.current();
    }

    public NativeContainerData updateData(int menuId, ContainerUi.Kind kind, List<Integer> data) {
        // Returns null for another menu, another or null kind, a kind with no initial data, or
        // data equal to what was last sent.
        if (this.menuId != menuId || this.kind != kind || kind == null || kind.initialData().isEmpty() || this.data.equals(data)) return null;
        // Updates carry the current sequence rather than a new one, so they belong to the message
        // already sent.
        final NativeContainerData action = new NativeContainerData(menuId, this.sequence, kind, data);
        this.data = action.data();
        return action;
    }

    public void clearActions() {
        this.actions = null;
        this.menuId = -1;
        this.active = false;
        this.kind = null;
        this.data = List.of();
    }

    public interface Actions {
        boolean current();
        boolean hasActions();
        boolean autoPlaceOne(int revision, int sourceSlot);
    }
}
