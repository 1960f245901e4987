package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Five-slot brewing stand. Bedrock slots: ingredient (0), bottles (1 to 3), fuel (4); the Java
 * menu puts the bottles first (0 to 2), then the ingredient (3) and the fuel (4).
 */
public class BrewingStandContainer extends Container {

    /**
     * The reagents of the vanilla potion mixes (the server's mixes are not kept): what the
     * ingredient slot takes.
     */
    private static final Set<String> INGREDIENTS = Set.of("minecraft:nether_wart", "minecraft:redstone", "minecraft:glowstone_dust", "minecraft:gunpowder",
        "minecraft:dragon_breath", "minecraft:fermented_spider_eye", "minecraft:sugar", "minecraft:rabbit_foot", "minecraft:glistering_melon_slice",
        "minecraft:spider_eye", "minecraft:pufferfish", "minecraft:magma_cream", "minecraft:golden_carrot", "minecraft:blaze_powder", "minecraft:ghast_tear",
        "minecraft:turtle_helmet", "minecraft:phantom_membrane", "minecraft:breeze_rod", "minecraft:slime", "minecraft:stone", "minecraft:web");
    private static final Set<String> BOTTLES = Set.of("minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion", "minecraft:glass_bottle");

    public BrewingStandContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition pos) {
        super(user, containerId, ContainerType.BREWING_STAND, title, pos, 5, "brewing_stand");
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        return switch (javaSlot) {
            case 0, 1, 2 -> javaSlot + 1;
            case 3 -> 0;
            case 4 -> 4;
            default -> -1;
        };
    }

    /**
     * The ingredient slot takes reagents, the bottle slots one potion or bottle each, the fuel
     * slot blaze powder.
     */
    @Override
    protected boolean canPlaceItem(final int bedrockSlot, final BedrockItem item) {
        final String identifier = this.user.get(ItemRewriter.class).identifier(item);
        return item.isEmpty() || switch (bedrockSlot) {
            case 0 -> INGREDIENTS.contains(identifier);
            case 4 -> "minecraft:blaze_powder".equals(identifier);
            default -> BOTTLES.contains(identifier);
        };
    }

    @Override
    protected int slotCapacity(final int bedrockSlot, final BedrockItem item) {
        return bedrockSlot >= 1 && bedrockSlot <= 3 ? 1 : super.slotCapacity(bedrockSlot, item);
    }

    /**
     * From the player inventory an item goes to the fuel slot (Java 4), then the ingredient slot
     * (3), then the bottles (0 to 2), as far as they take it; one that none takes moves between
     * the hotbar and the main rows.
     */
    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        if (source.container() != inventory) return super.quickMoveRanges(javaSlot, source);
        final List<QuickMoveRange> ranges = new ArrayList<>();
        if (this.canPlaceItem(4, source.item())) ranges.add(new QuickMoveRange(this, 4, 5, false));
        if (this.canPlaceItem(0, source.item())) ranges.add(new QuickMoveRange(this, 3, 4, false));
        if (this.canPlaceItem(1, source.item())) ranges.add(new QuickMoveRange(this, 0, 3, false));
        return ranges.isEmpty() ? List.of(inventory.otherSection(source)) : ranges;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return switch (slot) {
            case 0 -> new FullContainerName(ContainerEnumName.BrewingStandInputContainer, null);
            case 1, 2, 3 -> new FullContainerName(ContainerEnumName.BrewingStandResultContainer, null);
            case 4 -> new FullContainerName(ContainerEnumName.BrewingStandFuelContainer, null);
            default -> throw new IllegalArgumentException("Invalid slot for Brewing Stand Container: " + slot);
        };
    }

    @Override
    public short translateContainerData(final int containerData) {
        return switch (containerData) {
            case 0 -> 0; // Brew time
            case 1 -> 1; // Fuel amount
            default -> -1; // Fuel total (2): no Java property
        };
    }

    /**
     * The counters the native brewing menu binds: brew time, fuel amount and fuel total (Bedrock
     * data 0, 1 and 2), 0 until the server sends one.
     */
    public List<Integer> nativeData() {
        return List.of(this.getData().getOrDefault(0, 0), this.getData().getOrDefault(1, 0), this.getData().getOrDefault(2, 0));
    }

}
