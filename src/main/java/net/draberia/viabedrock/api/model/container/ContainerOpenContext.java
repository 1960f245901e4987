/*
 * Holds the native type byte, block position and actor unique id of an opened container; position
 * must be non-null.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.Objects;

public record ContainerOpenContext(byte nativeType, BlockPosition position, long actorUniqueId) {

    public ContainerOpenContext {
        Objects.requireNonNull(position, "position");
    }
}
