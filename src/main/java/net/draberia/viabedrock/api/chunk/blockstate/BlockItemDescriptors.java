/*
 * Builds item descriptors, each a legacy ID plus packed auxiliary metadata, for palette states
 * whose tag holds an integer block_id, and accepts extra descriptors for other palette states. The
 * constructor groups those states by identifier in palette order, and appendBuiltin checks each
 * group's property values against canonical value orders from a bundled JSON resource. It then
 * packs each state's value indices into a bit field. resolve checks the custom entries first and
 * then the builtin ones.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;

public final class BlockItemDescriptors {

    /**
     * Loaded once at class initialization; a missing resource or a wrong format or protocol makes
     * class initialization fail.
     */
    private static final Map<String, List<String>> PROPERTY_VALUES = loadPropertyValues();
    private final Map<BlockState, BlockItemDescriptor> builtin;
    private final Map<BlockState, BlockItemDescriptor> custom;

    public BlockItemDescriptors(final List<BedrockBlockState> palette, final Map<BlockState, BlockItemDescriptor> custom) {
        final Map<String, List<BedrockBlockState>> groups = new LinkedHashMap<>();
        // Identity-based, so custom keys must be the same palette instances, not equal copies.
        final Set<BlockState> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        registered.addAll(palette);
        for (final BedrockBlockState state : palette) {
            // Only states whose block_id is an IntTag count as builtin, and LinkedHashMap keeps
            // the groups in first-seen palette order.
            if (state.blockStateTag().get("block_id") instanceof IntTag) {
                groups.computeIfAbsent(state.namespacedIdentifier(), ignored -> new ArrayList<>()).add(state);
            }
        }
        final Map<BlockState, BlockItemDescriptor> builtin = new HashMap<>();
        for (final List<BedrockBlockState> states : groups.values()) appendBuiltin(states, builtin);
        // Identity map, so resolve finds a custom descriptor only through the registered instance
        // itself, while builtin lookups use equals.
        final Map<BlockState, BlockItemDescriptor> ownedCustom = new IdentityHashMap<>();
        for (final var entry : custom.entrySet()) {
            // A custom key must be a palette instance, and its identifier must not belong to a
            // builtin group.
            if (!registered.contains(entry.getKey()) || groups.containsKey(entry.getKey().namespacedIdentifier())) {
                throw new IllegalArgumentException("Custom descriptor must refer to a registered custom state");
            }
            ownedCustom.put(entry.getKey(), entry.getValue());
        }
        this.builtin = Map.copyOf(builtin);
        this.custom = Collections.unmodifiableMap(ownedCustom);
    }

    /**
     * A null state gives null, a custom entry wins over a builtin one, and a state found in
     * neither map gives null.
     */
    public BlockItemDescriptor resolve(final BlockState state) {
        if (state == null) return null;
        final BlockItemDescriptor custom = this.custom.get(state);
        return custom != null ? custom : builtin.get(state);
    }

    private static void appendBuiltin(final List<BedrockBlockState> states, final Map<BlockState, BlockItemDescriptor> result) {
        final BedrockBlockState first = states.getFirst();
        final int legacyId = first.blockStateTag().getIntTag("block_id").asInt();
        final List<Domain> domains = new ArrayList<>();
        for (final String property : first.properties().keySet()) {
            final Set<String> observed = new LinkedHashSet<>();
            // firstChange becomes the index of the first state holding a second distinct value,
            // and stays at states.size() if the property never changes.
            int firstChange = states.size();
            for (int index = 0; index < states.size(); index++) {
                final String value = states.get(index).properties().get(property);
                if (observed.add(value) && observed.size() == 2) firstChange = index;
            }
            final List<String> values = PROPERTY_VALUES.get(property);
            // The observed values, in first-seen order, must be a prefix of the canonical order:
            // with canonical [false, true], observed [false] passes and observed [true, false]
            // throws.
            if (values == null || observed.size() > values.size() || !List.copyOf(observed).equals(values.subList(0, observed.size()))) {
                throw new IllegalStateException("Unexpected canonical block property domain: " + property);
            }
            domains.add(new Domain(property, values.subList(0, observed.size()), firstChange));
        }
        // Properties that change earliest get the lowest bits, because the palette steps through
        // them fastest.
        domains.sort(Comparator.comparingInt(Domain::firstChange));
        final Map<String, Integer> shifts = new HashMap<>();
        int bits = 0;
        for (final Domain domain : domains) {
            shifts.put(domain.name, bits);
            // Each property takes ceil(log2(count)) bits: with 3 values, 32 -
            // numberOfLeadingZeros(2) = 2 bits, and with 1 value it takes 0 bits.
            bits += 32 - Integer.numberOfLeadingZeros(domain.values.size() - 1);
        }
        // The packed value is cast to a short below, so more than 16 bits are rejected.
        if (bits > Short.SIZE) throw new IllegalStateException("Canonical block metadata exceeds an unsigned short");
        int previous = -1;
        for (final BedrockBlockState state : states) {
            if (state.blockStateTag().getIntTag("block_id").asInt() != legacyId || !state.properties().keySet().equals(first.properties().keySet())) {
                throw new IllegalStateException("Inconsistent canonical block palette");
            }
            int auxiliary = 0;
            // With direction at shift 0 (4 values) and open at shift 2 (2 values), direction index
            // 3 and open index 1 give 3 | 1 << 2 = 7.
            for (final Domain domain : domains) auxiliary |= domain.values.indexOf(state.properties().get(domain.name)) << shifts.get(domain.name);
            // Values must rise strictly through the group, so palette order must equal packed
            // order and no two states may share an auxiliary value.
            if (auxiliary <= previous) throw new IllegalStateException("Canonical block palette is outside auxiliary order");
            result.put(state, new BlockItemDescriptor(legacyId, (short) auxiliary));
            previous = auxiliary;
        }
    }

    private static Map<String, List<String>> loadPropertyValues() {
        try (final InputStream stream = BlockItemDescriptors.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_property_values.json")) {
            if (stream == null) throw new IllegalStateException("Missing native block property values");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only format 1 with protocol 2193 is accepted.
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native block property values do not match the target protocol");
            }
            final Map<String, List<String>> values = new HashMap<>();
            for (final var entry : data.getAsJsonObject("properties").entrySet()) {
                final List<String> domain = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(value -> domain.add(value.getAsString()));
                values.put(entry.getKey(), List.copyOf(domain));
            }
            return Map.copyOf(values);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block property values", e);
        }
    }

    private record Domain(String name, List<String> values, int firstChange) {
    }

}
