/*
 * Describes one custom block state's textures, model, render method, boxes, light and offset; the
 * constructor replaces every list and map with an unmodifiable copy.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record CustomBlockVisual(String bedrockState, int javaState, String terrainTexture, String modelJson,
                                String renderMethod, List<Box> collisionBoxes, List<Box> selectionBoxes,
                                boolean occluding, int lightEmission, int lightDampening,
                                Map<String, String> textures, Map<String, String> textureRenderMethods,
                                CustomBlockOffset randomOffset) {

    public CustomBlockVisual {
        Objects.requireNonNull(randomOffset, "randomOffset");
        // List.copyOf and Map.copyOf throw NullPointerException for a null collection or a null
        // element, key or value.
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
        textures = Map.copyOf(textures);
        textureRenderMethods = Map.copyOf(textureRenderMethods);
    }

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }

}
