/*
 * Lists the slot results reported for one named container within an item stack response.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.model.FullContainerName;

public record ItemStackResponseContainerInfo(FullContainerName containerName, List<ItemStackResponseSlotInfo> slots) {
}
