/*
 * Finds blocks aim assist can target and works out which of their faces the eye can see. capture
 * casts a grid of rays to the frustum's far plane: the upper half on odd ticks, after clearing,
 * and the lower half on even ticks. Cache keeps each non-excluded hit once per cell.
 * visibleTargets re-tests the cached hits from the eye and keeps those with a visible face centre.
 * cast walks cells along a segment through the World's extra and base layers, and intersect finds
 * where a segment meets a box.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CameraAimAssistBlocks {

    /**
     * The order matches intersect's face numbers, 0 -Y, 1 +Y, 2 -Z, 3 +Z, 4 -X, 5 +X, so
     * Point.face indexes this list.
     */
    private static final List<CameraPose.Vector> NORMALS = List.of(
        new CameraPose.Vector(0.0F, -1.0F, 0.0F),
        new CameraPose.Vector(0.0F, 1.0F, 0.0F),
        new CameraPose.Vector(0.0F, 0.0F, -1.0F),
        new CameraPose.Vector(0.0F, 0.0F, 1.0F),
        new CameraPose.Vector(-1.0F, 0.0F, 0.0F),
        new CameraPose.Vector(1.0F, 0.0F, 0.0F)
    );

    private final Cache cache = new Cache();

    /**
     * Cache.clear keeps a grown bucket array; reset also shrinks it back to 8.
     */
    public void reset() {
        cache.clear();
        cache.buckets = new Entry[8];
    }

    public void capture(final int tick, final CameraAimAssistFrustum frustum, final boolean liquids, final World world) {
        // An odd tick starts a fresh pass with the upper half and the next even tick adds the
        // lower half, so after that pair the cache holds hits from both halves. The truncated
        // frustum distance must be 0 to 16 or cast throws.
        if ((tick & 1) != 0) cache.clear();
        for (final CameraPose.Vector end : rays(frustum, (tick & 1) == 0)) {
            final Hit hit = cast(frustum.origin(), end, (int) frustum.distance(), false, liquids, world);
            if (hit != null && !hit.excluded) cache.add(hit);
        }
    }

    public List<Target> visibleTargets(final CameraPose.Vector eye, final float distance, final boolean liquids, final World world) {
        final List<Target> targets = new ArrayList<>();
        for (final Hit hit : cache.targets()) {
            final List<Point> points = visiblePoints(hit, eye, distance, liquids, world);
            if (!points.isEmpty()) targets.add(new Target(hit, points, CameraAimAssistTargeting.priorityScale(hit.priority)));
        }
        return List.copyOf(targets);
    }

    public List<Hit> capturedTargets() {
        return cache.targets();
    }

    /**
     * Ray ends form rows = ceil(vertical) by columns = 2 * ceil(horizontal) points, starting at
     * farCenter + right * horizontal + up * vertical and stepping back along right and up.
     * Example: both extents 2.5 give 3 rows and 6 columns, with right offsets from 2.5 down to
     * -2.5. The upper half uses up offsets 2.5, 1.5 and 0.5, and lowerHalf shifts the start by 3
     * to -0.5, -1.5 and -2.5. An extent of 0 gives no rays.
     */
    public static List<CameraPose.Vector> rays(final CameraAimAssistFrustum frustum, final boolean lowerHalf) {
        final float horizontal = frustum.horizontalExtent();
        final float vertical = frustum.verticalExtent();
        if (
            !Float.isFinite(horizontal)
                || !Float.isFinite(vertical)
                || horizontal < 0.0F
                || vertical < 0.0F
                || horizontal > 16.0F
                || vertical > 16.0F
        ) {
            throw new IllegalArgumentException("Invalid aim-assist grid extents");
        }

        final int rows = (int) Math.ceil(vertical);
        final int columns = 2 * (int) Math.ceil(horizontal);
        final CameraPose.Vector right = frustum.right();
        final CameraPose.Vector up = frustum.up();
        float x = frustum.farCenter().x() + right.x() * horizontal + up.x() * vertical;
        float y = frustum.farCenter().y() + right.y() * horizontal + up.y() * vertical;
        float z = frustum.farCenter().z() + right.z() * horizontal + up.z() * vertical;
        if (lowerHalf) {
            x -= up.x() * rows;
            y -= up.y() * rows;
            z -= up.z() * rows;
        }

        final List<CameraPose.Vector> rays = new ArrayList<>(rows * columns);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                rays.add(new CameraPose.Vector(
                    x - right.x() * column - up.x() * row,
                    y - right.y() * column - up.y() * row,
                    z - right.z() * column - up.z() * row
                ));
            }
        }
        return List.copyOf(rays);
    }

    /**
     * A face centre counts only if the eye lies strictly in front of it (a positive dot product of
     * eye minus point with the normal) and the ray from there to the eye meets no block within
     * range steps. The first three such faces in NORMALS order are kept.
     */
    public static List<Point> visiblePoints(final Hit hit, final CameraPose.Vector eye, final float range, final boolean liquids, final World world) {
        final CameraRaycast.Box box = hit.bounds;
        final float sx = (box.maxX() - box.minX()) * 0.5F;
        final float sy = (box.maxY() - box.minY()) * 0.5F;
        final float sz = (box.maxZ() - box.minZ()) * 0.5F;
        final float cx = box.minX() + sx;
        final float cy = box.minY() + sy;
        final float cz = box.minZ() + sz;
        final List<Point> points = new ArrayList<>(3);
        for (int i = 0; i < NORMALS.size(); i++) {
            final CameraPose.Vector normal = NORMALS.get(i);
            final CameraPose.Vector point = new CameraPose.Vector(cx + sx * normal.x(), cy + sy * normal.y(), cz + sz * normal.z());
            if (!((eye.x() - point.x()) * normal.x() + (eye.y() - point.y()) * normal.y() + (eye.z() - point.z()) * normal.z() > 0.0F)) continue;
            // Starting 0.001 inside the box puts the origin within it, and cast skips an
            // origin-cell base block whose bounds contain the origin, so the target, when it is
            // that block, does not hide its own face.
            final CameraPose.Vector lift = new CameraPose.Vector(point.x() - normal.x() * 0.001F, point.y() - normal.y() * 0.001F, point.z() - normal.z() * 0.001F);
            if (!world.obstructed(lift, eye, (int) range, liquids) && points.size() < 3) points.add(new Point(i, point));
        }
        return List.copyOf(points);
    }

    /**
     * Returns the first accepted block the segment enters. It returns null after maxSteps cell
     * steps, on NaN input, or on reaching the target's cell, which is never tested. exactBounds
     * chooses between the block's own box and its whole unit cell for the hit test.
     */
    public static Hit cast(
        final CameraPose.Vector origin,
        final CameraPose.Vector target,
        final int maxSteps,
        final boolean exactBounds,
        final boolean liquidsVisible,
        final World world
    ) {
        if (maxSteps < 0 || maxSteps > 16) throw new IllegalArgumentException("Invalid aim-assist ray step limit");
        if (nan(origin) || nan(target)) return null;
        int x = floor(origin.x());
        int y = floor(origin.y());
        int z = floor(origin.z());
        final int tx = floor(target.x());
        final int ty = floor(target.y());
        final int tz = floor(target.z());
        final Block first = world.base(x, y, z);
        // The origin cell is tested once, on the base layer only, against exact bounds, and only
        // when the origin lies outside them. Its cell comes from flooring the entry point, and it
        // is never marked liquid.
        if (accepted(first, liquidsVisible) && nonempty(first.bounds) && !contains(first.bounds, origin)) {
            final Surface surface = intersect(first.bounds, origin, target);
            if (surface != null) {
                final CameraPose.Vector point = surface.position;
                return new Hit(new Cell(floor(point.x()), floor(point.y()), floor(point.z())), first.bounds, surface.face, first.priority, false, false, first.excluded);
            }
        }

        float px = origin.x();
        float py = origin.y();
        float pz = origin.z();
        for (int step = 0; step < maxSteps; step++) {
            if (Float.isNaN(px) || Float.isNaN(py) || Float.isNaN(pz)) return null;
            if (x == tx && y == ty && z == tz) return null;

            // Each step enters the neighbouring cell that the remaining segment reaches first. The
            // t values are fractions of the vector from the current point to the target. An axis
            // already in the target cell gets 999, so any axis with a boundary within the segment
            // beats it.
            final float nx = x < tx ? x + 1 : x > tx ? x : 0.0F;
            final float ny = y < ty ? y + 1 : y > ty ? y : 0.0F;
            final float nz = z < tz ? z + 1 : z > tz ? z : 0.0F;
            final float dx = target.x() - px;
            final float dy = target.y() - py;
            final float dz = target.z() - pz;
            final float tMaxX = x == tx ? 999.0F : (nx - px) / dx;
            final float tMaxY = y == ty ? 999.0F : (ny - py) / dy;
            final float tMaxZ = z == tz ? 999.0F : (nz - pz) / dz;
            final float nextT;
            // x moves only when it is strictly smallest, and y only when it is strictly below z,
            // so ties favour z over y and either of them over x.
            if (tMaxY > tMaxX && tMaxZ > tMaxX) {
                x += x < tx ? 1 : -1;
                nextT = tMaxX;
                px = nx;
                py += dy * nextT;
                pz += dz * nextT;
            } else if (tMaxY < tMaxZ) {
                y += y < ty ? 1 : -1;
                nextT = tMaxY;
                px += dx * nextT;
                py = ny;
                pz += dz * nextT;
            } else {
                z += z < tz ? 1 : -1;
                nextT = tMaxZ;
                px += dx * nextT;
                py += dy * nextT;
                pz = nz;
            }

            // With liquids visible, the extra layer wins when present; otherwise the base block is
            // used, and it is skipped if it is liquid and liquids are hidden. The hit test uses
            // the whole original segment, not the current point.
            Block block = liquidsVisible ? world.extra(x, y, z) : null;
            final boolean extra = accepted(block, liquidsVisible);
            if (!extra) block = world.base(x, y, z);
            if (!accepted(block, liquidsVisible)) continue;
            final CameraRaycast.Box bounds = exactBounds ? block.bounds : cellBounds(x, y, z);
            final Surface surface = intersect(bounds, origin, target);
            // The Hit keeps the block's real bounds even when the unit cell was tested;
            // nonzeroLiquidDepth is set only for a base-layer liquid whose depth is not 0.
            if (surface != null) return new Hit(new Cell(x, y, z), block.bounds, surface.face, block.priority, extra || block.liquid, !extra && block.liquid && block.liquidDepth != 0, block.excluded);
        }
        return null;
    }

    /**
     * Keeps the crossing of the six box planes nearest to start, numbered as in NORMALS. An axis
     * whose delta squared is under 1e-7 is skipped. A crossing counts only at a fraction of 0 to 1
     * along the segment and inside the box on the other two axes. Example: start (0.5, 5, 0.5),
     * end (0.5, -5, 0.5) and a unit box at the origin put minY at fraction 0.5 and maxY at 0.4
     * with squared distance 16, so face 1 at (0.5, 1, 0.5) wins.
     */
    public static Surface intersect(final CameraRaycast.Box box, final CameraPose.Vector start, final CameraPose.Vector end) {
        if (!nonempty(box)) return null;
        final float dx = end.x() - start.x();
        final float dy = end.y() - start.y();
        final float dz = end.z() - start.z();
        CameraPose.Vector selectedPoint = null;
        int selectedFace = 0;
        float selectedDistance = Float.POSITIVE_INFINITY;
        for (int plane = 0; plane < 6; plane++) {
            final int axis = plane / 2;
            final float delta = axis == 0 ? dx : axis == 1 ? dy : dz;
            if (delta * delta < 0.0000001F) continue;
            final boolean max = (plane & 1) != 0;
            final float fixed = axis == 0 ? (max ? box.maxX() : box.minX()) : axis == 1 ? (max ? box.maxY() : box.minY()) : (max ? box.maxZ() : box.minZ());
            final float start0 = axis == 0 ? start.x() : axis == 1 ? start.y() : start.z();
            final float amount = (fixed - start0) / delta;
            if (!(amount >= 0.0F && amount <= 1.0F)) continue;
            final float x = start.x() + dx * amount;
            final float y = start.y() + dy * amount;
            final float z = start.z() + dz * amount;
            if (axis != 0 && !(x >= box.minX() && x <= box.maxX())) continue;
            if (axis != 1 && !(y >= box.minY() && y <= box.maxY())) continue;
            if (axis != 2 && !(z >= box.minZ() && z <= box.maxZ())) continue;
            final float mx = x - start.x();
            final float my = y - start.y();
            final float mz = z - start.z();
            final float distance = mx * mx + my * my + mz * mz;
            if (selectedPoint == null || distance < selectedDistance) {
                selectedPoint = new CameraPose.Vector(x, y, z);
                selectedDistance = distance;
                selectedFace = axis == 0 ? 4 + (plane & 1) : axis == 1 ? plane & 1 : 2 + (plane & 1);
            }
        }
        return selectedPoint == null ? null : new Surface(selectedPoint, selectedFace);
    }

    private static boolean accepted(final Block block, final boolean liquidsVisible) {
        return block != null && (liquidsVisible || !block.liquid);
    }

    private static CameraRaycast.Box cellBounds(final int x, final int y, final int z) {
        return new CameraRaycast.Box(Math.min(x, x + 1), Math.min(y, y + 1), Math.min(z, z + 1), Math.max(x, x + 1), Math.max(y, y + 1), Math.max(z, z + 1));
    }

    private static boolean nonempty(final CameraRaycast.Box box) {
        return box.minX() < box.maxX() && box.minY() < box.maxY() && box.minZ() < box.maxZ();
    }

    private static boolean contains(final CameraRaycast.Box box, final CameraPose.Vector point) {
        return point.x() >= box.minX() && point.x() <= box.maxX() && point.y() >= box.minY() && point.y() <= box.maxY() && point.z() >= box.minZ() && point.z() <= box.maxZ();
    }

    private static boolean nan(final CameraPose.Vector point) {
        return Float.isNaN(point.x()) || Float.isNaN(point.y()) || Float.isNaN(point.z());
    }

    private static int floor(final float value) {
        return value < (float) Integer.MIN_VALUE || value >= (float) Integer.MAX_VALUE ? Integer.MIN_VALUE : (int) Math.floor(value);
    }

    /**
     * Mixes the three per-coordinate hashes into one running value with a fixed constant and
     * shifted copies of it; Cache takes the low bits as a bucket index.
     */
    private static long hash(final Cell cell) {
        final long n = 2654435769L;
        long h = coordinateHash(cell.x) + n;
        h ^= coordinateHash(cell.y) + n + (h >>> 2) + (h << 6);
        h ^= coordinateHash(cell.z) + n + (h >>> 2) + (h << 6);
        return h;
    }

    /**
     * Xors in each of value's four bytes, lowest first, and multiplies by a fixed odd constant
     * after each one.
     */
    private static long coordinateHash(final int value) {
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < Integer.SIZE; i += Byte.SIZE) {
            h ^= value >>> i & 0xFFL;
            h *= 1099511628211L;
        }
        return h;
    }

    public record Cell(int x, int y, int z) {
    }

    public record Block(CameraRaycast.Box bounds, boolean liquid, int priority, boolean excluded, int liquidDepth) {

        public Block {
            Objects.requireNonNull(bounds);
        }
    }

    public record Hit(Cell cell, CameraRaycast.Box bounds, int face, int priority, boolean liquid, boolean nonzeroLiquidDepth, boolean excluded) {
    }

    public record Surface(CameraPose.Vector position, int face) {
    }

    public record Point(int face, CameraPose.Vector position) {
    }

    /**
     * Points are copied and must number 1 to 3, the cap that visiblePoints applies.
     */
    public record Target(Hit hit, List<Point> points, float scale) {

        public Target {
            points = List.copyOf(points);
            if (points.isEmpty() || points.size() > 3) throw new IllegalArgumentException("Invalid aim-assist face count");
        }

        public CameraAimAssistTargeting.Candidate<Target> candidate() {
            return new CameraAimAssistTargeting.Candidate<>(this, points.stream().map(Point::position).toList(), scale);
        }
    }

    public interface World {

        Block base(int x, int y, int z);

        Block extra(int x, int y, int z);

        /**
         * Any hit obstructs, excluded blocks included, and blocks are tested against their exact
         * bounds.
         */
        default boolean obstructed(final CameraPose.Vector origin, final CameraPose.Vector target, final int maxSteps, final boolean liquidsVisible) {
            return CameraAimAssistBlocks.cast(origin, target, maxSteps, true, liquidsVisible, this) != null;
        }
    }

    /**
     * Deduplicates hits by cell in entries and links them in a list where entries sharing a bucket
     * sit together, newest first; buckets holds each bucket's head in a power-of-two table.
     * targets() walks that list, so its order depends on the hashes and the bucket count, not only
     * on insertion order.
     */
    static final class Cache {

        private final Map<Cell, Entry> entries = new HashMap<>();
        private Entry[] buckets = new Entry[8];
        private Entry first;
        private Entry last;

        void clear() {
            entries.clear();
            Arrays.fill(buckets, null);
            first = last = null;
        }

        boolean add(final Hit hit) {
            if (entries.containsKey(hit.cell)) return false;
            // Below 512 buckets the table grows at least eightfold, then rounds up to a power of
            // two. Example: the 9th hit on 8 buckets gives max(9, 64) = 64 buckets; the 65th gives
            // 512; the 513th gives 1024.
            if (entries.size() + 1 > buckets.length) {
                int count = entries.size() + 1;
                if (buckets.length < 512) count = Math.max(count, buckets.length * 8);
                rehash(Integer.highestOneBit(count - 1) << 1);
            }
            final Entry entry = new Entry(hit, CameraAimAssistBlocks.hash(hit.cell));
            final int index = (int) entry.hash & buckets.length - 1;
            final Entry before = buckets[index];
            // An entry for a new bucket is appended at the tail; otherwise it goes in front of its
            // bucket's head and then becomes the head.
            insertBefore(entry, before);
            buckets[index] = entry;
            entries.put(hit.cell, entry);
            return true;
        }

        int bucketCount() {
            return buckets.length;
        }

        List<Hit> targets() {
            final List<Hit> hits = new ArrayList<>(entries.size());
            for (Entry entry = first; entry != null; entry = entry.next) hits.add(entry.hit);
            return List.copyOf(hits);
        }

        /**
         * An entry whose new bucket already has a head is unlinked and reinserted before that
         * head, while an entry opening a bucket stays in place; either way it becomes the head.
         * next is saved first, and moved entries land before the walk position, so none is visited
         * twice.
         */
        private void rehash(final int count) {
            buckets = new Entry[count];
            for (Entry entry = first, next; entry != null; entry = next) {
                next = entry.next;
                final int index = (int) entry.hash & count - 1;
                final Entry before = buckets[index];
                if (before != null) {
                    if (entry.previous != null) entry.previous.next = entry.next;
                    else first = entry.next;
                    if (entry.next != null) entry.next.previous = entry.previous;
                    else last = entry.previous;
                    insertBefore(entry, before);
                }
                buckets[index] = entry;
            }
        }

        private void insertBefore(final Entry entry, final Entry before) {
            final Entry prior = before == null ? last : before.previous;
            entry.previous = prior;
            entry.next = before;
            if (prior != null) prior.next = entry;
            else first = entry;
            if (before != null) before.previous = entry;
            else last = entry;
        }
    }

    /**
     * hash is kept so that rehash can re-index entries without recomputing it.
     */
    private static final class Entry {

        private final Hit hit;
        private final long hash;
        private Entry previous;
        private Entry next;

        private Entry(final Hit hit, final long hash) {
            this.hit = hit;
            this.hash = hash;
        }
    }
}
