/*
 * Builds Java blockstate definition JSON that sends assigned carrier states to custom models while
 * every other state of the same block keeps its vanilla look. create walks all Java states once,
 * collecting note block variants, redstone wire states split into unassigned and assigned, and
 * door variants for doors with any assigned state; huge mushrooms are handled afterwards, one
 * identifier at a time. Note blocks and doors use "variants" maps. Wire and mushrooms use
 * "multipart", where the recursive condition builder makes a when clause matching exactly the
 * unassigned states, so vanilla parts are never drawn on an assigned state. Doors, wire and
 * mushrooms get a definition only when some state of that block is assigned; note blocks get one
 * whenever note block states exist.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.model.BlockState;

final class CustomBlockStateDefinitions {

    private CustomBlockStateDefinitions() {
    }

    static boolean carrier(final BlockState state) {
        // Every note block and redstone wire state qualifies, door states only with powered=true,
        // and any state of the three huge mushroom blocks.
        return state.namespacedIdentifier().equals("minecraft:note_block")
                || state.namespacedIdentifier().equals("minecraft:redstone_wire")
                || state.identifier().endsWith("_door") && state.hasProperty("powered", "true")
                || mushroom(state);
    }

    // Huge mushroom blocks
    private static boolean mushroom(final BlockState state) {
        // identifier() has no namespace, so the names are compared bare.
        return List.of("mushroom_stem", "red_mushroom_block", "brown_mushroom_block").contains(state.identifier());
    }

    /**
     * blockStates maps each Java state to its id, and assignments maps an id to a model name; the
     * result maps a namespace-free block file name to its definition.
     */
    @SuppressWarnings("OverlyLongMethod")
    static Map<String, JsonObject> create(final Map<BlockState, Integer> blockStates, final Map<Integer, String> assignments) {
        final Map<String, JsonObject> result = new LinkedHashMap<>();

        final JsonObject noteBlockVariants = new JsonObject();

        final List<BlockState> vanillaWires = new ArrayList<>();
        final Map<BlockState, String> customWires = new LinkedHashMap<>();
        final Map<String, JsonObject> doorVariants = new LinkedHashMap<>();
        // Door identifiers with at least one assigned state; only these get a variants map, since
        // a variants definition must cover every state of the block.
        final Set<String> assignedDoors = blockStates.entrySet().stream().filter(entry -> entry.getKey().identifier().endsWith("_door") && assignments.containsKey(entry.getValue())).map(entry -> entry.getKey().identifier()).collect(Collectors.toSet());
        for (final Map.Entry<BlockState, Integer> entry : blockStates.entrySet()) {
            if (entry.getKey().namespacedIdentifier().equals("minecraft:note_block")) {
                final String state = entry.getKey().toBlockStateString();
                // Strips "name[" and the closing "]", so "minecraft:note_block[a=x,b=y]" becomes
                // the variant key "a=x,b=y"; unassigned note block states keep the vanilla note
                // block model.
                final String variant = state.substring(state.indexOf('[') + 1, state.length() - 1);
                noteBlockVariants.add(variant, model(assignments.getOrDefault(entry.getValue(), "minecraft:block/note_block"), 0));
            } else if (entry.getKey().namespacedIdentifier().equals("minecraft:redstone_wire")) {
                final String slot = assignments.get(entry.getValue());
                if (slot == null) { // Unowned wires keep the vanilla wire shape
                    vanillaWires.add(entry.getKey());
                } else {
                    customWires.put(entry.getKey(), slot);
                }
            } else if (assignedDoors.contains(entry.getKey().identifier())) {
                final BlockState doorState = entry.getKey();
                final JsonObject doorVariant = doorVariants.computeIfAbsent(doorState.identifier(), id -> new JsonObject());
                final String state = doorState.toBlockStateString();
                final String variant = state.substring(state.indexOf('[') + 1, state.length() - 1);
                final String slot = assignments.get(entry.getValue());
                if (slot != null) {
                    doorVariant.add(variant, model(slot, 0));
                } else {
                    final boolean open = doorState.hasProperty("open", "true");
                    final boolean hingeRight = doorState.hasProperty("hinge", "right");
                    final int closedRotation = switch (doorState.properties().get("facing")) {
                        case "east" -> 0;
                        case "south" -> 90;
                        case "west" -> 180;
                        case "north" -> 270;
                        default -> throw new IllegalArgumentException("Unknown door facing");
                    };
                    // Waxed doors reuse the unwaxed models, so waxed_copper_door maps to
                    // copper_door.
                    final String door = doorState.identifier().startsWith("waxed_") ? doorState.identifier().substring("waxed_".length()) : doorState.identifier();
                    final String half = doorState.hasProperty("half", "upper") ? "_top" : "_bottom";
                    final String hinge = hingeRight ? "_right" : "_left";
                    final String suffix = open ? "_open" : "";
                    // For example, an upper, right-hinged, open oak_door gives
                    // minecraft:block/oak_door_top_right_open.
                    final String model = "minecraft:block/" + door + half + hinge + suffix;
                    // Open doors turn a quarter further, the direction depending on the hinge side
                    final int rotation = Math.floorMod(closedRotation + (open ? (hingeRight ? -90 : 90) : 0), 360);
                    doorVariant.add(variant, model(model, rotation));
                }
            }
        }
        // One variants definition is emitted per door identifier that has an assignment.
        doorVariants.forEach((id, variants) -> {
            final JsonObject definition = new JsonObject();
            definition.add("variants", variants);
            result.put(id, definition);
        });
        // This is non-empty whenever blockStates holds any note block state, assigned or not.
        if (!noteBlockVariants.isEmpty()) {
            final JsonObject noteBlock = new JsonObject();
            noteBlock.add("variants", noteBlockVariants);
            result.put("note_block", noteBlock);
        }
        // Without any assigned wire state the vanilla wire definition is left untouched.
        if (!customWires.isEmpty()) {
            final JsonArray multipart = new JsonArray();
            // Vanilla wire shapes for the states without an assignment
            final JsonObject vanilla = condition(vanillaWires);
            // condition returns null when every wire state is assigned, and then no vanilla parts
            // are added.
            if (vanilla != null) {
                // The dot renders when nothing is connected or when two perpendicular sides are connected
                final JsonArray dotConditions = new JsonArray();
                dotConditions.add(properties(Map.of("east", "none", "north", "none", "south", "none", "west", "none")));
                for (final List<String> sided : List.of(List.of("east", "north"), List.of("east", "south"), List.of("south", "west"), List.of("north", "west"))) {
                    // Each pair is two perpendicular sides, both either "side" or "up".
                    dotConditions.add(properties(Map.of(sided.get(0), "side|up", sided.get(1), "side|up")));
                }
                final JsonObject dotCondition = new JsonObject();
                dotCondition.add("OR", dotConditions);
                // Each vanilla part is ANDed with the unassigned-state condition, so it never
                // draws over an assigned state.
                multipart.add(part(and(vanilla, dotCondition), "minecraft:block/redstone_dust_dot", 0));
                multipart.add(part(and(vanilla, properties(Map.of("north", "side|up"))), "minecraft:block/redstone_dust_side0", 0));
                multipart.add(part(and(vanilla, properties(Map.of("south", "side|up"))), "minecraft:block/redstone_dust_side_alt0", 0));
                multipart.add(part(and(vanilla, properties(Map.of("east", "side|up"))), "minecraft:block/redstone_dust_side_alt1", 270));
                multipart.add(part(and(vanilla, properties(Map.of("west", "side|up"))), "minecraft:block/redstone_dust_side1", 270));
                // Upward connections, rotated around the vertical axis per direction
                final List<String> horizontal = List.of("north", "east", "south", "west");
                for (int i = 0; i < horizontal.size(); i++) {
                    // The rotation is i * 90: north 0, east 90, south 180, west 270.
                    multipart.add(part(and(vanilla, properties(Map.of(horizontal.get(i), "up"))), "minecraft:block/redstone_dust_up", i * 90));
                }
            }
            // Custom models for the assigned wire states
            customWires.forEach((state, slot) -> multipart.add(part(properties(state.properties()), slot, 0)));
            final JsonObject wire = new JsonObject();
            wire.add("multipart", multipart);
            result.put("redstone_wire", wire);
        }
        // Mushroom blocks with any assigned state get a multipart: vanilla faces for the unassigned states, custom models for the assigned ones
        blockStates.keySet().stream().filter(CustomBlockStateDefinitions::mushroom).map(BlockState::identifier).distinct().forEach(identifier -> {
            // The full state map is scanned again for each mushroom identifier.
            final List<Map.Entry<BlockState, Integer>> states = blockStates.entrySet().stream().filter(entry -> entry.getKey().identifier().equals(identifier)).toList();
            if (states.stream().noneMatch(entry -> assignments.containsKey(entry.getValue()))) { // Nothing assigned, keep the vanilla definition
                return;
            }
            final JsonArray multipart = new JsonArray();
            // Vanilla faces for the states without an assignment
            final JsonObject vanilla = condition(states.stream().filter(entry -> !assignments.containsKey(entry.getValue())).map(Map.Entry::getKey).toList());
            if (vanilla != null) {
                final List<String> directions = List.of("north", "east", "south", "west", "up", "down");
                for (int i = 0; i < directions.size(); i++) {
                    for (final boolean outer : List.of(false, true)) {
                        // true selects the block's own outer model and false the inside model; the
                        // four horizontal faces turn by i * 90 around y, while up and down stay at
                        // y 0.
                        final JsonObject part = part(and(vanilla, properties(Map.of(directions.get(i), Boolean.toString(outer)))), "minecraft:block/" + (outer ? identifier : "mushroom_block_inside"), i < 4 ? i * 90 : 0);
                        final JsonObject apply = part.getAsJsonObject("apply");
                        // Up and down are tilted around x instead: up by 270 and down by 90.
                        if (i >= 4) apply.addProperty("x", i == 4 ? 270 : 90);
                        // uvlock is set on outer faces except north, the one that needs no
                        // rotation.
                        if (outer && i != 0) apply.addProperty("uvlock", true);
                        multipart.add(part);
                    }
                }
            }
            // Custom models for the assigned states
            states.forEach(entry -> {
                final String slot = assignments.get(entry.getValue());
                // States without a model name were already covered by the vanilla parts above.
                if (slot != null) multipart.add(part(properties(entry.getKey().properties()), slot, 0));
            });
            final JsonObject definition = new JsonObject();
            definition.add("multipart", multipart);
            result.put(identifier, definition);
        });
        return result;
    }

    // Builds a multipart condition matching exactly the given states; null without states
    static JsonObject condition(final List<BlockState> states) {
        if (states.isEmpty()) return null;
        // The keys come from the first state, sorted; the recursion looks up those same keys in
        // every other state.
        return condition(states, states.get(0).properties().keySet().stream().sorted().toList(), 0);
    }

    /**
     * Splits states on the key at index, builds a sub-condition for each value, and merges values
     * whose sub-conditions are identical into one "a|b" test. For {a=1,b=x}, {a=2,b=x} and
     * {a=3,b=y} this gives OR of (a=1|2 AND b=x) and (a=3 AND b=y).
     */
    private static JsonObject condition(final List<BlockState> states, final List<String> keys, final int index) {
        // Once all keys are used, an empty object stands for "no further constraint", and and()
        // drops it.
        if (index == keys.size()) return new JsonObject();
        final String key = keys.get(index);
        // The TreeMap sorts values, so the order of the options and the joined values stays the
        // same from run to run.
        final Map<String, List<BlockState>> byValue = new TreeMap<>();
        for (final BlockState state : states) {
            byValue.computeIfAbsent(state.properties().get(key), v -> new ArrayList<>()).add(state);
        }
        final Map<String, JsonObject> branches = new LinkedHashMap<>();
        final Map<String, List<String>> merged = new LinkedHashMap<>();
        byValue.forEach((value, subset) -> {
            final JsonObject branch = condition(subset, keys, index + 1);
            // The branch's JSON text serves as its identity, so structurally equal sub-conditions
            // merge.
            final String signature = branch.toString();
            branches.putIfAbsent(signature, branch);
            merged.computeIfAbsent(signature, s -> new ArrayList<>()).add(value);
        });
        final JsonArray options = new JsonArray();
        merged.forEach((signature, values) -> options.add(and(properties(Map.of(key, String.join("|", values))), branches.get(signature))));
        // A single option is returned as is, without an OR wrapper.
        if (options.size() == 1) return options.get(0).getAsJsonObject();
        final JsonObject disjunction = new JsonObject();
        disjunction.add("OR", options);
        return disjunction;
    }

    private static JsonObject and(final JsonObject left, final JsonObject right) {
        // An empty side counts as always true, so only the other side is kept.
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        final JsonArray all = new JsonArray();
        all.add(left);
        all.add(right);
        final JsonObject result = new JsonObject();
        result.add("AND", all);
        return result;
    }

    private static JsonObject properties(final Map<String, String> properties) {
        final JsonObject result = new JsonObject();
        // Sorting the keys makes equal property sets serialize identically, which the signature
        // merging relies on.
        new TreeMap<>(properties).forEach(result::addProperty);
        return result;
    }

    private static JsonObject part(final JsonObject when, final String model, final int rotation) {
        final JsonObject part = new JsonObject();
        part.add("when", when);
        part.add("apply", model(model, rotation));
        return part;
    }

    private static JsonObject model(final String model, final int rotation) {
        final JsonObject apply = new JsonObject();
        apply.addProperty("model", model);
        // A rotation of 0 is left out, since no y rotation is the same thing.
        if (rotation != 0) apply.addProperty("y", rotation);
        return apply;
    }

}
