package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * The Java crafting menu: slot 0 is the result, 1–9 the 3×3 grid, which is the UI container's
 * crafting input slots 32–40 (kept in the hud container, as the 2×2 grid is), then the player's
 * main rows and hotbar. The result is crafted, and the grid handed back, as the 2×2 grid's are.
 */
public final class CraftingTableContainer extends Container {

    public static final int GRID_SLOT = 32;

    public CraftingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        super(user, containerId, ContainerType.WORKBENCH, title, position, 0);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // The table holds no slots of its own.
        throw new IllegalArgumentException("Invalid crafting table slot: " + slot);
    }

    @Override
    public int javaSize() {
        return 10;
    }

    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] source) {
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        final BedrockItem[] result = BedrockItem.emptyArray(this.javaSize());
        final InventoryContainer.Crafting crafting = tracker.getInventoryContainer().findCrafting(GRID_SLOT, 3);
        result[0] = crafting == null ? BedrockItem.empty() : crafting.output();
        for (int i = 0; i < 9; i++) {
            result[1 + i] = tracker.getHudContainer().getItem(GRID_SLOT + i);
        }
        return result;
    }

    @Override
    protected SlotRef slotRef(final short javaSlot) {
        if (javaSlot >= 1 && javaSlot <= 9) return new SlotRef(this.user.get(InventoryTracker.class).getHudContainer(), GRID_SLOT + javaSlot - 1);
        return javaSlot == 0 ? null : super.slotRef(javaSlot);
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        // The grid goes to the inventory, main rows to the hotbar, the hotbar to the main rows.
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        if (source.container() != inventory) return List.of(new QuickMoveRange(inventory, 9, 45, false));
        return List.of(inventory.otherSection(source));
    }

    @Override
    public boolean handleClick(final int revision, final short javaSlot, final byte button, final ContainerInput action) {
        if (javaSlot != 0) return super.handleClick(revision, javaSlot, button, action);
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        return inventory.takeCraftingOutput(revision, button, action, GRID_SLOT, inventory.findCrafting(GRID_SLOT, 3));
    }

}
