/*
 * Builds the Java block model JSON for one custom block state from its Bedrock components. build
 * either uses the unit cube or looks up a named geometry through the pack stack, turning each cube
 * into a Java element whose faces take texture keys from Materials. Materials hands out keys in
 * first-use order and records each key's texture and render method. The finished model and a
 * Transform read from the block's transformation go to CustomBlockCullingCompiler, and then every
 * element is moved by that Transform. The record keeps the model as a string plus immutable copies
 * of the texture and render method maps.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * A custom block's Java model: its "minecraft:geometry" (a geometry file of the pack stack, or the
 * unit cube) with the faces' "minecraft:material_instances", culled by CustomBlockCullingCompiler
 * and then moved by its "minecraft:transformation". Each texture key of the model maps to a terrain
 * texture name and a render method.
 */
record CustomBlockModel(String json, boolean unitCube, Map<String, String> textures, Map<String, String> renderMethods) {

    /**
     * This identifier is the default when the geometry component or its identifier is missing, and
     * it is also the test for the plain full block.
     */
    private static final String UNIT_CUBE = "minecraft:geometry.full_block";
    /**
     * Face order fixes the order in which Materials hands out keys for the unit cube and box uvs:
     * the first face here whose material has a texture gets t0.
     */
    private static final List<String> FACES = List.of("down", "up", "north", "south", "west", "east");

    /**
     * An unknown geometry identifier gives a model without elements.
     */
    static CustomBlockModel build(final ResourcePackStorage storage, final String state, final int javaState, final CompoundTag components) {
        final Tag geometryTag = components.get("minecraft:geometry");
        // A geometry component that isn't a compound, or that has no identifier, falls back to the
        // unit cube.
        final String identifier = geometryTag instanceof CompoundTag geometry ? geometry.getString("identifier", UNIT_CUBE) : UNIT_CUBE;
        final boolean unitCube = identifier.equals(UNIT_CUBE);
        final Materials materials = new Materials(components.getCompoundTag("minecraft:material_instances"));
        final JsonArray elements = new JsonArray();
        // The unit cube gives one 0..16 element whose faces each span the whole texture; face
        // drops any face without a textured material.
        if (unitCube) {
            final JsonObject faces = new JsonObject();
            for (final String face : FACES) {
                face(faces, face, new double[]{0, 0, 16, 16}, materials.key(null, face));
            }
            elements.add(element(new double[]{0, 0, 0}, new double[]{16, 16, 16}, faces));
        } else {
            final JsonObject geometry = geometry(storage, identifier);
            // An identifier found in no pack leaves elements empty, and since no face was keyed
            // the textures map stays empty too.
            if (geometry != null) cubes(geometry, geometryTag, materials, elements);
        }
        final JsonObject model = new JsonObject();
        final JsonObject textures = new JsonObject();
        // Texture paths carry the Java state number, so the same key under two Java states names
        // two different paths.
        materials.textures.keySet().forEach(key -> textures.addProperty(key, "viabedrock:block/custom/slot_" + javaState + "/" + key));
        // The particle texture is the first key handed out, because the LinkedHashMap keeps
        // insertion order.
        if (!materials.textures.isEmpty()) textures.addProperty("particle", "#" + materials.textures.keySet().iterator().next());
        model.add("textures", textures);
        model.add("elements", elements);
        final Transform transform = Transform.of(components.get("minecraft:transformation"));
        // The culling compiler gets the model while its elements are still in untransformed 0..16
        // coordinates, along with the transform.
        CustomBlockCullingCompiler.apply(storage, state, geometryTag, unitCube, model, transform);
        // elements is the same array that model holds, so moving each element here changes the
        // JSON serialised below.
        for (final JsonElement element : elements) {
            transform.element(element.getAsJsonObject());
        }
        // Map.copyOf gives immutable snapshots, so the record can't be changed through Materials
        // afterwards.
        return new CustomBlockModel(model.toString(), unitCube, Map.copyOf(materials.textures), Map.copyOf(materials.renderMethods));
    }

    /**
     * The topmost pack's "minecraft:geometry" entry of that identifier under models/.
     */
    private static JsonObject geometry(final ResourcePackStorage storage, final String identifier) {
        // Packs are searched top to bottom and the first matching entry wins, so a higher pack
        // overrides a lower one that uses the same identifier.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            for (final String path : pack.content().getFilesDeep("models/", ".json")) {
                // Any runtime failure, such as an entry without a description, drops the rest of
                // that file and not just the bad entry.
                try {
                    final JsonObject file = pack.content().getJson(path);
                    if (file == null || !file.has("minecraft:geometry")) continue;
                    for (final JsonElement geometry : file.getAsJsonArray("minecraft:geometry")) {
                        if (geometry.getAsJsonObject().getAsJsonObject("description").get("identifier").getAsString().equals(identifier)) {
                            return geometry.getAsJsonObject();
                        }
                    }
                } catch (final RuntimeException ignored) {
                    // A malformed geometry file defines nothing.
                }
            }
        }
        return null;
    }

    /**
     * One element per cube of each visible bone, marked with its bone and cube index. Geometry x
     * runs the other way from Java's and is centred on the block: Java x = 8 - x, z = z + 8.
     */
    private static void cubes(final JsonObject geometry, final Tag geometryTag, final Materials materials, final JsonArray elements) {
        final JsonObject description = geometry.getAsJsonObject("description");
        // Texture width and height default to 16, the size at which texture pixels map one-to-one
        // onto Java's 0..16 uv range.
        final double textureWidth = description.has("texture_width") ? description.get("texture_width").getAsDouble() : 16;
        final double textureHeight = description.has("texture_height") ? description.get("texture_height").getAsDouble() : 16;
        // The cast holds because cubes is only reached for a non-unit identifier, and only a
        // compound geometry tag can supply one.
        final CompoundTag visibility = ((CompoundTag) geometryTag).getCompoundTag("bone_visibility");
        if (!geometry.has("bones")) return;
        for (final JsonElement boneElement : geometry.getAsJsonArray("bones")) {
            final JsonObject bone = boneElement.getAsJsonObject();
            final String name = bone.get("name").getAsString();
            // A bone is hidden only by a plain false; an expression leaves it visible.
            if (visibility != null && visibility.get(name) instanceof NumberTag visible && visible.asInt() == 0) continue;
            if (!bone.has("cubes")) continue;
            final JsonArray cubes = bone.getAsJsonArray("cubes");
            // index counts every cube in the bone's array, so the marker matches the cube's
            // position in the source geometry.
            for (int index = 0; index < cubes.size(); index++) {
                final JsonObject cube = cubes.get(index).getAsJsonObject();
                final double[] origin = doubles(cube, "origin", 0);
                final double[] size = doubles(cube, "size", 0);
                final double inflate = cube.has("inflate") ? cube.get("inflate").getAsDouble() : 0;
                final JsonElement uv = cube.get("uv");
                final JsonObject faces = new JsonObject();
                for (final String face : FACES) {
                    // An array uv is a box offset and textures all six faces; an object uv
                    // textures only the faces it lists, each with its own optional material
                    // instance; with no uv the element gets no faces.
                    if (uv != null && uv.isJsonArray()) {
                        face(faces, face, scaled(boxUv(face, uv.getAsJsonArray(), size), textureWidth, textureHeight), materials.key(null, face));
                    } else if (uv != null && uv.isJsonObject() && uv.getAsJsonObject().has(face)) {
                        final JsonObject faceUv = uv.getAsJsonObject().getAsJsonObject(face);
                        final double[] start = doubles(faceUv, "uv", 0);
                        final double[] extent = doubles(faceUv, "uv_size", 0);
                        final String instance = faceUv.has("material_instance") ? faceUv.get("material_instance").getAsString() : null;
                        face(faces, face, scaled(new double[]{start[0], start[1], start[0] + extent[0], start[1] + extent[1]}, textureWidth, textureHeight), materials.key(instance, face));
                    }
                }
                // Worked: origin [-8, 0, -8] with size [16, 16, 16] and inflate 0 gives from [0,
                // 0, 0] and to [16, 16, 16]; the mirrored x makes origin + size the Java minimum.
                // Inflate widens every side by the same amount.
                final JsonObject element = element(
                        new double[]{8 - origin[0] - size[0] - inflate, origin[1] - inflate, origin[2] + 8 - inflate},
                        new double[]{8 - origin[0] + inflate, origin[1] + size[1] + inflate, origin[2] + size[2] + 8 + inflate},
                        faces
                );
                // The turn is added in geometry-derived coordinates; Transform.element later moves
                // its origin and axis along with the box.
                rotation(cube, element);
                element.addProperty("viabedrock_bone", name);
                element.addProperty("viabedrock_cube", index);
                elements.add(element);
            }
        }
    }

    /**
     * A cube turned about one axis by at most 45 degrees keeps its turn; Java elements can't hold
     * other turns, so those cubes stay unturned. The mirrored x axis turns x and y the other way.
     */
    private static void rotation(final JsonObject cube, final JsonObject element) {
        if (!cube.has("rotation")) return;
        final double[] rotation = doubles(cube, "rotation", 0);
        final double[] pivot = doubles(cube, "pivot", 0);
        // The x and y angles are negated for the mirrored x axis while z keeps its sign. Worked:
        // rotation [0, 30, 0] gives axis y with angle -30.
        final double[] angles = {-rotation[0], -rotation[1], rotation[2]};
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (angles[i] == 0) continue;
            // A second non-zero axis, or a turn beyond 45 degrees, leaves the element without a
            // rotation; both [10, 20, 0] and [0, 0, 60] return here.
            if (axis != -1 || Math.abs(angles[i]) > 45) return;
            axis = i;
        }
        if (axis == -1) return;
        final JsonObject turn = new JsonObject();
        // The pivot maps to Java coordinates the same way as the cube corners do.
        turn.add("origin", array(new double[]{8 - pivot[0], pivot[1], pivot[2] + 8}));
        turn.addProperty("axis", "xyz".substring(axis, axis + 1));
        turn.addProperty("angle", angles[axis]);
        element.add("rotation", turn);
    }

    /**
     * The standard box layout of a cube's faces from its texture offset, as [u1, v1, u2, v2] in
     * texture pixels; the top and bottom are flipped.
     */
    private static double[] boxUv(final String face, final JsonArray uv, final double[] size) {
        // Worked: offset [0, 0] on a 16×16×16 cube gives east [0, 16, 16, 32], north [16, 16, 32,
        // 32] and up [32, 16, 16, 0], where up's reversed range flips it.
        final double u = uv.get(0).getAsDouble(), v = uv.get(1).getAsDouble();
        final double x = size[0], y = size[1], z = size[2];
        return switch (face) {
            case "east" -> new double[]{u, v + z, u + z, v + z + y};
            case "north" -> new double[]{u + z, v + z, u + z + x, v + z + y};
            case "west" -> new double[]{u + z + x, v + z, u + 2 * z + x, v + z + y};
            case "south" -> new double[]{u + 2 * z + x, v + z, u + 2 * z + 2 * x, v + z + y};
            case "up" -> new double[]{u + z + x, v + z, u + z, v};
            // The default case covers down, the only face left in FACES.
            default -> new double[]{u + z + 2 * x, v, u + z + x, v + z};
        };
    }

    // Java face uvs run 0..16 over the whole texture.
    private static double[] scaled(final double[] uv, final double width, final double height) {
        // Worked: on a texture 64 wide, u 16 becomes 4.
        return new double[]{uv[0] * 16 / width, uv[1] * 16 / height, uv[2] * 16 / width, uv[3] * 16 / height};
    }

    // A face whose material has no texture is left out.
    private static void face(final JsonObject faces, final String face, final double[] uv, final String texture) {
        if (texture == null) return;
        final JsonObject value = new JsonObject();
        value.add("uv", array(uv));
        value.addProperty("texture", "#" + texture);
        faces.add(face, value);
    }

    private static JsonObject element(final double[] from, final double[] to, final JsonObject faces) {
        final JsonObject element = new JsonObject();
        element.add("from", array(from));
        element.add("to", array(to));
        element.add("faces", faces);
        return element;
    }

    /**
     * Reads up to three entries from the named array; a missing or non-array value, or a short
     * array, keeps the default in the remaining slots, and extra entries are ignored.
     */
    private static double[] doubles(final JsonObject object, final String name, final double defaultValue) {
        final double[] values = {defaultValue, defaultValue, defaultValue};
        if (object.has(name) && object.get(name).isJsonArray()) {
            final JsonArray array = object.getAsJsonArray(name);
            for (int i = 0; i < Math.min(3, array.size()); i++) values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    private static JsonArray array(final double[] values) {
        final JsonArray array = new JsonArray();
        for (final double value : values) array.add(value);
        return array;
    }

    /**
     * Material names resolve through "mappings" (a face name or instance naming another) to
     * "materials", falling back to "*". Each material used gets one texture key, t0, t1, ...
     */
    private static final class Materials {

        private final CompoundTag mappings;
        private final CompoundTag materials;
        /**
         * Maps a resolved material name to its texture key, so faces that share a material share a
         * key.
         */
        private final Map<String, String> keys = new LinkedHashMap<>();
        /**
         * textures and renderMethods are both keyed by texture key and are filled together, in key
         * order.
         */
        private final Map<String, String> textures = new LinkedHashMap<>();
        private final Map<String, String> renderMethods = new LinkedHashMap<>();

        private Materials(final CompoundTag instances) {
            // A missing component or sub-compound becomes an empty compound, so every lookup then
            // falls through to "*".
            this.mappings = instances == null || instances.getCompoundTag("mappings") == null ? new CompoundTag() : instances.getCompoundTag("mappings");
            this.materials = instances == null || instances.getCompoundTag("materials") == null ? new CompoundTag() : instances.getCompoundTag("materials");
        }

        private String key(final String instance, final String face) {
            String name = instance != null ? instance : face;
            // Mappings are followed one step only; a mapped name that itself appears in mappings
            // is not looked up again.
            if (this.mappings.get(name) instanceof StringTag mapped) name = mapped.getValue();
            if (!this.materials.contains(name)) name = "*";
            final CompoundTag material = this.materials.getCompoundTag(name);
            // A missing material or a non-string texture returns null, which face treats as no
            // face.
            if (material == null || !(material.get("texture") instanceof StringTag texture)) return null;
            return this.keys.computeIfAbsent(name, ignored -> {
                // keys.size() is read before the new entry is stored, so keys run t0, t1, ... in
                // first-use order. Worked: faces resolving to "stone", then "*", then "stone"
                // again get t0, t1, t0.
                final String key = "t" + this.keys.size();
                this.textures.put(key, texture.getValue());
                // The render method defaults to "opaque".
                this.renderMethods.put(key, material.getString("render_method", "opaque"));
                return key;
            });
        }

    }

    /**
     * The block's "minecraft:transformation": scale about the scale pivot, then quarter turns about
     * the rotation pivot (x, then y, then z, each counter-clockwise looking down its axis), then the
     * translation. Pivots and the translation are in blocks from the block's centre (chosen; no
     * public reference gives the unit). Points are in Java model pixels, 0..16.
     */
    record Transform(int[] turns, double[] scale, double[] translation, double[] rotationPivot, double[] scalePivot) {

        static Transform of(final Tag tag) {
            final CompoundTag transformation = tag instanceof CompoundTag compound ? compound : new CompoundTag();
            final int[] turns = new int[3];
            final double[] scale = new double[3], translation = new double[3], rotationPivot = new double[3], scalePivot = new double[3];
            for (int i = 0; i < 3; i++) {
                final String axis = "XYZ".substring(i, i + 1);
                // floorMod keeps the turn count in 0..3: -1 becomes 3 and 5 becomes 1.
                turns[i] = Math.floorMod(quarterTurns(transformation, "R" + axis), 4);
                // Scale defaults to 1 and translations and pivots default to 0, so an absent
                // transformation is the identity.
                scale[i] = number(transformation, "S" + axis, 1.0);
                translation[i] = number(transformation, "T" + axis, 0.0);
                rotationPivot[i] = number(transformation, "R" + axis + "P", 0.0);
                scalePivot[i] = number(transformation, "S" + axis + "P", 0.0);
            }
            return new Transform(turns, scale, translation, rotationPivot, scalePivot);
        }

        private static int quarterTurns(final CompoundTag tag, final String name) {
            return tag.get(name) instanceof NumberTag number ? number.asInt() : 0;
        }

        private static double number(final CompoundTag tag, final String name, final double defaultValue) {
            return tag.get(name) instanceof NumberTag number ? number.asDouble() : defaultValue;
        }

        /**
         * Gives the side a model face points to after the transform: the side's unit vector,
         * flipped by a negative scale on its axis, then turned. Worked: one z quarter turn takes
         * the +x side to +y.
         */
        CustomBlockCulling.Direction direction(final CustomBlockCulling.Direction direction) {
            final double[] vector = new double[3];
            // A negative scale mirrors the face to the other side.
            vector[direction.axis()] = (direction.positive() ? 1 : -1) * (this.scale[direction.axis()] < 0 ? -1 : 1);
            final double[] turned = this.turn(vector);
            for (final CustomBlockCulling.Direction candidate : CustomBlockCulling.Direction.values()) {
                if (turned[candidate.axis()] == (candidate.positive() ? 1 : -1)) return candidate;
            }
            return direction;
        }

        /**
         * Worked, with no turns or pivots: SX 2 maps x 12 to (12 - 8) * 2 + 8 = 16, and TX 0.5
         * adds 8 pixels.
         */
        double[] point(final double[] px0to16) {
            final double[] point = new double[3];
            for (int i = 0; i < 3; i++) {
                // Scales about the scale pivot and then re-expresses the point relative to the
                // rotation pivot; both pivots are in blocks and are converted to pixels by × 16
                // around the centre at 8.
                point[i] = (px0to16[i] - 8 - this.scalePivot[i] * 16) * this.scale[i] + (this.scalePivot[i] - this.rotationPivot[i]) * 16;
            }
            final double[] turned = this.turn(point);
            for (int i = 0; i < 3; i++) {
                // Adds back the rotation pivot, the translation and the centre offset.
                turned[i] += (this.rotationPivot[i] + this.translation[i]) * 16 + 8;
            }
            return turned;
        }

        // Quarter turns swap coordinates exactly, so turned points carry no rounding noise.
        private double[] turn(final double[] vector) {
            // Each quarter turn about x maps (y, z) to (-z, y), about y maps (x, z) to (z, -x),
            // and about z maps (x, y) to (-y, x).
            double x = vector[0], y = vector[1], z = vector[2];
            for (int i = 0; i < this.turns[0]; i++) {
                final double previous = y;
                y = -z;
                z = previous;
            }
            for (int i = 0; i < this.turns[1]; i++) {
                final double previous = x;
                x = z;
                z = -previous;
            }
            for (int i = 0; i < this.turns[2]; i++) {
                final double previous = x;
                x = -y;
                y = previous;
            }
            return new double[]{x, y, z};
        }

        /**
         * Moves a finished element: its box by its corners, its turn's origin and axis, and each
         * face (with its culling) to the side it now faces.
         */
        private void element(final JsonObject element) {
            // Transforms all eight corners, picked by the three bits of corner, and keeps their
            // bounds; negative scales or turns can swap which corner is smallest, so from and to
            // are rebuilt from min and max.
            final double[] from = doubles(element, "from", 0), to = doubles(element, "to", 0);
            final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            final double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (int corner = 0; corner < 8; corner++) {
                final double[] point = this.point(new double[]{(corner & 1) == 0 ? from[0] : to[0], (corner & 2) == 0 ? from[1] : to[1], (corner & 4) == 0 ? from[2] : to[2]});
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], point[i]);
                    max[i] = Math.max(max[i], point[i]);
                }
            }
            element.add("from", array(min));
            element.add("to", array(max));
            if (element.has("rotation")) {
                final JsonObject turn = element.getAsJsonObject("rotation");
                turn.add("origin", array(this.point(doubles(turn, "origin", 0))));
                final int axis = "xyz".indexOf(turn.get("axis").getAsString());
                // The turn axis is taken as its positive side, listed in x, y, z order, and the
                // axis it lands on is written back.
                final CustomBlockCulling.Direction turned = this.direction(List.of(CustomBlockCulling.Direction.EAST, CustomBlockCulling.Direction.UP, CustomBlockCulling.Direction.SOUTH).get(axis));
                turn.addProperty("axis", "xyz".substring(turned.axis(), turned.axis() + 1));
                // The axis of a turn is mirrored with the other two axes, so an odd number of negative scales flips the angle.
                final boolean mirrored = (this.scale[0] < 0) ^ (this.scale[1] < 0) ^ (this.scale[2] < 0);
                // A turn axis that lands on a negative side reverses the angle.
                turn.addProperty("angle", turn.get("angle").getAsDouble() * (turned.positive() ? 1 : -1) * (mirrored ? -1 : 1));
            }
            final JsonObject faces = new JsonObject();
            // Faces are renamed to the side they now face, and each face object, uv and texture
            // included, is carried over unchanged.
            for (final Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                faces.add(this.direction(CustomBlockCulling.Direction.valueOf(face.getKey().toUpperCase(Locale.ROOT))).name().toLowerCase(Locale.ROOT), face.getValue());
            }
            element.add("faces", faces);
        }

    }

}
