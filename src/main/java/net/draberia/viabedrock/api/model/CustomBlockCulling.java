/*
 * Defines the shared JSON format for custom-block face culling: direction and condition enums,
 * authored rules, per-face rectangle slices and per-state definitions. encode gathers the culling
 * member of each visual's model JSON into a versioned document keyed by state id. decode checks
 * that header and turns each entry back into a Definition, bounding counts and sizes along the
 * way. covers decides whether one face's rectangles are completely hidden by another set.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/**
 * Shared format for custom component visibility.
 */
public final class CustomBlockCulling {

    public static final String KEY = "viabedrock_culling";

    public static final String RESOURCE_PATH = "assets/viabedrock/block_culling.json";

    private static final Gson GSON = new Gson();

    /**
     * Axis is 0 for x, 1 for y and 2 for z, and each opposite pair sits at adjacent even and odd
     * ordinals, which opposite() relies on.
     */
    public enum Direction {
        DOWN(1, false),
        UP(1, true),
        NORTH(2, false),
        SOUTH(2, true),
        WEST(0, false),
        EAST(0, true);

        private final int axis;
        private final boolean positive;

        Direction(final int axis, final boolean positive) {
            this.axis = axis;
            this.positive = positive;
        }

        public int axis() {
            return this.axis;
        }

        public boolean positive() {
            return this.positive;
        }

        public Direction opposite() {
            // Flipping the lowest ordinal bit swaps DOWN/UP, NORTH/SOUTH and WEST/EAST, so
            // reordering the constants would break this.
            return Direction.values()[ordinal() ^ 1];
        }
    }

    public enum Condition {
        DEFAULT,
        SAME_BLOCK,
        SAME_BLOCK_PERMUTATION,
        SAME_CULLING_LAYER;

        /**
         * A missing condition means DEFAULT, and any text other than the three listed values
         * throws.
         */
        public static Condition fromAuthored(final String condition) {
            if (condition == null) {
                return DEFAULT;
            }
            return switch (condition) {
                case "same_block" -> SAME_BLOCK;
                case "same_block_permutation" -> SAME_BLOCK_PERMUTATION;
                case "same_culling_layer" -> SAME_CULLING_LAYER;
                default -> throw new IllegalArgumentException("Unsupported authored culling condition: " + condition);
            };
        }
    }

    public record Rule(Direction direction, Condition condition, boolean cullAgainstFullAndOpaque) {

        public Rule {
            if (direction == null || condition == null) {
                throw new IllegalArgumentException("Missing culling rule direction or condition");
            }
        }

    }

    public record Rectangle(double minU, double minV, double maxU, double maxV) {

        public Rectangle {
            // Both pairs of edges must be finite and strictly increasing, so zero-area or inverted
            // rectangles are rejected.
            if (!Double.isFinite(minU) || !Double.isFinite(minV) || !Double.isFinite(maxU) || !Double.isFinite(maxV)
                    || minU >= maxU || minV >= maxV) {
                throw new IllegalArgumentException("Invalid culling face rectangle");
            }
        }

    }

    public record Definition(String identifier, String permutation, String layer, Map<Direction, List<Rectangle>> slices, Set<Direction> directions) {

        public Definition {
            // Each string is capped at 4096 chars, and at most six faces may carry slices.
            if (identifier == null || permutation == null || layer == null || slices == null || directions == null
                    || identifier.length() > 4096 || permutation.length() > 4096 || layer.length() > 4096 || slices.size() > 6) {
                throw new IllegalArgumentException("Invalid custom culling definition");
            }
            final Map<Direction, List<Rectangle>> copy = new LinkedHashMap<>();
            slices.forEach((direction, rectangles) -> {
                // A face may hold up to 16,384 rectangles, and each list is copied so later
                // changes to the caller's lists never reach the definition.
                if (direction == null || rectangles.size() > 16_384) {
                    throw new IllegalArgumentException("Invalid culling face slice");
                }
                copy.put(direction, List.copyOf(rectangles));
            });
            // Faces in Direction order, so equal definitions are written alike.
            slices = Collections.unmodifiableSortedMap(new TreeMap<>(copy));
            // directions is likewise copied into a sorted, read-only set in Direction order.
            directions = Collections.unmodifiableSortedSet(new TreeSet<>(directions));
        }

        public List<Rectangle> slice(final Direction direction) {
            // A face without a slice yields an empty list rather than null.
            return this.slices.getOrDefault(direction, List.of());
        }

    }

    private CustomBlockCulling() {
    }

    public static JsonElement json(final Object value) {
        return GSON.toJsonTree(value);
    }

    public static List<Rule> rules(final JsonElement json) {
        // The argument must be a JSON array of at most 512 entries, and Gson maps each entry onto
        // a Rule.
        if (json.getAsJsonArray().size() > 512) {
            throw new IllegalArgumentException("Too many face culling rules");
        }
        final List<Rule> rules = new ArrayList<>();
        for (final JsonElement value : json.getAsJsonArray()) {
            rules.add(GSON.fromJson(value, Rule.class));
        }
        return List.copyOf(rules);
    }

    public static JsonObject encode(final Map<Integer, CustomBlockVisual> visuals) {
        final JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("bedrock_protocol", 2193);
        root.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        final JsonObject states = new JsonObject();
        // States are added in ascending id order so the output is stable; a visual whose model
        // JSON has no culling member is left out.
        visuals.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            // Each modelJson must parse to a JSON object.
            final JsonObject model = JsonParser.parseString(entry.getValue().modelJson()).getAsJsonObject();
            if (model.has(KEY)) {
                states.add(String.valueOf(entry.getKey()), model.get(KEY));
            }
        });
        root.add("states", states);
        return root;
    }

    public static Map<Integer, Definition> decode(final JsonElement json) {
        final JsonObject root = json.getAsJsonObject();
        // The header must match exactly what encode writes; intValueExact throws for fractional or
        // out-of-range numbers such as 1.5.
        if (root.get("format").getAsBigDecimal().intValueExact() != 1
                || root.get("bedrock_protocol").getAsBigDecimal().intValueExact() != 2193
                || root.get("java_protocol").getAsBigDecimal().intValueExact() != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported block culling metadata version");
        }
        final JsonObject states = root.getAsJsonObject("states");
        // Caps the number of states at 4096.
        if (states.size() > 4096) throw new IllegalArgumentException("Too many custom culling states");
        final Map<Integer, Definition> definitions = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : states.entrySet()) {
            final int state = Integer.parseInt(entry.getKey());
            // Keys must parse as non-negative ints; different keys naming the same number, such as
            // "1" and "01", collide in putIfAbsent and are rejected.
            if (state < 0 || definitions.putIfAbsent(state, GSON.fromJson(entry.getValue(), Definition.class)) != null) {
                throw new IllegalArgumentException("Invalid custom culling state");
            }
        }
        // The returned map is unmodifiable, and its iteration order is not defined.
        return Map.copyOf(definitions);
    }

    /**
     * Checks whether the covering rectangles completely cover every target rectangle,
     * column by column along U and by merged V intervals within each column.
     */
    public static boolean covers(final List<Rectangle> target, final List<Rectangle> covering) {
        // An empty target or an empty covering list counts as not covered.
        if (target.isEmpty() || covering.isEmpty()) return false;
        for (final Rectangle rectangle : target) {
            // Column edges are the target's U bounds plus every cover edge strictly inside them,
            // so within one column any cover either spans the full width or misses the interior.
            final TreeSet<Double> boundaries = new TreeSet<>(List.of(rectangle.minU(), rectangle.maxU()));
            for (final Rectangle cover : covering) {
                if (cover.minU() > rectangle.minU() && cover.minU() < rectangle.maxU()) boundaries.add(cover.minU());
                if (cover.maxU() > rectangle.minU() && cover.maxU() < rectangle.maxU()) boundaries.add(cover.maxU());
            }
            final List<Double> columns = new ArrayList<>(boundaries);
            for (int column = 1; column < columns.size(); column++) {
                final double min = columns.get(column - 1);
                final double max = columns.get(column);
                // Only covers spanning the whole column count here, sorted by minV for the sweep.
                final List<Rectangle> intervals = covering.stream()
                        .filter(cover -> cover.minU() <= min && cover.maxU() >= max)
                        .sorted(Comparator.comparingDouble(Rectangle::minV))
                        .toList();
                double reached = rectangle.minV();
                for (final Rectangle interval : intervals) {
                    // Since covers are sorted by minV, one that starts above reached leaves a gap
                    // no later cover can close. For example, target 0..1 by 0..1 with covers
                    // 0..0.5 by 0..1 and 0.5..1 by 0..0.6 gives two columns, and the second
                    // reaches only V 0.6, so the result is false.
                    if (interval.minV() > reached) break;
                    reached = Math.max(reached, interval.maxV());
                    if (reached >= rectangle.maxV()) break;
                }
                if (reached < rectangle.maxV()) return false;
            }
        }
        return true;
    }
}
