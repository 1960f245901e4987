/*
 * Gives each block position a repeatable random displacement for a custom block. The displacement
 * comes from three axis ranges read out of an NBT component. fromComponent builds one Axis per
 * named compound, each holding a min, a max and a step count. at hashes the block position into
 * generator state and draws one unit sample per axis, and each Axis maps its sample into its own
 * range.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

public record CustomBlockOffset(Axis x, Axis y, Axis z) {

    public static final Axis ZERO = new Axis(0, 0, 0);
    public static final CustomBlockOffset NONE = new CustomBlockOffset(ZERO, ZERO, ZERO);

    public CustomBlockOffset {
        if (x == null || y == null || z == null) throw new IllegalArgumentException("Missing custom block offset axis");
    }

    public static CustomBlockOffset fromComponent(final CompoundTag component) {
        // A null component means no offset at all rather than an error.
        if (component == null) return NONE;
        return new CustomBlockOffset(
            axis(component, "x"),
            axis(component, "y"),
            axis(component, "z")
        );
    }

    private static Axis axis(final CompoundTag component, final String name) {
        final CompoundTag axis = component.getCompoundTag(name);
        if (axis == null) return ZERO;
        final CompoundTag range = axis.getCompoundTag("range");
        // Bounds are scaled by 0.0625, so a stored 8 becomes 0.5; a missing range or a non-numeric
        // bound leaves 0.
        final float min = range != null && range.get("min") instanceof final NumberTag value ? value.asFloat() * 0.0625F : 0;
        final float max = range != null && range.get("max") instanceof final NumberTag value ? value.asFloat() * 0.0625F : 0;
        long steps = axis.get("steps") instanceof final NumberTag value ? value.asLong() : 0;
        // Negative values that fit in an int are read as unsigned 32-bit, so -1 becomes
        // 4294967295; anything below the int range stays negative and the Axis constructor rejects
        // it.
        if (steps < 0 && steps >= Integer.MIN_VALUE) steps = Integer.toUnsignedLong((int) steps);
        return new Axis(min, max, steps);
    }

    public Offset at(final int x, final int y, final int z) {
        // The X and Z block coordinates seed a xorshift128+ generator that is sampled once per axis; Y is not used.
        final long raw = z * 116_129_781L ^ x * 3_129_871L;
        final long seed = (int) (raw * (raw * 42_317_861L + 11L) >>> 16) ^ 0x6a09e667f3bcc909L;
        long s0 = mix(seed);
        long s1 = mix(seed + 0x9e3779b97f4a7c15L);
        // A state of two zero words would keep producing zero, so fixed nonzero words replace it.
        if ((s0 | s1) == 0) {
            s0 = 0x9e3779b97f4a7c15L;
            s1 = 0x6a09e667f3bcc909L;
        }

        final float dx = this.x.sample(unit(s0, s1));
        long xor = s1 ^ s0;
        s0 = Long.rotateLeft(s0, 49) ^ xor ^ (xor << 21);
        s1 = Long.rotateLeft(xor, 28);

        final float dy = this.y.sample(unit(s0, s1));
        xor = s1 ^ s0;
        s0 = Long.rotateLeft(s0, 49) ^ xor ^ (xor << 21);
        s1 = Long.rotateLeft(xor, 28);

        return new Offset(dx, dy, this.z.sample(unit(s0, s1)));
    }

    private static long mix(long value) {
        // Two xor-shift-and-multiply rounds scramble the seed so that nearby seeds give unrelated
        // state words.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static float unit(final long s0, final long s1) {
        // Keeps the top 24 bits and scales by 2^-24, giving a float in [0, 1).
        return (Long.rotateLeft(s0 + s1, 17) + s0 >>> 40) * 0x1.0p-24F;
    }

    public record Axis(float min, float max, long steps) {
        public Axis {
            if (!Float.isFinite(min) || !Float.isFinite(max) || steps < 0 || steps > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("Invalid custom block offset range");
            }
        }

        private float sample(final float unit) {
            if (min >= max) return min;
            // One step gives the fixed midpoint; zero steps gives a continuous value across the
            // range.
            if (steps == 1) return (min + max) * 0.5F;
            if (steps == 0) return min + (max - min) * unit;
            // Snaps to evenly spaced points from min to max; with min 0, max 0.5, steps 3 and unit
            // 0.7, floor(2.1) is 2 and the result is 2 * 0.25 = 0.5.
            return min + (float) Math.floor(unit * steps) * ((max - min) / (steps - 1L));
        }
    }

    public record Offset(float x, float y, float z) {
    }

}
