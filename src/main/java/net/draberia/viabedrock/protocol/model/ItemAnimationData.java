/*
 * Collects item animation data from Bedrock network item components: use duration, item tags,
 * swing duration in ticks and kinetic weapon timings. fromNetworkComponents parses the components,
 * and renderTag writes the present fields into a compound under renamed keys. Absent optional
 * values stay null and are left out of the rendered tag.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.LinkedHashSet;
import java.util.List;

public record ItemAnimationData(Integer useDurationTicks, List<String> tags, Integer swingDurationTicks, KineticWeapon kineticWeapon) {

    /**
     * Shared instance with no durations, no tags and no kinetic weapon.
     */
    public static final ItemAnimationData EMPTY = new ItemAnimationData(null, List.of(), null, null);

    public ItemAnimationData {
        // Duplicate tags are removed, and the first occurrence keeps its position.
        tags = List.copyOf(new LinkedHashSet<>(tags));
    }

    public static ItemAnimationData fromNetworkComponents(final CompoundTag components) {
        final ListTag<StringTag> itemTags = components.getListTag("item_tags", StringTag.class);
        final List<String> tags = itemTags == null ? List.of() : itemTags.getValue().stream().map(StringTag::getValue).toList();
        Integer swingDuration = null;
        if (components.get("minecraft:swing_duration") instanceof CompoundTag data && data.get("value") instanceof NumberTag value) {
            // Seconds are converted to ticks and truncated. For example, 0.5 becomes 10.0 and then
            // 10. NaN, negative or too-large results leave the swing duration null.
            float ticks = value.asFloat() * 20.0f;
            if (Float.isFinite(ticks) && ticks >= 0.0f && ticks < Integer.MAX_VALUE) {
                swingDuration = (int) ticks;
            }
        }
        KineticWeapon kineticWeapon = null;
        // The weapon data sits in a nested compound under the same key as its wrapper.
        if (components.get("minecraft:kinetic_weapon") instanceof CompoundTag wrapper && wrapper.get("minecraft:kinetic_weapon") instanceof CompoundTag value) {
            // delay accepts 0 to 0xFFFF. A missing condition compound gives duration 0.
            kineticWeapon = new KineticWeapon(integer(value, "delay", 0, 0xFFFF), duration(value, "damage_conditions"), duration(value, "knockback_conditions"), duration(value, "dismount_conditions"));
        }
        return new ItemAnimationData(ItemUseDuration.fromNetworkComponents(components), tags, swingDuration, kineticWeapon);
    }

    private static int duration(final CompoundTag weapon, final String name) {
        // max_duration is limited to the signed short range. Values outside it, or missing, give
        // 0.
        return weapon.get(name) instanceof CompoundTag data ? integer(data, "max_duration", Short.MIN_VALUE, Short.MAX_VALUE) : 0;
    }

    private static int integer(final CompoundTag data, final String name, final int min, final int max) {
        final Tag value = data.get(name);
        // In the 0 to 0xFFFF range a short tag is read unsigned, so -1 becomes 65535. For other
        // ranges the short's signed value is returned unchecked. An int tag outside the range, or
        // any other tag type, gives 0.
        if (value instanceof ShortTag shortValue) return min == 0 && max == 0xFFFF ? shortValue.asInt() & 0xFFFF : shortValue.asInt();
        if (value instanceof IntTag intValue && intValue.asInt() >= min && intValue.asInt() <= max) return intValue.asInt();
        return 0;
    }

    public CompoundTag renderTag() {
        final CompoundTag tag = new CompoundTag();
        // An empty tag list is left out rather than written as an empty list.
        if (!this.tags.isEmpty()) tag.put("tags", new ListTag(this.tags.stream().map(StringTag::new).toList()));
        if (this.swingDurationTicks != null) tag.putInt("swing_duration_ticks", this.swingDurationTicks);
        if (this.kineticWeapon != null) {
            final CompoundTag kineticWeapon = new CompoundTag();
            kineticWeapon.putInt("delay", this.kineticWeapon.delay());
            kineticWeapon.putInt("damage_duration", this.kineticWeapon.damageDuration());
            kineticWeapon.putInt("knockback_duration", this.kineticWeapon.knockbackDuration());
            kineticWeapon.putInt("dismount_duration", this.kineticWeapon.dismountDuration());
            tag.put("kinetic_weapon", kineticWeapon);
        }
        return tag;
    }

    public record KineticWeapon(int delay, int damageDuration, int knockbackDuration, int dismountDuration) {
    }
}
