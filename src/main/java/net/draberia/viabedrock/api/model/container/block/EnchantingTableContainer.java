/*
 * Drives the Java enchanting menu from two locally tracked input slots, held in the inherited
 * items array with index equal to Java slot. setOptions stores the server's enchant options and
 * pushes them to the Java client as container properties. handleButtonClick reads those stored
 * options by button index, builds one item stack request, registers it with snapshots, shows the
 * predicted outcome and then sends it. Until setOptions has supplied options, every button is
 * refused.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.RegistryUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.EnchantData;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Java slots 0 (item) and 1 (lapis) are the Bedrock UI slots 14 and 15. The server's options
 * (PLAYER_ENCHANT_OPTIONS) become the Java menu's properties; a Java button picks one.
 */
public final class EnchantingTableContainer extends InputContainer {

    /**
     * Starts empty, so every button id fails the range check in handleButtonClick until setOptions
     * is called; the list index is the Java button id.
     */
    private List<EnchantData> options = List.of();

    public EnchantingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // Two local slots: index 0 holds the item to enchant, index 1 the lapis.
        super(user, containerId, ContainerType.ENCHANTMENT, title, position, 2, "enchanting_table");
    }

    @Override
    protected int[] inputSlots() {
        // A new array is returned on each call, so a caller cannot alter the slot list.
        return new int[]{14, 15};
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Only the two input slots have a Bedrock name, and neither carries a dynamic id; any
        // other slot throws.
        return new FullContainerName(switch (slot) {
            case 14 -> ContainerEnumName.EnchantingInputContainer;
            case 15 -> ContainerEnumName.EnchantingMaterialContainer;
            default -> throw new IllegalArgumentException("Invalid enchanting table slot: " + slot);
        }, null);
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // For example, Bedrock 15 gives Java 1, and Bedrock 16 gives -1.
        return bedrockSlot == 14 || bedrockSlot == 15 ? bedrockSlot - 14 : -1;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        // This is the inverse of javaSlot: Java 1 gives Bedrock 15, and Java 2 gives -1.
        return javaSlot == 0 || javaSlot == 1 ? javaSlot + 14 : -1;
    }

    @Override
    protected int itemIndex(final int bedrockSlot) {
        // Because the items index equals the Java slot, items[0] is the item and items[1] the
        // lapis, which handleButtonClick relies on.
        return this.javaSlot(bedrockSlot);
    }

    /**
     * The lapis slot takes only lapis; the item slot holds one item.
     */
    @Override
    protected boolean canPlaceItem(final int bedrockSlot, final BedrockItem item) {
        // An empty item is always allowed so the lapis slot can be cleared; the item slot takes
        // anything.
        return bedrockSlot != 15 || item.isEmpty() || this.isLapis(item);
    }

    @Override
    protected int slotCapacity(final int bedrockSlot, final BedrockItem item) {
        // The lapis slot keeps whatever capacity the base class gives.
        return bedrockSlot == 14 ? 1 : super.slotCapacity(bedrockSlot, item);
    }

    /**
     * From the player inventory lapis goes to the lapis slot (Java 1), anything else to the item
     * slot (Java 0).
     */
    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        // Shift-clicks from the table's own slots keep the base behaviour.
        if (source.container() != this.user.get(InventoryTracker.class).getInventoryContainer()) return super.quickMoveRanges(javaSlot, source);
        // The range [slot, slot + 1) targets exactly one Java slot.
        final int slot = this.isLapis(source.item()) ? 1 : 0;
        return List.of(new QuickMoveRange(this, slot, slot + 1, false));
    }

    private boolean isLapis(final BedrockItem item) {
        // Lapis is recognised by the Java identifier the item rewriter gives the item, not by
        // Bedrock id.
        return "minecraft:lapis_lazuli".equals(this.user.get(ItemRewriter.class).identifier(item));
    }

    /**
     * Java properties 0–2 are the level costs, 3 the seed of the shown names (Bedrock sends none:
     * 0 is chosen), 4–6 the first enchantment of each option by its Java registry id and 7–9 its
     * level; -1 where an option or its enchantment is missing or unknown.
     */
    public void setOptions(final List<EnchantData> options) {
        // The list is copied, so later changes to the caller's list do not shift button indices.
        // List.copyOf also rejects null elements.
        this.options = List.copyOf(options);
        // This registry turns a Java enchantment name into the index sent as property 4–6.
        final CompoundTag registry = BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:enchantment");
        // The name seed is sent once, ahead of the per-option properties.
        PacketFactory.sendJavaContainerProperties(this.user, this, (short) 3, (short) 0);
        for (int i = 0; i < 3; i++) {
            // When fewer than three options arrive, the rest are treated as absent: cost 0,
            // enchantment -1, level -1.
            final EnchantData option = i < this.options.size() ? this.options.get(i) : null;
            // Only the first enchantment of an option serves as the shown hint.
            final EnchantData.Enchantment hint = option == null || option.enchantments().isEmpty() ? null : option.enchantments().getFirst();
            final Enchant_Type type = hint == null ? null : Enchant_Type.getByValue(hint.typeId());
            final String javaName = type == null ? null : BedrockProtocol.MAPPINGS.getBedrockToJavaEnchantments().get(type);
            // A null at any step (an unknown Bedrock type id, no Java mapping, or a name missing
            // from the registry) ends as -1 below.
            final CompoundTag entry = javaName == null ? null : registry.getCompoundTag(javaName);
            PacketFactory.sendJavaContainerProperties(this.user, this, (short) i, (short) (option == null ? 0 : option.cost()));
            PacketFactory.sendJavaContainerProperties(this.user, this, (short) (4 + i), (short) (entry == null ? -1 : RegistryUtil.getRegistryIndex(registry, entry)));
            // The level comes from the hint even when its enchantment resolved to -1.
            PacketFactory.sendJavaContainerProperties(this.user, this, (short) (7 + i), (short) (hint == null ? -1 : hint.level()));
        }
    }

    /**
     * A Java button (0–2) enchants with that option: its recipe is crafted, the item and button + 1
     * lapis are consumed and the enchanted item goes from the created output back to the input
     * slot. The item is shown with the option's enchantments until the server answers.
     */
    @Override
    public boolean handleButtonClick(final int buttonId) {
        // Button 2 with only two options is refused. Both inputs need a net id because the consume
        // actions name them by it.
        if (this.isClosing() || buttonId < 0 || buttonId >= this.options.size() || this.items[0].netId() == null || this.items[1].netId() == null) return false;
        final EnchantData option = this.options.get(buttonId);
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        // The request id also serves as the stack id of the created output in the place action
        // below.
        final int requestId = requests.nextRequestId();
        // Actions run in this order: craft the option's recipe once, consume the item, consume
        // button + 1 lapis, then place the created output (slot 50) into slot 14, which is named
        // with net id 0 as an empty slot.
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, List.of(
            new ItemStackRequestAction.CraftRecipeAction(option.netId(), 1),
            new ItemStackRequestAction.ConsumeAction(1, this.requestSlotInfo(14, this.items[0].netId())),
            new ItemStackRequestAction.ConsumeAction(buttonId + 1, this.requestSlotInfo(15, this.items[1].netId())),
            new ItemStackRequestAction.PlaceAction(1, new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId), this.requestSlotInfo(14, 0))
        ), List.of(), TextProcessingEventOrigin.unknown);
        // The stored copies of the hud and this table are taken before the local changes below.
        // The revision is 0 because a button click carries none.
        requests.addRequest(new InventoryRequestStorage(request, 0, inventory.getHudContainer().copy(), List.of(this.copy())));
        // The item is copied, so items[0] keeps the original until setItem replaces it.
        final BedrockItem enchanted = this.items[0].copy();
        final CompoundTag tag = enchanted.tag() == null ? new CompoundTag() : enchanted.tag();
        final ListTag<CompoundTag> enchantments = new ListTag<>(CompoundTag.class);
        for (final EnchantData.Enchantment enchantment : option.enchantments()) {
            final CompoundTag entry = new CompoundTag();
            entry.putShort("id", (short) enchantment.typeId());
            entry.putShort("lvl", (short) enchantment.level());
            enchantments.add(entry);
        }
        // Any existing "ench" list is replaced by the option's full list, not only the hinted
        // enchantment.
        tag.put("ench", enchantments);
        enchanted.setTag(tag);
        this.setItem(14, enchanted);
        // The lapis drops by button + 1; for example, 5 lapis with button 1 leaves 3.
        this.setItem(15, this.itemAfterRemovingAmount(this.items[1], buttonId + 1));
        // The request is sent only after it has been registered and the local state updated.
        PacketFactory.sendBedrockInventoryRequest(this.user, request);
        return true;
    }

}
