/*
 * Bundles one item stack request: its id, its ordered actions, strings to filter and the text
 * event origin.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;

public record ItemStackRequestInfo(int requestId, List<ItemStackRequestAction> actions, List<String> toFilter, TextProcessingEventOrigin origin) {
}
