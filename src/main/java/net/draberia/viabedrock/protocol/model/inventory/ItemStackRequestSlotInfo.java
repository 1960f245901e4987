/*
 * Addresses one byte-indexed slot of a named container, together with a stack network id.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.model.FullContainerName;

public record ItemStackRequestSlotInfo(FullContainerName container, byte slot, int stackNetworkId) {
}
