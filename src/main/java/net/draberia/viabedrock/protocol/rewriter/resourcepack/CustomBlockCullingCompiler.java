/*
 * Adds culling data to a block model JSON whose elements carry per-face entries. Each face gets a
 * list of rules: a unit cube contributes one default rule for its own transformed direction, and
 * any part of the named culling definition that matches the element's bone, cube index and face
 * adds another. Directions from default-condition part rules are collected as connected faces. A
 * culling shape is then built from boxes, either the unit cube or a voxel shape from the registry,
 * and transformed. Each box is projected onto all six faces as merged rectangles and stored
 * together with those connected faces as one model-level definition.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.definition.BlockCullingDefinitions;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;

final class CustomBlockCullingCompiler {

    private CustomBlockCullingCompiler() {
    }

    static void apply(
            final ResourcePackStorage storage,
            final String state,
            final Tag geometry,
            final boolean unitCube,
            final JsonObject model,
            final CustomBlockModel.Transform transform
    ) {
        // With no culling id, the part list stays empty, so only unit cubes receive face rules.
        final String cullingId = string(geometry, "culling", "");
        final List<BlockCullingDefinitions.Part> parts = cullingId.isEmpty() ? List.of() : storage.getBlockCulling().get(cullingId);
        final Set<CustomBlockCulling.Direction> connectedFaces = new LinkedHashSet<>();
        for (final JsonElement elementValue : model.getAsJsonArray("elements")) {
            final JsonObject element = elementValue.getAsJsonObject();
            // Non-unit-cube elements must carry both marker properties; remove reads each one and
            // also strips it from the output JSON.
            final String bone = unitCube ? null : element.remove("viabedrock_bone").getAsString();
            final int cubeIndex = unitCube ? -1 : element.remove("viabedrock_cube").getAsInt();
            for (final Map.Entry<String, JsonElement> faceEntry : element.getAsJsonObject("faces").entrySet()) {
                // Face keys are upper-cased to match enum constants, and valueOf throws
                // IllegalArgumentException on an unknown key.
                final CustomBlockCulling.Direction face = CustomBlockCulling.Direction.valueOf(faceEntry.getKey().toUpperCase(Locale.ROOT));
                final List<CustomBlockCulling.Rule> rules = new ArrayList<>();
                if (unitCube) {
                    rules.add(new CustomBlockCulling.Rule(transform.direction(face), CustomBlockCulling.Condition.DEFAULT, true));
                }
                for (final BlockCullingDefinitions.Part part : parts) {
                    if (part.matches(bone, cubeIndex, face)) {
                        // Part directions pass through the same transform as the faces, so a
                        // rotated model culls against its rotated neighbour.
                        final CustomBlockCulling.Rule rule = new CustomBlockCulling.Rule(transform.direction(part.rule().direction()), part.rule().condition(), part.rule().cullAgainstFullAndOpaque());
                        rules.add(rule);
                        // Connected faces are gathered across every face of every element, keeping
                        // insertion order and dropping duplicates.
                        if (rule.condition() == CustomBlockCulling.Condition.DEFAULT) {
                            connectedFaces.add(rule.direction());
                        }
                    }
                }
                // Faces without any rule get no culling property at all.
                if (!rules.isEmpty()) {
                    faceEntry.getValue().getAsJsonObject().add("viabedrock_culling", CustomBlockCulling.json(rules));
                }
            }
        }

        // A non-unit-cube geometry without culling_shape falls back to minecraft:empty, which is
        // looked up in the registry and yields no boxes if it is absent there.
        final String shapeId = unitCube ? "minecraft:unit_cube" : string(geometry, "culling_shape", "minecraft:empty");
        final List<CustomBlockVisual.Box> shape = boxes(storage, shapeId, transform);
        final Map<CustomBlockCulling.Direction, List<CustomBlockCulling.Rectangle>> slices = new LinkedHashMap<>();
        // Every direction gets an entry, even one with an empty rectangle list.
        for (final CustomBlockCulling.Direction direction : CustomBlockCulling.Direction.values()) {
            slices.put(direction, slice(shape, direction));
        }
        final BlockCullingDefinitions rules = storage.getBlockCulling();
        // Drops the state properties, so "ns:block[a=1]" becomes "ns:block".
        final String blockId = state.contains("[") ? state.substring(0, state.indexOf('[')) : state;
        model.add("viabedrock_culling", CustomBlockCulling.json(new CustomBlockCulling.Definition(
                rules.needsIdentifier() ? blockId : "",
                rules.needsPermutation() ? state : "",
                string(geometry, "culling_layer", "minecraft:culling_layer.undefined"),
                slices,
                connectedFaces
        )));
    }

    private static String string(final Tag geometry, final String name, final String defaultValue) {
        // A non-compound geometry, or a missing or non-string value, yields the default.
        return geometry instanceof CompoundTag compound && compound.get(name) instanceof StringTag t ? t.getValue() : defaultValue;
    }

    private static List<CustomBlockVisual.Box> boxes(final ResourcePackStorage storage, final String shapeId, final CustomBlockModel.Transform transform) {
        final List<CustomBlockVisual.Box> boxes = new ArrayList<>();
        if (shapeId.equals("minecraft:unit_cube")) {
            // The unit cube bypasses the voxel shape registry entirely.
            boxes.add(transformed(new double[]{0, 0, 0}, new double[]{1, 1, 1}, transform));
            return boxes;
        }
        final VoxelShapeRegistry.Shape shape = storage.getVoxelShapes().shape(shapeId);
        if (shape == null) return List.of();
        // The coordinate lists hold cell boundaries, so cell x spans entries x and x+1 and each
        // list needs one more entry than its size. Every occupied cell becomes its own box, and
        // adjacent cells are joined only later by slice.
        for (int x = 0; x < shape.xSize(); x++) {
            for (int y = 0; y < shape.ySize(); y++) {
                for (int z = 0; z < shape.zSize(); z++) {
                    if (!shape.occupied(x, y, z)) continue;
                    boxes.add(transformed(
                            new double[]{shape.xCoordinates().get(x), shape.yCoordinates().get(y), shape.zCoordinates().get(z)},
                            new double[]{shape.xCoordinates().get(x + 1), shape.yCoordinates().get(y + 1), shape.zCoordinates().get(z + 1)},
                            transform
                    ));
                }
            }
        }
        return boxes;
    }

    /**
     * Scales the box to 0..16 pixel space, transforms all eight corners and takes their
     * component-wise min and max. A rotated box therefore becomes the axis-aligned box that bounds
     * it, scaled back to 0..1.
     */
    private static CustomBlockVisual.Box transformed(final double[] min, final double[] max, final CustomBlockModel.Transform transform) {
        final double[] transformedMin = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] transformedMax = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Bits 0, 1 and 2 of the corner index pick min or max for x, y and z; corner 5 (binary
        // 101) is max x, min y, max z.
        for (int corner = 0; corner < 8; corner++) {
            final double[] source = new double[]{
                    ((corner & 1) == 0 ? min : max)[0] * 16,
                    ((corner & 2) == 0 ? min : max)[1] * 16,
                    ((corner & 4) == 0 ? min : max)[2] * 16
            };
            final double[] point = transform.point(source);
            for (int i = 0; i < 3; i++) {
                // Values within 1e-8 of 0 or 16 snap to exactly 0 or 1, so rotation noise such as
                // 15.9999999999 becomes 1.0 and still passes the exact boundary tests in slice and
                // merge.
                final double value = Math.abs(point[i]) < 1.0E-8 ? 0.0 : Math.abs(point[i] - 16.0) < 1.0E-8 ? 1.0 : point[i] / 16.0;
                transformedMin[i] = Math.min(transformedMin[i], value);
                transformedMax[i] = Math.max(transformedMax[i], value);
            }
        }
        return new CustomBlockVisual.Box(transformedMin[0], transformedMin[1], transformedMin[2], transformedMax[0], transformedMax[1], transformedMax[2]);
    }

    /**
     * Keeps boxes that reach the face plane: a positive face needs min below 1 and max at or above
     * 1, and a negative face needs min at or below 0 and max above 0. Each kept box is projected
     * onto the two remaining axes as a U/V rectangle.
     */
    static List<CustomBlockCulling.Rectangle> slice(final List<CustomBlockVisual.Box> boxes, final CustomBlockCulling.Direction direction) {
        final List<CustomBlockCulling.Rectangle> raw = new ArrayList<>();
        final int axis = direction.axis();
        // Axis is used as an index into three-element arrays, so it must be 0 to 2. X maps to (z,
        // y), Y maps to (x, z) and Z maps to (x, y).
        final int firstAxis = axis == 0 ? 2 : 0;
        final int secondAxis = axis == 1 ? 2 : 1;
        for (final CustomBlockVisual.Box box : boxes) {
            final double[] min = new double[]{box.minX(), box.minY(), box.minZ()};
            final double[] max = new double[]{box.maxX(), box.maxY(), box.maxZ()};
            final boolean touches = direction.positive() ? min[axis] < 1.0 && max[axis] >= 1.0 : min[axis] <= 0.0 && max[axis] > 0.0;
            if (!touches) continue;
            raw.add(new CustomBlockCulling.Rectangle(min[firstAxis], min[secondAxis], max[firstAxis], max[secondAxis]));
        }
        // The first pass joins rectangles side by side along U that share a V span; the second
        // pass joins the results along V. An immutable copy is returned.
        final List<CustomBlockCulling.Rectangle> first = merge(raw, false);
        return List.copyOf(merge(first, true));
    }

    /**
     * Sorting places merge candidates next to each other, and each rectangle is compared only with
     * the last result. For example, with secondAxis false, (0,0,0.5,1) followed by (0.5,0,1,1)
     * becomes (0,0,1,1).
     */
    private static List<CustomBlockCulling.Rectangle> merge(final List<CustomBlockCulling.Rectangle> rectangles, final boolean secondAxis) {
        final Comparator<CustomBlockCulling.Rectangle> comparator = secondAxis
                ? Comparator.comparingDouble(CustomBlockCulling.Rectangle::minU).thenComparingDouble(CustomBlockCulling.Rectangle::maxU).thenComparingDouble(CustomBlockCulling.Rectangle::minV)
                : Comparator.comparingDouble(CustomBlockCulling.Rectangle::minV).thenComparingDouble(CustomBlockCulling.Rectangle::maxV).thenComparingDouble(CustomBlockCulling.Rectangle::minU);
        List<CustomBlockCulling.Rectangle> sorted = new ArrayList<>(rectangles);
        sorted.sort(comparator);
        final List<CustomBlockCulling.Rectangle> result = new ArrayList<>();
        for (final CustomBlockCulling.Rectangle rectangle : sorted) {
            if (result.isEmpty()) {
                result.add(rectangle);
                continue;
            }
            final CustomBlockCulling.Rectangle last = result.get(result.size() - 1);
            // Edges must match exactly and merely touch, so overlapping or partly aligned
            // rectangles stay separate.
            final boolean canMerge = secondAxis
                    ? last.minU() == rectangle.minU() && last.maxU() == rectangle.maxU() && last.maxV() == rectangle.minV()
                    : last.minV() == rectangle.minV() && last.maxV() == rectangle.maxV() && last.maxU() == rectangle.minU();
            if (canMerge) {
                result.set(result.size() - 1, new CustomBlockCulling.Rectangle(last.minU(), last.minV(), rectangle.maxU(), rectangle.maxV()));
            } else {
                result.add(rectangle);
            }
        }
        return result;
    }
}
