/*
 * Computes axis-aligned boxes for a fence at block coordinates x, y, z from its four connection
 * flags: collision boxes 1.5 high, an outline 1 high and a camera box 1.5 high. Each box covers
 * the 0.375..0.625 post on both horizontal axes and reaches the block edge on each connected side.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

public record BedrockFenceGeometry(boolean north, boolean east, boolean south, boolean west) {

    public List<Box> collisionBoxes(final int x, final int y, final int z) {
        final List<Box> boxes = new ArrayList<>(2);
        // North and south share one box along Z, and east and west share one along X, so a fence
        // connected north and east yields two boxes; north alone gives Z from z+0 to z+0.625.
        if (this.north || this.south) {
            add(boxes, box(x, y, z, 0.375F, this.north ? 0F : 0.375F, 0.625F, this.south ? 1F : 0.625F, 1.5F));
        }
        if (this.east || this.west) {
            add(boxes, box(x, y, z, this.west ? 0F : 0.375F, 0.375F, this.east ? 1F : 0.625F, 0.625F, 1.5F));
        }
        // A fence with no connections still gets the bare post box, so the list is never empty.
        if (!this.north && !this.east && !this.south && !this.west) {
            add(boxes, box(x, y, z, 0.375F, 0.375F, 0.625F, 0.625F, 1.5F));
        }
        return List.copyOf(boxes);
    }

    public Box outline(final int x, final int y, final int z) {
        return envelope(x, y, z, 1F);
    }

    public Box cameraCollision(final int x, final int y, final int z) {
        return envelope(x, y, z, 1.5F);
    }

    private Box envelope(final int x, final int y, final int z, final float height) {
        // Unlike collisionBoxes, this is a single box spanning every connected side; a fence
        // connected north and east gets X 0.375..1 by Z 0..0.625, including the corner it does not
        // occupy.
        return box(x, y, z, this.west ? 0F : 0.375F, this.north ? 0F : 0.375F, this.east ? 1F : 0.625F, this.south ? 1F : 0.625F, height);
    }

    private static Box box(final int x, final int y, final int z, final float minX, final float minZ, final float maxX, final float maxZ, final float height) {
        return new Box(x + minX, y, z + minZ, x + maxX, y + height, z + maxZ);
    }

    private static void add(final List<Box> boxes, final Box box) {
        if (box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ) {
            boxes.add(box);
        }
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

}
