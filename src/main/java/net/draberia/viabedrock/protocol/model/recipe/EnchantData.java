/*
 * Holds a cost, a net id and an enchantment list of type ids and levels; List.copyOf makes that
 * list unmodifiable and rejects a null list or null entries.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

public record EnchantData(int cost, List<EnchantData.Enchantment> enchantments, int netId) {
    public EnchantData {
        enchantments = List.copyOf(enchantments);
    }

    public record Enchantment(int typeId, int level) {
    }
}
