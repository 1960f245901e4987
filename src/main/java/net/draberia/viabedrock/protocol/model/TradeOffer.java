/*
 * Builds immutable trade offers from an NBT compound holding a Recipes list and evaluates them
 * against offered items. read decodes each recipe's items through the supplied decoder, wraps the
 * costs as Ingredient values and rejects malformed entries with IllegalArgumentException. crafts
 * checks an offer's availability and matching and counts how many trades the offered stacks pay
 * for, while used returns a copy with the use count raised.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public record TradeOffer(
        int networkId,
        int tier,
        Ingredient first,
        Ingredient second,
        BedrockItem result,
        int uses,
        int maxUses,
        int experience
) {

    public static List<TradeOffer> read(final CompoundTag data, final Function<CompoundTag, BedrockItem> decoder) {
        final ListTag<CompoundTag> recipes = data.getListTag("Recipes", CompoundTag.class);
        // A missing list or one with more than 1024 entries rejects the whole input, so no partial
        // result is returned.
        if (recipes == null || recipes.size() > 1024) {
            throw new IllegalArgumentException("Invalid trade recipe list");
        }
        final List<TradeOffer> offers = new ArrayList<>(recipes.size());
        for (final CompoundTag recipe : recipes) {
            // buyA is required and buyB is optional; a missing buyB leaves second null, which
            // crafts treats as requiring an empty second slot.
            final Ingredient first = ingredient(recipe.getCompoundTag("buyA"), recipe.getInt("buyCountA"), decoder);
            final Ingredient second = ingredient(recipe.getCompoundTag("buyB"), recipe.getInt("buyCountB"), decoder);
            final CompoundTag resultTag = recipe.getCompoundTag("sell");
            if (first == null || resultTag == null) {
                throw new IllegalArgumentException("Trade has no cost or result");
            }
            final BedrockItem result = decoder.apply(resultTag);
            final int networkId = recipe.getInt("netId");
            if (result.isEmpty() || networkId == 0) {
                throw new IllegalArgumentException("Trade has an invalid result or recipe ID");
            }
            // The result's data comes straight from its Damage tag with no wildcard handling, and
            // the counters below are clamped so that negative values read as 0.
            result.setData(resultTag.getShort("Damage"));
            offers.add(new TradeOffer(
                    networkId,
                    Math.max(0, recipe.getInt("tier")),
                    first,
                    second,
                    result,
                    Math.max(0, recipe.getInt("uses")),
                    Math.max(0, recipe.getInt("maxUses")),
                    Math.max(0, recipe.getInt("traderExp"))
            ));
        }
        return List.copyOf(offers);
    }

    private static Ingredient ingredient(
            final CompoundTag tag,
            final int baseCount,
            final Function<CompoundTag, BedrockItem> decoder
    ) {
        if (tag == null) return null;
        final BedrockItem item = decoder.apply(tag);
        if (item.isEmpty()) {
            throw new IllegalArgumentException("Trade has an invalid ingredient");
        }
        final short damage = tag.getShort("Damage");
        // A damage of 32767 accepts any damage value
        final boolean wildcard = damage == Short.MAX_VALUE;
        // A wildcard ingredient stores data 0, and a base count of zero or less falls back to the
        // decoded item's amount.
        item.setData(wildcard ? 0 : damage);
        return new Ingredient(item, wildcard, baseCount > 0 ? baseCount : item.amount());
    }

    public boolean available(final int traderTier) {
        return this.tier <= traderTier && this.uses < this.maxUses;
    }

    public TradeOffer used(final int count) {
        // Sums in long so a large count cannot overflow, then caps the total at maxUses; uses 3,
        // maxUses 5 and count 4 give min(5, 7) = 5.
        return new TradeOffer(this.networkId, this.tier, this.first, this.second, this.result, (int) Math.min(this.maxUses, (long) this.uses + count), this.maxUses, this.experience);
    }

    public int crafts(final BedrockItem firstItem, final BedrockItem secondItem, final int traderTier) {
        if (!this.available(traderTier)
                || !this.first.matches(firstItem)
                || (this.second == null ? !secondItem.isEmpty() : !this.second.matches(secondItem))) {
            return 0;
        }
        // Each amount is divided by the ingredient item's amount, and the smallest of these and
        // the remaining uses wins: offering 7 against a cost of 2 gives 3, and with uses 3 of
        // maxUses 5 the result is min(2, 3) = 2.
        final int firstCrafts = firstItem.amount() / this.first.item().amount();
        final int secondCrafts = this.second == null ? Integer.MAX_VALUE : secondItem.amount() / this.second.item().amount();
        return Math.min(this.maxUses - this.uses, Math.min(firstCrafts, secondCrafts));
    }

    public record Ingredient(BedrockItem item, boolean wildcardDamage, int baseCount) {

        /**
         * A candidate must be non-empty, share the identifier and, unless the wildcard is set,
         * share the data. A block state on the ingredient must be present and equal on the
         * candidate, while a block state only on the candidate is ignored.
         */
        public boolean matches(final BedrockItem candidate) {
            return !candidate.isEmpty()
                    && candidate.identifier() == this.item.identifier()
                    && (this.wildcardDamage || candidate.data() == this.item.data())
                    && (!this.item.hasBlockState() || candidate.hasBlockState() && candidate.blockRuntimeId() == this.item.blockRuntimeId())
                    && includes(candidate.tag(), this.item.tag());
        }

        /**
         * Recursive subset test: every key in required must exist in actual. Nested compounds are
         * compared the same way, so actual may carry extra keys at any depth, and any other tag,
         * including a list, must be equal as a whole.
         */
        private static boolean includes(final CompoundTag actual, final CompoundTag required) {
            if (required == null || required.isEmpty()) return true;
            if (actual == null) return false;
            for (final Map.Entry<String, Tag> entry : required.entrySet()) {
                final Tag value = actual.get(entry.getKey());
                if (entry.getValue() instanceof final CompoundTag nested) {
                    if (!(value instanceof final CompoundTag compound) || !includes(compound, nested)) {
                        return false;
                    }
                } else if (!entry.getValue().equals(value)) {
                    return false;
                }
            }
            return true;
        }
    }

}
