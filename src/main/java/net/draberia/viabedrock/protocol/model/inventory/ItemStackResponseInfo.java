/*
 * Pairs a request id with its result code and the slot details of the response for each container.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;

public record ItemStackResponseInfo(ItemStackNetResult result, int requestId, List<ItemStackResponseContainerInfo> containers) {
}
