package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

/**
 * The view distance the Java client last reported (CLIENT_INFORMATION), in chunks.
 */
public record ClientViewDistance(int chunks) implements StorableObject {
}
