/*
 * Parses a binary voxel shape registry into an immutable Snapshot of bit-packed shapes, a map from
 * names to shape indices, and a count of custom shapes. read validates each count, length and
 * coordinate as it goes and throws IllegalArgumentException on the first violation. The new
 * snapshot is assigned only at the end, so a failed read leaves the previous one in place. Readers
 * take the whole snapshot from the volatile field, so they never see a half-parsed registry.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class VoxelShapeRegistry implements StorableObject {

    private static final int MAX_SHAPES = 8192, MAX_CUSTOM_SHAPES = 4500, MAX_BYTES = 64 * 1024 * 1024;

    /**
     * The registry starts empty. It is replaced as a whole by each successful read.
     */
    private volatile Snapshot snapshot = new Snapshot(List.of(), Map.of(), 0);

    public Snapshot snapshot() {
        return this.snapshot;
    }

    public void read(final ByteBuf input) {
        if (input.readableBytes() > MAX_BYTES) {
            throw new IllegalArgumentException("Voxel shape registry exceeds the byte limit");
        }
        final int shapeCount = count(input, MAX_SHAPES);
        final List<Shape> shapes = new ArrayList<>(shapeCount);
        for (int i = 0; i < shapeCount; i++) {
            final int xSize = input.readUnsignedByte(), ySize = input.readUnsignedByte(), zSize = input.readUnsignedByte();
            // One bit per cell, rounded up to whole bytes
            final int expectedBytes = (xSize * ySize * zSize + 7) / 8;
            // The declared byte length must equal the computed length exactly. For example, a
            // 3×1×1 shape needs (3+7)/8 = 1 byte, and a 16×16×16 shape needs 512 bytes. Even the
            // largest 255³ grid stays well within int range.
            if (count(input, expectedBytes) != expectedBytes || input.readableBytes() < expectedBytes) {
                throw new IllegalArgumentException("Invalid voxel cell storage length");
            }
            final byte[] cells = new byte[expectedBytes];
            input.readBytes(cells);
            // After the cells come three boundary lists, for x, y and z, each holding one more
            // float than that axis has cells.
            shapes.add(new Shape(xSize, ySize, zSize, cells, coordinates(input, xSize), coordinates(input, ySize), coordinates(input, zSize)));
        }
        final int nameCount = count(input, MAX_SHAPES);
        final Map<String, Integer> names = new LinkedHashMap<>();
        for (int i = 0; i < nameCount; i++) {
            final String name = BedrockTypes.STRING.read(input);
            final int handle = input.readUnsignedShortLE();
            // Names must be non-blank, at most 4096 characters long, point at an already-parsed
            // shape, and be unique. A repeated name fails through putIfAbsent returning the
            // earlier handle.
            if (name.isBlank() || name.length() > 4096 || handle >= shapes.size() || names.putIfAbsent(name, handle) != null) {
                throw new IllegalArgumentException("Invalid voxel shape name mapping");
            }
        }
        final int customCount = input.readUnsignedShortLE();
        // The custom count cannot exceed the number of names. Any bytes left after it make the
        // whole registry invalid.
        if (customCount > MAX_CUSTOM_SHAPES || customCount > names.size() || input.isReadable()) {
            throw new IllegalArgumentException("Invalid voxel shape registry trailer");
        }
        this.snapshot = new Snapshot(shapes, names, customCount);
    }

    private static int count(final ByteBuf input, final int maximum) {
        final int count = BedrockTypes.UNSIGNED_VAR_INT.read(input);
        // Rejects negative results as well as values above the caller's limit. Callers that need
        // an exact length compare the result afterwards.
        if (count < 0 || count > maximum) throw new IllegalArgumentException("Voxel shape array exceeds its limit");
        return count;
    }

    private static List<Float> coordinates(final ByteBuf input, final int cells) {
        // An axis of n cells needs exactly n+1 boundaries, at 4 bytes each. For example, 2 cells
        // need 3 floats, or 12 bytes. An axis of 0 cells still needs one boundary.
        if (count(input, cells + 1) != cells + 1 || input.readableBytes() < (cells + 1) * 4) {
            throw new IllegalArgumentException("Invalid voxel coordinate count");
        }
        final List<Float> coordinates = new ArrayList<>(cells + 1);
        // Starting at negative infinity lets any finite first value through, while every later
        // value must be greater than the one before it.
        float previous = Float.NEGATIVE_INFINITY;
        // Boundaries must be finite and strictly increasing
        for (int i = 0; i <= cells; i++) {
            final float coordinate = input.readFloatLE();
            if (!Float.isFinite(coordinate) || coordinate <= previous) throw new IllegalArgumentException("Invalid voxel coordinate boundary");
            coordinates.add(coordinate);
            previous = coordinate;
        }
        return List.copyOf(coordinates);
    }

    public record Snapshot(List<Shape> shapes, Map<String, Integer> names, int customShapeCount) {
        /**
         * The copies make the snapshot immutable. shape returns null for a name that has no
         * mapping.
         */
        public Snapshot {
            shapes = List.copyOf(shapes);
            names = Map.copyOf(names);
        }
        public Shape shape(final String name) {
            final Integer handle = this.names.get(name);
            return handle != null ? this.shapes.get(handle) : null;
        }
    }

    public record Shape(int xSize, int ySize, int zSize, byte[] cells, List<Float> xCoordinates, List<Float> yCoordinates, List<Float> zCoordinates) {
        public Shape {
            // Cells are cloned on the way in and on the way out, so callers can never change a
            // shape's bits.
            cells = cells.clone();
            xCoordinates = List.copyOf(xCoordinates);
            yCoordinates = List.copyOf(yCoordinates);
            zCoordinates = List.copyOf(zCoordinates);
        }
        public byte[] cells() {
            return cells.clone();
        }
        public boolean occupied(final int x, final int y, final int z) {
            if (x < 0 || x >= this.xSize || y < 0 || y >= this.ySize || z < 0 || z >= this.zSize) {
                throw new IndexOutOfBoundsException("Voxel cell outside the grid");
            }
            // Cells are laid out x-major, then y, then z, least significant bit first within each
            // byte. With ySize 2 and zSize 3, cell (1,0,2) is index (1·2+0)·3+2 = 8, which is bit
            // 0 of byte 1.
            final int index = (x * this.ySize + y) * this.zSize + z;
            return (this.cells[index / 8] & (1 << (index % 8))) != 0;
        }
    }
}
