/*
 * Names a container and its slots as a byte array; record equality compares that array by
 * reference.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;

public record LegacySetItemSlotData(ContainerEnumName container, byte[] slots) {
}
