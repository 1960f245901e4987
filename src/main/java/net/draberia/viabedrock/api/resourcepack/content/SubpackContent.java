/*
 * Presents a pack as seen with one subpack chosen. Reads check pending writes first, then the
 * chosen folder under "subpacks/", then the base pack. Every "subpacks/" path is hidden from
 * lookups and rejected on write. Writes only go into the in-memory map and never reach the source
 * through this view.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SubpackContent extends Content {

    private static final String SUBPACKS_PATH = "subpacks/";

    private final Content source;
    /**
     * Null when the selected name is empty, which turns off the subpack layer; otherwise "hd", for
     * example, gives "subpacks/hd/".
     */
    private final String selectedPrefix;
    private final Map<String, byte[]> changes = new ConcurrentHashMap<>();

    public SubpackContent(final Content source, final String selectedSubpack) {
        this.source = source;
        this.selectedPrefix = selectedSubpack.isEmpty() ? null : SUBPACKS_PATH + selectedSubpack + "/";
    }

    @Override
    public List<String> getFilesShallow(final String path, final String suffix) {
        // Keeps only direct children: with path "textures/", "textures/a.png" stays but
        // "textures/b/c.png" is dropped.
        return this.getFilesDeep(path, suffix).stream().filter(file -> !file.substring(path.length()).contains("/")).toList();
    }

    @Override
    public List<String> getFilesDeep(final String path, final String suffix) {
        // The linked set removes duplicates while keeping base files first, then subpack files,
        // then written ones.
        final LinkedHashSet<String> files = new LinkedHashSet<>();
        for (String file : this.source.getFilesDeep(path, suffix)) {
            if (!file.startsWith(SUBPACKS_PATH)) {
                files.add(file);
            }
        }
        if (this.selectedPrefix != null) {
            for (String file : this.source.getFilesDeep(this.selectedPrefix + path, suffix)) {
                // Strips the prefix so a subpack file is listed at the path it overrides.
                files.add(file.substring(this.selectedPrefix.length()));
            }
        }
        for (String file : this.changes.keySet()) {
            if (file.startsWith(path) && file.endsWith(suffix)) {
                files.add(file);
            }
        }
        return new ArrayList<>(files);
    }

    @Override
    public boolean contains(final String path) {
        if (path.startsWith(SUBPACKS_PATH)) {
            return false;
        }
        return this.changes.containsKey(path) || (this.selectedPrefix != null && this.source.contains(this.selectedPrefix + path)) || this.source.contains(path);
    }

    @Override
    public byte[] get(final String path) {
        if (path.startsWith(SUBPACKS_PATH)) {
            return null;
        }

        final byte[] modifiedData = this.changes.get(path);
        if (modifiedData != null) {
            return modifiedData;
        }

        if (this.selectedPrefix != null) {
            final byte[] subpackData = this.source.get(this.selectedPrefix + path);
            if (subpackData != null) {
                return subpackData;
            }
        }

        return this.source.get(path);
    }

    @Override
    protected boolean putBytes(final String path, final byte[] bytes) {
        if (path.startsWith(SUBPACKS_PATH)) {
            throw new IllegalArgumentException("Cannot write to a subpack path through the selected pack view: " + path);
        }
        // Returns whether the path existed in any layer before this write.
        final boolean oldValue = this.contains(path);
        this.changes.put(path, bytes);
        return oldValue;
    }

}
