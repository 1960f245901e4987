/*
 * Holds the stack-level fields of a BedrockItem as an immutable record and converts them to and
 * from a versioned NBT compound. toTag writes each field under a fixed key, and when user data is
 * present also writes the element types of its empty lists via NativeItemListTypes.capture.
 * fromTag accepts only version 3 with every field of the expected tag type, then rebuilds the user
 * data with NativeItemListTypes.restore; any invalid input makes it return null instead of
 * throwing.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.Arrays;
import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public record NativeItemStackData(
    int itemId,
    short auxiliaryValue,
    int blockRuntimeId,
    boolean hasBlockState,
    long blockingTicks,
    List<String> canPlace,
    List<String> canBreak,
    CompoundTag userData
) {

    /**
     * fromTag accepts only this exact version; a tag written with any other value reads back as
     * null.
     */
    public static final int VERSION = 3;

    public NativeItemStackData {
        // Without a block state the runtime id must be 0; fromTag turns a violation into a null
        // result.
        if (!hasBlockState && blockRuntimeId != 0) throw new IllegalArgumentException("An absent block cannot have a runtime ID");
        // List.copyOf gives unmodifiable lists and throws NullPointerException on null lists or
        // null elements.
        canPlace = List.copyOf(canPlace);
        canBreak = List.copyOf(canBreak);
        // The stored user data is the result of copy(), not the caller's compound.
        userData = userData == null ? null : userData.copy();
    }

    @Override
    public CompoundTag userData() {
        // Each call returns a new copy() result, so callers do not share the record's stored
        // compound.
        return this.userData == null ? null : this.userData.copy();
    }

    public static NativeItemStackData fromItem(final BedrockItem item) {
        return new NativeItemStackData(
            item.identifier(),
            item.data(),
            item.blockRuntimeId(),
            item.hasBlockState(),
            item.blockingTicks(),
            Arrays.asList(item.canPlace()),
            Arrays.asList(item.canBreak()),
            item.tag()
        );
    }

    public CompoundTag toTag() {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putInt("item_id", this.itemId);
        tag.putShort("auxiliary_value", this.auxiliaryValue);
        tag.putInt("block_runtime_id", this.blockRuntimeId);
        tag.putByte("has_block_state", (byte) (this.hasBlockState ? 1 : 0));
        tag.putLong("blocking_ticks", this.blockingTicks);
        tag.put("can_place", strings(this.canPlace));
        tag.put("can_break", strings(this.canBreak));
        // Both user_data keys are written only when user data exists, and the list-type metadata
        // is left out when no empty typed lists were found.
        if (this.userData != null) {
            tag.put("user_data", this.userData.copy());
            final ListTag<CompoundTag> listTypes = NativeItemListTypes.capture(this.userData);
            if (!listTypes.isEmpty()) tag.put("user_data_list_types", listTypes);
        }
        return tag;
    }

    public static NativeItemStackData fromTag(final CompoundTag tag) {
        // Any missing or mistyped field gives null; has_block_state must be exactly 0 or 1, and
        // user_data is optional but must be a compound when present.
        if (!(tag != null && tag.get("version") instanceof IntTag version && version.asInt() == VERSION
            && tag.get("item_id") instanceof IntTag itemId
            && tag.get("auxiliary_value") instanceof ShortTag auxiliaryValue
            && tag.get("block_runtime_id") instanceof IntTag blockRuntimeId
            && tag.get("has_block_state") instanceof ByteTag hasBlockState
            && (hasBlockState.asByte() == 0 || hasBlockState.asByte() == 1)
            && tag.get("blocking_ticks") instanceof LongTag blockingTicks
            && (!tag.contains("user_data") || tag.get("user_data") instanceof CompoundTag))) return null;

        // A missing can_place or can_break reaches readStrings as null and so also gives a null
        // result.
        final List<String> canPlace = readStrings(tag.get("can_place"));
        final List<String> canBreak = readStrings(tag.get("can_break"));
        if (canPlace == null || canBreak == null) return null;

        // restore and the constructor signal bad metadata or a non-zero runtime id without a block
        // state by throwing; an out-of-range list index in a path can throw
        // IndexOutOfBoundsException; both become null.
        try {
            final CompoundTag userData = NativeItemListTypes.restore(tag.getCompoundTag("user_data"), tag.get("user_data_list_types"));
            return new NativeItemStackData(
                itemId.asInt(),
                auxiliaryValue.asShort(),
                blockRuntimeId.asInt(),
                hasBlockState.asByte() != 0,
                blockingTicks.asLong(),
                canPlace,
                canBreak,
                userData
            );
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    private static ListTag<StringTag> strings(final List<String> values) {
        final ListTag<StringTag> list = new ListTag<>(StringTag.class);
        for (final String value : values) {
            list.add(new StringTag(value));
        }
        return list;
    }

    private static List<String> readStrings(final Tag tag) {
        // An empty list of any element type is accepted; a non-empty one must hold StringTags so
        // the cast below cannot fail.
        if (!(tag instanceof ListTag<?> list && (list.isEmpty() || list.getElementType() == StringTag.class))) return null;
        return list.getValue().stream().map(StringTag.class::cast).map(StringTag::getValue).toList();
    }

}
