/*
 * Holds the player-only UI slots as one 54-slot container and maps slot ranges to the Bedrock
 * container names used in item stack requests. Any slot outside the listed ranges, such as 1..27
 * or 41..49, throws.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The player's UI container: slot 0 is the cursor, 28..31 the 2×2 crafting grid, 32..40 the 3×3
 * grid, 50 the created output and 51..53 the smithing table's input, material and template.
 */
public class HudContainer extends Container {

    public HudContainer(final UserConnection user) {
        // The size of 54 covers up to slot 53, the highest named slot.
        super(user, (byte) ContainerID.CONTAINER_ID_PLAYER_ONLY_UI.getValue(), ContainerType.HUD, null, null, 54);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        if (slot == 0) return new FullContainerName(ContainerEnumName.CursorContainer, null);
        // Both grids, 28..31 and 32..40, share the CraftingInputContainer name and differ only by
        // slot.
        if (slot >= 28 && slot <= 40) return new FullContainerName(ContainerEnumName.CraftingInputContainer, null);
        if (slot == 50) return new FullContainerName(ContainerEnumName.CreatedOutputContainer, null);
        if (slot == 51) return new FullContainerName(ContainerEnumName.SmithingTableInputContainer, null);
        if (slot == 52) return new FullContainerName(ContainerEnumName.SmithingTableMaterialContainer, null);
        if (slot == 53) return new FullContainerName(ContainerEnumName.SmithingTableTemplateContainer, null);
        throw new IllegalArgumentException("Invalid hud slot: " + slot);
    }

}
