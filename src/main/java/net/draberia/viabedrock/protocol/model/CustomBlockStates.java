/*
 * Lists every property combination of a custom block definition, each paired with a packed
 * metadata value. Trait domains come first, followed by each named enum property. Each domain gets
 * its own bit field, packed upward from bit 0. The loop walks every metadata value within the
 * total width, decodes one index per field and keeps only the values where every index is in
 * range.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CustomBlockStates {

    private CustomBlockStates() {
    }

    public static List<CompoundTag> expand(final CompoundTag definition) {
        return expandWithMetadata(definition).stream().map(State::properties).toList();
    }

    public static List<State> expandWithMetadata(final CompoundTag definition) {
        final List<Map.Entry<String, List<Tag>>> domains = new ArrayList<>();
        final ListTag<CompoundTag> traits = definition.getListTag("traits", CompoundTag.class);
        if (traits != null) {
            final Map<String, List<Tag>> traitDomains = new LinkedHashMap<>();
            BlockTraitStates.appendAll(traits, traitDomains);
            traitDomains.forEach((traitName, traitValues) -> domains.add(Map.entry(traitName, List.copyOf(traitValues))));
        }
        final ListTag<CompoundTag> propertyDefinitions = definition.getListTag("properties", CompoundTag.class);
        if (propertyDefinitions != null) for (final CompoundTag property : propertyDefinitions) {
            // Properties without a string name or a list enum are skipped.
            if (!(property.get("name") instanceof final StringTag name) || !(property.get("enum") instanceof final ListTag<?> values)) continue;
            final List<Tag> domain = new ArrayList<>();
            values.forEach(domain::add);
            domains.add(Map.entry(name.getValue(), domain));
        }
        final List<Domain> compiled = new ArrayList<>(domains.size());
        int bits = 0;
        for (final Map.Entry<String, List<Tag>> domain : domains) {
            // An empty domain counts as one value, so it takes zero bits. Width is the bit length
            // of count - 1: count 3 gives 2 bits, and count 1 gives 0 bits.
            final int count = Math.max(1, domain.getValue().size());
            final int width = 32 - Integer.numberOfLeadingZeros(count - 1);
            final int shift = bits;
            bits += width;
            // Shift binds tighter than &, so this takes the top `width` bits of a 16-bit word and
            // shifts them down to bits [shift, bits). Example: a domain of width 2 at bits 2 gives
            // 0xC000 >>> 14 = 0x3. A next domain of width 1 at bits 3 gives 0x8000 >>> 13 = 0x4.
            final int mask = (0xFFFF << 16 - width & 0xFFFF) >>> 16 - bits;
            compiled.add(new Domain(domain.getKey(), domain.getValue(), count, shift, mask));
        }
        final List<State> states = new ArrayList<>();
        // Capped at 2^16 values, matching the short metadata.
        final int capacity = 1 << Math.min(bits, 16);
        for (int auxiliary = 0; auxiliary < capacity; auxiliary++) {
            final CompoundTag properties = new CompoundTag();
            boolean valid = true;
            for (final Domain domain : compiled) {
                final int index = (auxiliary & domain.mask()) >>> domain.shift();
                // Field values beyond a domain's count are dropped. Example: domains of 3 and 2
                // values use 3 bits, but values 3 and 7 are skipped, leaving 6 states.
                if (auxiliary != 0 && index >= domain.count()) {
                    valid = false;
                    break;
                } else if (!domain.values().isEmpty()) {
                    properties.put(domain.name(), domain.values().get(index).copy());
                }
            }
            if (valid) states.add(new State(properties, (short) auxiliary));
        }
        return List.copyOf(states);
    }

    private record Domain(String name, List<Tag> values, int count, int shift, int mask) {
    }

    public record State(CompoundTag properties, short metadata) {
    }

}
