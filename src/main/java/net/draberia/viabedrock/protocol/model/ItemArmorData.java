/*
 * Holds the armour slot, protection and toughness of an item. Values come either from a built-in
 * table of vanilla Java armour ids or from a Bedrock wearable component. total adds up the four
 * worn pieces, and NONE (slot -1) marks an item that is not armour.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.HashMap;
import java.util.Map;

public record ItemArmorData(int slot, int protection, float toughness) {

    /**
     * Slot -1 marks an item that is not armour, and total never counts it.
     */
    public static final ItemArmorData NONE = new ItemArmorData(-1, 0, 0.0f);
    private static final Map<String, ItemArmorData> VANILLA = createVanilla();

    public ItemArmorData {
        // Slot must be -1 to 3, protection must be non-negative, and toughness must be finite and
        // non-negative.
        if (slot < -1 || slot > 3 || protection < 0 || !Float.isFinite(toughness) || toughness < 0.0f) {
            throw new IllegalArgumentException("Invalid item armor properties");
        }
    }

    public static ItemArmorData vanilla(final String identifier) {
        // Null and unknown identifiers both give NONE.
        return identifier == null ? NONE : VANILLA.getOrDefault(identifier, NONE);
    }

    public static ItemArmorData fromNetworkComponents(final CompoundTag components) {
        if (components.get("minecraft:wearable") instanceof CompoundTag wearable && wearable.get("slot") instanceof StringTag slot) {
            final int armorSlot = switch (slot.getValue()) {
                case "slot.armor.head" -> 0;
                case "slot.armor.chest" -> 1;
                case "slot.armor.legs" -> 2;
                case "slot.armor.feet" -> 3;
                default -> -1;
            };
            if (armorSlot == -1) return NONE;
            // Negative protection is clamped to 0. Toughness is always 0 for network-defined
            // armour.
            final int protection = wearable.get("protection") instanceof NumberTag value ? Math.max(0, value.asInt()) : 0;
            return new ItemArmorData(armorSlot, protection, 0.0f);
        }
        return NONE;
    }

    public static Totals total(final ItemArmorData[] equipment) {
        // Index order is head, chest, legs, feet. An item counts only when its own slot matches
        // its index, so a helmet stored at index 1 adds nothing.
        if (equipment.length != 4) throw new IllegalArgumentException("Expected four player armor slots");
        double protection = 0.0;
        double toughness = 0.0;
        for (int slot = 0; slot < equipment.length; slot++) {
            final ItemArmorData item = equipment[slot];
            if (item.slot != slot) continue;
            protection += item.protection;
            toughness += item.toughness;
        }
        return new Totals(protection, toughness);
    }

    private static Map<String, ItemArmorData> createVanilla() {
        final Map<String, ItemArmorData> items = new HashMap<>();
        // Each array is ordered helmet, chestplate, leggings, boots. For example, iron gives
        // minecraft:iron_chestplate slot 1 with protection 6.
        addMaterial(items, "leather", new int[]{1, 3, 2, 1}, 0.0f);
        addMaterial(items, "chainmail", new int[]{2, 5, 4, 1}, 0.0f);
        addMaterial(items, "copper", new int[]{2, 4, 3, 1}, 0.0f);
        addMaterial(items, "iron", new int[]{2, 6, 5, 2}, 0.0f);
        addMaterial(items, "golden", new int[]{2, 5, 3, 1}, 0.0f);
        addMaterial(items, "diamond", new int[]{3, 8, 6, 3}, 2.0f);
        addMaterial(items, "netherite", new int[]{3, 8, 6, 3}, 3.0f);
        items.put("minecraft:turtle_helmet", new ItemArmorData(0, 2, 0.0f));
        // The result is an immutable copy, so the shared table cannot be changed after class
        // initialisation.
        return Map.copyOf(items);
    }

    private static void addMaterial(final Map<String, ItemArmorData> items, final String material, final int[] protection, final float toughness) {
        final String[] names = {"helmet", "chestplate", "leggings", "boots"};
        for (int slot = 0; slot < names.length; slot++) {
            items.put("minecraft:" + material + "_" + names[slot], new ItemArmorData(slot, protection[slot], toughness));
        }
    }

    public record Totals(double protection, double toughness) {
    }
}
