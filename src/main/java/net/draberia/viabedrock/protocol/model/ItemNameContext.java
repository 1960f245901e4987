/*
 * Bundles the block name lookup, the translation function and the base game version supplier. All
 * three are required to be non-null when the record is created.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public record ItemNameContext(BiFunction<String, Short, String> blockNames, Function<String, String> translate, Supplier<BaseGameVersion> baseGameVersion) {

    public ItemNameContext {
        Objects.requireNonNull(blockNames);
        Objects.requireNonNull(translate);
        Objects.requireNonNull(baseGameVersion);
    }

}
