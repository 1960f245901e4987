/*
 * Reads an item's cooldown category and length in seconds from Bedrock components and turns it
 * into a Java use_cooldown component. The category is hex-encoded into a group id so that any
 * category text gives a usable key.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.minecraft.item.data.UseCooldown;
import com.viaversion.viaversion.util.Key;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public record ItemCooldown(String category, float seconds) {

    public ItemCooldown {
        // Storing the category namespaced keeps it in the same form that javaGroup encodes.
        category = Key.namespaced(category);
        if (!Float.isFinite(seconds) || seconds < 0.0f) {
            throw new IllegalArgumentException("Invalid item cooldown duration: " + seconds);
        }
    }

    public static ItemCooldown fromNetworkComponents(final CompoundTag components) {
        // An explicit cooldown component wins over the food fallback. Its duration is already in
        // seconds.
        if (components.get("minecraft:cooldown") instanceof CompoundTag data && data.get("category") instanceof StringTag category && data.get("duration") instanceof NumberTag duration) {
            return new ItemCooldown(category.getValue(), duration.asFloat());
        }
        if (components.get("minecraft:food") instanceof CompoundTag food && food.get("cooldown_type") instanceof StringTag category && food.get("cooldown_time") instanceof NumberTag ticks && ticks.asInt() > 0) {
            // Food cooldowns are in ticks and must be positive. For example, 30 ticks gives 1.5
            // seconds.
            return new ItemCooldown(category.getValue(), ticks.asInt() / 20.0f);
        }
        return null;
    }

    public static String javaGroup(final String category) {
        // The UTF-8 bytes of the namespaced category are written as lowercase hex. For example,
        // the bytes of x:y become 783a79.
        return "viabedrock:cooldown/" + HexFormat.of().formatHex(Key.namespaced(category).getBytes(StandardCharsets.UTF_8));
    }

    public UseCooldown javaComponent() {
        return new UseCooldown(this.seconds, javaGroup(this.category));
    }
}
