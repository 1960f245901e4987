package net.draberia.viabedrock.api.model.container;

import java.util.List;
import java.util.function.Function;

public final class CookingRecipeAvailability {

    private CookingRecipeAvailability() {
    }

    /** Bit 0 holds the filter state (inverted when an alternative has sources), bit 1 marks that no alternative is available. */
    public static <D> int evaluate(final boolean validOutput, final boolean filtering, final List<D> alternatives, final Function<D, CookingRecipeSources.Result<?>> collect) {
        // Example: with filtering on, an alternative that has sources gives 0; if none has sources
        // the result is 3.
        int flags = filtering ? 1 : 0;
        if (validOutput) {
            for (final D alternative : alternatives) {
                final CookingRecipeSources.Result<?> sources = collect.apply(alternative);
                if (!sources.sources().isEmpty() && sources.amount() != 0) {
                    // An early return never sets bit 1.
                    return flags ^ 1;
                }
            }
        }
        // Reached when the output is invalid, since alternatives are then not checked, or when
        // every alternative has no sources or zero amount.
        return flags | 2;
    }
}
