/*
 * Holds the collision, selection, light and occlusion data for one custom block state on the Java
 * side, and reads and writes it as a versioned JSON document. encode sorts CustomBlockVisual
 * entries by Java state and maps each one through of. decode checks the version header and
 * pre-checks fields whose JSON type must be exact, then binds one instance per Java state. The
 * BoxesAt methods move the stored unit-space boxes to a block position plus that position's random
 * offset.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

public record CustomBlockProperties(String bedrockState, int javaState, List<CustomBlockVisual.Box> collisionBoxes,
                                    List<CustomBlockVisual.Box> selectionBoxes, boolean occluding,
                                    int lightEmission, int lightDampening, CustomBlockOffset randomOffset) {

    public static final String RESOURCE_PATH = "assets/viabedrock/custom_blocks.json";
    public static final int MAX_BYTES = 8_388_608;
    /**
     * Cap on the number of states, checked by both encode and decode.
     */
    private static final int MAX_STATES = 4096;
    /**
     * Cap on the number of boxes in each list, checked separately for collision and selection.
     */
    private static final int MAX_BOXES = 512;
    private static final Gson GSON = new Gson();

    public CustomBlockProperties {
        // The Java state must be non-negative and both light levels must lie in 0 to 15; a blank
        // Bedrock state name, or one over 4096 characters, is rejected.
        if (bedrockState == null || bedrockState.isBlank() || bedrockState.length() > 4096 || javaState < 0 || lightEmission < 0 || lightEmission > 15 || lightDampening < 0 || lightDampening > 15) {
            throw new IllegalArgumentException("Invalid custom block properties");
        }
        Objects.requireNonNull(randomOffset, "randomOffset");
        // Each box list is replaced by a validated, unmodifiable copy with flat boxes removed.
        collisionBoxes = validatedBoxes(collisionBoxes);
        selectionBoxes = validatedBoxes(selectionBoxes);
    }

    public static CustomBlockProperties of(final CustomBlockVisual visual) {
        return new CustomBlockProperties(
            visual.bedrockState(), visual.javaState(),
            visual.collisionBoxes(), visual.selectionBoxes(), visual.occluding(),
            visual.lightEmission(), visual.lightDampening(), visual.randomOffset()
        );
    }

    public List<CustomBlockVisual.Box> collisionBoxesAt(final int x, final int y, final int z) {
        // Collision boxes shift only by whole blocks because each offset is floored, so an X
        // offset of 0.3 adds nothing and -0.2 moves the boxes one full block toward negative X.
        return translated(this.collisionBoxes, x, y, z, true);
    }

    public List<CustomBlockVisual.Box> selectionBoxesAt(final int x, final int y, final int z) {
        // Selection boxes follow the fractional offset, so an X offset of 0.3 at x = 5 starts them
        // at 5.3.
        return translated(this.selectionBoxes, x, y, z, false);
    }

    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        // Uses the collision shapes, but with the same fractional offset that selection uses.
        return translated(this.collisionBoxes, x, y, z, false);
    }

    private List<CustomBlockVisual.Box> translated(final List<CustomBlockVisual.Box> boxes, final int x, final int y, final int z, final boolean block) {
        // The offset is sampled once, so every box in the list shares it.
        final CustomBlockOffset.Offset offset = this.randomOffset.at(x, y, z);
        final float offsetX = block ? x + (int) Math.floor(offset.x()) : x + offset.x();
        final float offsetY = block ? y + (int) Math.floor(offset.y()) : y + offset.y();
        final float offsetZ = block ? z + (int) Math.floor(offset.z()) : z + offset.z();
        final List<CustomBlockVisual.Box> result = new java.util.ArrayList<>(boxes.size());
        for (CustomBlockVisual.Box box : boxes) {
            final float minX = (float) box.minX() + offsetX;
            final float minY = (float) box.minY() + offsetY;
            final float minZ = (float) box.minZ() + offsetZ;
            final float maxX = (float) box.maxX() + offsetX;
            final float maxY = (float) box.maxY() + offsetY;
            final float maxZ = (float) box.maxZ() + offsetZ;
            // Boxes that come out empty after the float conversion and translation are dropped.
            if (minX < maxX && minY < maxY && minZ < maxZ) {
                result.add(new CustomBlockVisual.Box(minX, minY, minZ, maxX, maxY, maxZ));
            }
        }
        return List.copyOf(result);
    }

    public static JsonObject encode(final Collection<CustomBlockVisual> visuals) {
        if (visuals.size() > MAX_STATES) throw new IllegalArgumentException("Too many custom block states");
        final JsonObject result = new JsonObject();
        result.addProperty("format", 2);
        result.addProperty("bedrock_protocol", 2193);
        result.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        // Sorting by Java state makes the output independent of the collection's iteration order.
        result.add("states", GSON.toJsonTree(visuals.stream()
            .sorted(Comparator.comparingInt(CustomBlockVisual::javaState))
            .map(CustomBlockProperties::of)
            .toList()));
        return result;
    }

    public static Map<Integer, CustomBlockProperties> decode(final JsonElement metadata) {
        final JsonObject root = metadata.getAsJsonObject();
        // All three header numbers must match exactly; integer throws first if any of them is
        // missing or is not an integral number.
        if (integer(root.get("format")) != 2
            || integer(root.get("bedrock_protocol")) != 2193
            || integer(root.get("java_protocol")) != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported custom block metadata version");
        }
        final JsonArray states = root.getAsJsonArray("states");
        if (states.size() > MAX_STATES) throw new IllegalArgumentException("Too many custom block states");
        final Map<Integer, CustomBlockProperties> result = new LinkedHashMap<>();
        for (JsonElement element : states) {
            final JsonObject state = element.getAsJsonObject();
            // The results are discarded; these calls only make fractional, out-of-range or
            // non-numeric values fail before Gson binds the object.
            integer(state.get("javaState"));
            integer(state.get("lightEmission"));
            integer(state.get("lightDampening"));
            // occluding must be a JSON boolean literal, so a number or a string throws.
            if (!state.get("occluding").isJsonPrimitive() || !state.get("occluding").getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid custom block occlusion flag");
            }
            final JsonObject offset = state.getAsJsonObject("randomOffset");
            for (String axis : List.of("x", "y", "z")) {
                // steps must be an integral number within long range, so 2.5 throws here.
                offset.getAsJsonObject(axis).get("steps").getAsBigDecimal().longValueExact();
            }
            final CustomBlockProperties properties = GSON.fromJson(state, CustomBlockProperties.class);
            // A repeated javaState is an error instead of quietly replacing the earlier entry.
            if (result.putIfAbsent(properties.javaState, properties) != null) {
                throw new IllegalArgumentException("Duplicate custom block state");
            }
        }
        return Map.copyOf(result);
    }

    private static int integer(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected an integer in custom block metadata");
        }
        // intValueExact throws ArithmeticException for fractions and for values outside int, so
        // 2.5 and 3000000000 both fail.
        return value.getAsBigDecimal().intValueExact();
    }

    private static List<CustomBlockVisual.Box> validatedBoxes(final List<CustomBlockVisual.Box> boxes) {
        if (boxes == null || boxes.size() > MAX_BOXES) {
            throw new IllegalArgumentException("Too many custom block boxes");
        }
        final List<CustomBlockVisual.Box> result = new java.util.ArrayList<>();
        for (CustomBlockVisual.Box box : boxes) {
            // A null box, a non-finite coordinate or an inverted axis throws.
            if (box == null
                || !Double.isFinite(box.minX()) || !Double.isFinite(box.minY()) || !Double.isFinite(box.minZ())
                || !Double.isFinite(box.maxX()) || !Double.isFinite(box.maxY()) || !Double.isFinite(box.maxZ())
                || box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ()) {
                throw new IllegalArgumentException("Invalid custom block box");
            }
            // A box with zero thickness on any axis is valid but dropped, so a 1x0x1 box produces
            // nothing.
            if (box.minX() < box.maxX() && box.minY() < box.maxY() && box.minZ() < box.maxZ()) result.add(box);
        }
        return List.copyOf(result);
    }

}
