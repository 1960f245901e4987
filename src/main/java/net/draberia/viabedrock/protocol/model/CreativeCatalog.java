/*
 * Indexes creative inventory entries so that a Java item can be traced back to the entry it came
 * from. The constructor stamps each entry's net id into the Java item's custom data and indexes
 * the entries by net id and by Java item id. creativeEntry tries three lookups in order: the
 * stamped id, an attached native Bedrock stack, and finally a match on item id and variant
 * components that refuses ambiguous results.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.draberia.viabedrock.api.model.NativeItemStackData;

public final class CreativeCatalog {

    private static final String ENTRY_KEY = "viabedrock:creative_entry";
    private static final CreativeCatalog EMPTY = new CreativeCatalog(List.of(), List.of());

    private final List<Group> groups;
    private final List<Entry> entries;
    private final Int2ObjectMap<Entry> byEntryId = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectMap<Entry> byJavaItemId = new Int2ObjectOpenHashMap<>();

    public CreativeCatalog(final List<Group> groups, final List<Entry> entries) {
        this.groups = List.copyOf(groups);
        final List<Entry> marked = new ArrayList<>(entries.size());
        for (final Entry entry : entries) {
            final Item javaItem = entry.javaItem().copy();
            final CompoundTag data = (CompoundTag) javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
            // Existing custom data is kept, and the stamp is added under ENTRY_KEY.
            final CompoundTag markedData = data != null ? data.copy() : new CompoundTag();
            // An entry with net id 0 carries a stamp of 0, which creativeEntry reads as unstamped,
            // so it goes on to the other lookups.
            markedData.putInt(ENTRY_KEY, entry.netId());
            javaItem.dataContainer().set(StructuredDataKey.CUSTOM_DATA, markedData);
            final Entry markedEntry = new Entry(
                    entry.netId(), entry.groupIndex(),
                    entry.bedrockItem().copy(), javaItem,
                    entry.bedrockOnly(), entry.canonical()
            );
            marked.add(markedEntry);
            this.byEntryId.put(entry.netId(), markedEntry);
            final Entry previous = this.byJavaItemId.get(javaItem.identifier());
            // The first entry for a Java item id is kept unless a later canonical entry replaces
            // it. Example: A (non-canonical), B (canonical), C (canonical) for one id gives A,
            // then B, then C.
            if (previous == null || markedEntry.canonical()) this.byJavaItemId.put(javaItem.identifier(), markedEntry);
        }
        this.entries = List.copyOf(marked);
    }

    public static CreativeCatalog empty() {
        return EMPTY;
    }

    public List<Group> groups() {
        return this.groups;
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public boolean containsJavaItem(final int identifier) {
        return this.byJavaItemId.containsKey(identifier);
    }

    public Entry creativeEntry(final Item javaItem) {
        final CompoundTag data = (CompoundTag) javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
        // A missing or non-int stamp counts as 0, meaning unstamped.
        final int entryId = data != null && data.get(ENTRY_KEY) instanceof final IntTag id ? id.asInt() : 0;
        if (entryId != 0) {
            final Entry entry = this.byEntryId.get(entryId);
            // A stamp only counts if the Java item id also matches; otherwise the result is null,
            // with no fallback.
            return entry != null && entry.javaItem().identifier() == javaItem.identifier() ? entry : null;
        }
        // If native stack data is attached, only an entry with the same Java id and equal native
        // data matches. The first such entry is returned, and a miss returns null.
        final NativeItemStackData nativeStack = data == null ? null : NativeItemStackData.fromTag(data.getCompoundTag("viabedrock:item_stack"));
        if (nativeStack != null) {
            for (final Entry entry : this.entries) {
                final BedrockItem item = entry.bedrockItem();
                if (entry.javaItem().identifier() == javaItem.identifier() && nativeStack.equals(NativeItemStackData.fromItem(item))) return entry;
            }
            return null;
        }
        // Fallback: among entries with the same Java id and variants, a canonical entry beats a
        // non-canonical one. Two matches of equal canonical status with different Bedrock stacks
        // make the result ambiguous (null), unless a canonical match later replaces a
        // non-canonical one, which clears the flag.
        Entry match = null;
        boolean ambiguous = false;
        for (final Entry entry : this.entries) {
            if (entry.javaItem().identifier() != javaItem.identifier() || !sameVariants(javaItem, entry.javaItem())) continue;
            if (match == null || entry.canonical() && !match.canonical()) {
                match = entry;
                ambiguous = false;
            } else if (entry.canonical() == match.canonical() && !NativeItemStackData.fromItem(entry.bedrockItem()).equals(NativeItemStackData.fromItem(match.bedrockItem()))) {
                ambiguous = true;
            }
        }
        return ambiguous ? null : match;
    }

    private static boolean sameVariants(final Item left, final Item right) {
        // Only potion contents, block state and instrument are compared; other components do not
        // affect the match.
        return samePotion((PotionContents) left.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2), (PotionContents) right.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2))
                && Objects.equals(left.dataContainer().get(StructuredDataKey.BLOCK_STATE), right.dataContainer().get(StructuredDataKey.BLOCK_STATE))
                && Objects.equals(left.dataContainer().get(StructuredDataKey.INSTRUMENT26_1), right.dataContainer().get(StructuredDataKey.INSTRUMENT26_1));
    }

    private static boolean samePotion(final PotionContents left, final PotionContents right) {
        // Two nulls are equal through left == right. Otherwise both must be present and all four
        // fields equal, with custom effects compared element by element.
        return left == right || left != null && right != null
                && Objects.equals(left.potion(), right.potion()) && Objects.equals(left.customColor(), right.customColor())
                && Objects.equals(left.customName(), right.customName()) && Arrays.equals(left.customEffects(), right.customEffects());
    }

    public record Group(int category, String name, Item icon) {
    }

    public record Entry(int netId, int groupIndex, BedrockItem bedrockItem, Item javaItem, boolean bedrockOnly, boolean canonical) {
    }

}
