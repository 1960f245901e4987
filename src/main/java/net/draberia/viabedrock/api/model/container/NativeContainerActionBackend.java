/*
 * Connects the actions of a native container UI message to the one container that is open. create
 * checks that the message describes the currently open container. Before each query or placement,
 * the backend rechecks that the same container and generation are still open and that the
 * inventory is server authoritative. It then delegates to a NativeContainerActionSession, whose
 * allowed slots are worked out again on each request.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Set;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;

public final class NativeContainerActionBackend implements NativeContainerUiState.Actions {

    private final UserConnection user;
    private final NativeContainerAutoPlacement.Binding binding;
    private final int menuId;
    private final NativeContainerActionSession actions;

    private NativeContainerActionBackend(
        final UserConnection user,
        final NativeContainerAutoPlacement.Binding binding,
        final NativeContainerMessage message
    ) {
        this.user = user;
        this.binding = binding;
        this.menuId = message.menuId();
        // The UI program is parsed once here and reused each time the allowed slots are resolved.
        final ContainerUi program = ContainerUi.fromProgram(
            JsonParser.parseString(message.program()).getAsJsonObject()
        );
        this.actions = new NativeContainerActionSession(
            binding,
            this.menuId,
            () -> allowedSlots(user, binding, this.menuId, message.kind(), message.conditionTitle(), program)
        );
    }

    public static NativeContainerActionBackend create(
        final UserConnection user,
        final NativeContainerMessage message
    ) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final Container menu = tracker.getCurrentContainer();
        final GameSessionStorage storage = user.get(GameSessionStorage.class);
        // Any mismatch returns null instead of throwing. The generation check also keeps Binding's
        // constructor from rejecting a zero generation.
        if (!storage.isInventoryServerAuthoritative()
            || menu == null
            || tracker.currentContainerGeneration() <= 0L
            || !NativeContainerAutoPlacement.supported(menu)
            || Byte.toUnsignedInt(menu.javaContainerId()) != message.menuId()
            || !NativeStorageContainers.matches(menu, message.kind())
            || menu.size() != message.kind().containerSlots()) {
            return null;
        }
        return new NativeContainerActionBackend(
            user,
            new NativeContainerAutoPlacement.Binding(
                menu,
                tracker.currentContainerGeneration(),
                message.sequence()
            ),
            message
        );
    }

    @Override
    public boolean current() {
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        // The binding's own sequence is passed, so only the menu identity and the generation can
        // make this false.
        return this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && this.binding.current(
                tracker.getCurrentContainer(),
                tracker.currentContainerGeneration(),
                this.binding.presentationSequence()
            );
    }

    @Override
    public boolean hasActions() {
        return this.current() && this.actions.hasActions();
    }

    @Override
    public boolean autoPlaceOne(final int revision, final int sourceSlot) {
        return this.current() && this.actions.autoPlaceOne(
            this.user,
            this.menuId,
            this.binding.presentationSequence(),
            revision,
            sourceSlot
        );
    }

    private static Set<Integer> allowedSlots(
        final UserConnection user,
        final NativeContainerAutoPlacement.Binding binding,
        final int menuId,
        final ContainerUi.Kind kind,
        final String title,
        final ContainerUi program
    ) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        // A stale binding yields no slots, which makes hasActions false and makes the session
        // refuse every placement.
        if (!binding.current(
            tracker.getCurrentContainer(),
            tracker.currentContainerGeneration(),
            binding.presentationSequence()
        )) {
            return Set.of();
        }
        return NativeContainerActionSlots.resolve(user, binding.menu(), menuId, kind, title, program);
    }
}
