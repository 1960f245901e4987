/*
 * Decides which container slots accept a native action by running the menu's UI program against a
 * snapshot of the open container, the player inventory and the cursor. An empty set results from
 * any of the following: no scene, missing templates, a referenced slot without custom hover text,
 * or a scope that is not a subset.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeContainerActionSlots {

    private NativeContainerActionSlots() {
    }

    public static Set<Integer> resolve(
        final UserConnection user,
        final Container menu,
        final int menuId,
        final ContainerUi.Kind kind,
        final String title,
        final ContainerUi program
    ) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final ArrayList<ContainerUi.Slot> slots = new ArrayList<>();
        for (int index = 0; index < menu.size(); index++) {
            slots.add(new ContainerUi.Slot(index, presentation(menu.getItem(index))));
        }
        final InventoryContainer inventory = tracker.getInventoryContainer();
        // The 36 player slots follow the container slots. With a 27-slot container, for example,
        // index 0 is Bedrock slot 9 at view slot 27, and index 27 is hotbar slot 0 at view slot
        // 54.
        for (int index = 0; index < 36; index++) {
            // Main inventory rows come first, followed by the hotbar
            final int bedrockSlot = index < 27 ? index + 9 : index - 27;
            slots.add(new ContainerUi.Slot(
                menu.size() + index,
                presentation(inventory.getItem(bedrockSlot))
            ));
        }
        final JsonObject scene = program.resolve(new ContainerUi.MenuView(
            menuId,
            kind,
            title,
            slots,
            presentation(tracker.getHudContainer().getItem(0)),
            kind.initialData()
        ));
        // A scene with missing templates counts as unusable, so no slot gets actions.
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            return Set.of();
        }
        final ContainerUi.ActionScope scope = ContainerUi.actionScope(scene, menu.size());
        // Each slot that the scope references must carry custom hover text; otherwise all actions
        // are withheld.
        for (final int slot : scope.referencedSlots()) {
            final var item = menu.getItem(slot);
            if (NativeItemHoverText.custom(item.isEmpty(), item.tag()) == null) {
                return Set.of();
            }
        }
        return scope.subset() ? scope.slots() : Set.of();
    }

    /**
     * Builds the values the UI program sees for each slot: the stack count (0 when empty) and,
     * only when custom hover text exists, that hover text.
     */
    private static Map<String, JsonElement> presentation(final BedrockItem item) {
        final Map<String, JsonElement> values = new HashMap<>();
        values.put("#inventory_stack_count", new JsonPrimitive(item.isEmpty() ? 0 : item.amount()));
        final String hover = NativeItemHoverText.custom(item.isEmpty(), item.tag());
        if (hover != null) values.put("#hover_text", new JsonPrimitive(hover));
        return values;
    }
}
