/*
 * Builds lookups between network identifiers and Bedrock block states in one pass over a palette,
 * and leaves them read-only afterwards. Each state gets an identifier, which is recorded in a
 * forward map, an equality-keyed reverse map, an instance-keyed reverse map and an ordered
 * registration list.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;

/**
 * Stores a runtime block palette with lookups between network identifiers and block states.
 */
public final class RuntimeBlockPalette {

    /**
     * Has one entry per palette state, because colliding identifiers are moved apart before
     * insertion.
     */
    private final Int2ObjectMap<BedrockBlockState> states;
    private final Map<BlockState, Integer> identifiers;
    /**
     * Keyed by object identity, so lookups match only the exact palette instances, unlike the
     * equality-based identifiers map.
     */
    private final Map<BedrockBlockState, Integer> registeredIdentifiers;
    private final List<Registration> registrations;

    /**
     * @param palette Bedrock block palette
     * @param hashedIdentifiers Whether identifiers are taken from each state's network_id tag instead of the palette index
     */
    public RuntimeBlockPalette(final List<BedrockBlockState> palette, final boolean hashedIdentifiers) {
        this.states = new Int2ObjectOpenHashMap<>(palette.size());
        final Map<BlockState, Integer> identifiers = new HashMap<>();
        final Map<BedrockBlockState, Integer> registeredIdentifiers = new IdentityHashMap<>();
        final List<Registration> registrations = new ArrayList<>(palette.size());
        for (int index = 0; index < palette.size(); index++) {
            final BedrockBlockState state = palette.get(index);
            // Without hashing the palette index is used, so identifiers are already unique and the
            // loop below never runs.
            int identifier = hashedIdentifiers ? state.blockStateTag().getIntTag("network_id").asInt() : index;
            // Colliding hashed identifiers move to the next free identifier
            while (hashedIdentifiers && this.states.containsKey(identifier)) {
                // For example, two states that both carry network_id 5 get 5 and 6, or 5 and 7 if
                // 6 is already taken.
                identifier++;
            }
            this.states.put(identifier, state);
            // If two equal states appear, the later identifier replaces the earlier one here,
            // while the identity map keeps both.
            identifiers.put(state, identifier);
            registeredIdentifiers.put(state, identifier);
            registrations.add(new Registration(identifier, state));
        }
        this.identifiers = Map.copyOf(identifiers);
        this.registeredIdentifiers = Collections.unmodifiableMap(registeredIdentifiers);
        // Kept in palette order, not identifier order.
        this.registrations = List.copyOf(registrations);
    }

    public BedrockBlockState state(final int identifier) {
        return this.states.get(identifier);
    }

    public int identifier(final BlockState state) {
        // Null or unknown states give -1.
        return state != null ? this.identifiers.getOrDefault(state, -1) : -1;
    }

    public int registeredIdentifier(final BedrockBlockState state) {
        // Gives -1 unless this exact instance came from the palette.
        return this.registeredIdentifiers.getOrDefault(state, -1);
    }

    public List<Registration> registrations() {
        return this.registrations;
    }

    public record Registration(int identifier, BedrockBlockState state) {
    }

}
