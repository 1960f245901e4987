/*
 * Decides whether two Bedrock items count as the same stack. Null or empty items never match.
 * Identifiers must be equal, and data values must be equal unless either one is the 0x7FFF
 * wildcard. Block state, user data tags, blocking ticks and the can-place and can-break lists are
 * then compared.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeItemStacking;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeItemStackMatcher {

    public static boolean matches(final BedrockItem query, final BedrockItem candidate,
                                  final Function<Integer, ?> blocks,
                                  final Function<String[], Set<String>> restrictions) {
        // A data value of 0x7FFF acts as a wildcard
        if (query == null || candidate == null || query.isEmpty() || candidate.isEmpty()
                || query.identifier() != candidate.identifier()
                || query.data() != candidate.data() && query.data() != 0x7FFF && candidate.data() != 0x7FFF) {
            return false;
        }
        // Block state is checked only when the query has one, so a query without block state still
        // matches a candidate that has one. The resolved block objects are compared by reference,
        // and an unresolvable query block never matches.
        if (query.hasBlockState()) {
            final Object block = blocks.apply(query.blockRuntimeId());
            if (!candidate.hasBlockState() || block == null || block != blocks.apply(candidate.blockRuntimeId())) {
                return false;
            }
        }
        // The can-place and can-break arrays are compared as the sets that restrictions returns,
        // not element by element.
        return NativeItemStacking.userDataEqual(query.tag(), candidate.tag())
                && query.blockingTicks() == candidate.blockingTicks()
                && restrictions.apply(query.canPlace()).equals(restrictions.apply(candidate.canPlace()))
                && restrictions.apply(query.canBreak()).equals(restrictions.apply(candidate.canBreak()));
    }

    private NativeItemStackMatcher() {
    }
}
