/*
 * Converts Bedrock firework NBT into ViaVersion firework components and maps Bedrock dye ids to
 * RGB values through one shared sixteen-entry table. fireworks reads the flight byte and turns
 * each compound in the Explosions list into an explosion through explosion. The helpers read
 * unsigned bytes and colour arrays, and they return zero or an empty array when the NBT or a key
 * is absent.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.item.data.FireworkExplosion;
import com.viaversion.viaversion.api.minecraft.item.data.Fireworks;

import java.util.ArrayList;
import java.util.List;

public final class FireworkData {

    /**
     * Indexed by Bedrock dye id. Index 5 is the fallback used for out-of-range colour bytes and
     * for explosions that have no colours.
     */
    private static final int[] COLORS = {0x1D1D21, 0xB02E26, 0x5E7C16, 0x835432, 0x3C44AA, 0x8932B8, 0x169C9C, 0x9D9D97, 0x474F52, 0xF38BAA, 0x80C71F, 0xFED83D, 0x3AB3DA, 0xC74EBD, 0xF9801D, 0xF0F0F0};

    /**
     * The RGB colour of a dye by its Bedrock id (black 0 to white 15).
     */
    public static int dyeColor(final int bedrockId) {
        // The table has sixteen entries, so callers must pass an id from 0 to 15.
        return COLORS[bedrockId];
    }

    public static Fireworks fireworks(final CompoundTag nbt) {
        final List<FireworkExplosion> explosions = new ArrayList<>();
        // A null or missing list gives a firework with no explosions and flight 0. List entries
        // that are not compounds are skipped.
        if (nbt != null && nbt.get("Explosions") instanceof ListTag<?> bedrockExplosions) {
            for (Tag bedrockExplosion : bedrockExplosions) {
                if (bedrockExplosion instanceof CompoundTag bedrockExplosionTag) {
                    explosions.add(explosion(bedrockExplosionTag));
                }
            }
        }
        return new Fireworks(unsignedByte(nbt, "Flight"), explosions.toArray(FireworkExplosion[]::new));
    }

    public static FireworkExplosion explosion(final CompoundTag nbt) {
        // Values above 4 fall back to shape 0. A stored byte -1 reads as 255, so it also becomes
        // 0.
        final int shape = unsignedByte(nbt, "FireworkType");
        int[] colors = colors(nbt, "FireworkColor");
        // An explosion needs at least one colour, so an empty or missing array becomes the single
        // index-5 colour. Fade colours may stay empty.
        if (colors.length == 0) {
            colors = new int[]{COLORS[5]};
        }
        return new FireworkExplosion(shape <= 4 ? shape : 0, colors, colors(nbt, "FireworkFade"), unsignedByte(nbt, "FireworkTrail") != 0, unsignedByte(nbt, "FireworkFlicker") != 0);
    }

    private static int unsignedByte(final CompoundTag nbt, final String name) {
        // A missing key or a non-byte tag gives 0. Otherwise the byte is read unsigned, so -1
        // becomes 255.
        return nbt != null && nbt.get(name) instanceof ByteTag tag ? Byte.toUnsignedInt(tag.asByte()) : 0;
    }

    private static int[] colors(final CompoundTag nbt, final String name) {
        if (nbt != null && nbt.get(name) instanceof ByteArrayTag tag) {
            final byte[] values = tag.getValue();
            final int[] result = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                final int color = Byte.toUnsignedInt(values[i]);
                // Bytes 16 and above, such as 20 or -1 (read as 255), map to index 5 instead of
                // failing.
                result[i] = COLORS[color < COLORS.length ? color : 5];
            }
            return result;
        }
        return new int[0];
    }

    private FireworkData() {
    }

}
