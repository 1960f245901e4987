package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;

/**
 * A Bedrock pack: its key and version, the subpack the server selected, and its files once they
 * are known (downloaded in chunks or loaded from the cache).
 */
public class ResourcePack {

    private final Key key;
    private final String version;
    private String subpackName = "";
    private Content content;

    private byte[] compressedData;
    private int chunkSize;
    private int receivedChunks;
    private int chunkCount;

    public ResourcePack(final Key key, final String version) {
        this.key = key;
        this.version = version;
    }

    public ResourcePack(final Key key, final String version, final Content content) {
        this(key, version);
        this.content = content;
    }

    public Key key() {
        return this.key;
    }

    public String version() {
        return this.version;
    }

    public String subpackName() {
        return this.subpackName;
    }

    /**
     * A non-empty name shows the files of that subpack over the root.
     */
    public void setSubpackName(final String subpackName) {
        this.subpackName = subpackName;
    }

    public Content content() {
        if (this.content == null || this.subpackName.isEmpty()) return this.content;
        return new SubpackContent(this.content, this.subpackName);
    }

    /**
     * The files as downloaded, without the subpack view: what the provider caches.
     */
    public Content rawContent() {
        return this.content;
    }

    public boolean isLoaded() {
        return this.content != null;
    }

    /**
     * The keys named in manifest.json's dependencies.
     */
    public List<Key> dependencies() {
        final List<Key> dependencies = new ArrayList<>();
        if (this.content == null || !this.content.contains("manifest.json")) return dependencies;
        final JsonObject manifest = this.content.getJson("manifest.json");
        if (manifest.has("dependencies") && manifest.get("dependencies").isJsonArray()) {
            for (final JsonElement dependency : manifest.getAsJsonArray("dependencies")) {
                if (dependency.isJsonObject() && dependency.getAsJsonObject().has("uuid")) {
                    try {
                        dependencies.add(new Key(UUID.fromString(dependency.getAsJsonObject().get("uuid").getAsString())));
                    } catch (final IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * Starts a download of the given compressed size in chunks of chunkSize bytes.
     */
    public void startDownload(final int chunkSize, final int chunkCount, final long size) {
        if (chunkSize <= 0 || chunkCount <= 0 || size <= 0 || size > Integer.MAX_VALUE || (long) chunkSize * chunkCount < size) {
            throw new IllegalArgumentException("Invalid resource pack data info for " + this.key);
        }
        this.compressedData = new byte[(int) size];
        this.chunkSize = chunkSize;
        this.chunkCount = chunkCount;
        this.receivedChunks = 0;
    }

    public int chunkCount() {
        return this.chunkCount;
    }

    public int receivedChunks() {
        return this.receivedChunks;
    }

    /**
     * Chunks must come in order, each at its own offset. Returns true when the last one completed
     * the pack, whose files are then read.
     */
    public boolean processChunk(final int index, final long offset, final byte[] data) throws IOException {
        if (this.compressedData == null || index != this.receivedChunks || offset != (long) index * this.chunkSize || offset + data.length > this.compressedData.length) {
            throw new IllegalStateException("Resource pack chunk " + index + " of " + this.key + " is out of order");
        }
        System.arraycopy(data, 0, this.compressedData, (int) offset, data.length);
        if (++this.receivedChunks < this.chunkCount) return false;
        this.content = new ZipContent(this.compressedData);
        this.compressedData = null;
        return true;
    }

    @Override
    public String toString() {
        return this.key.id() + "_" + this.version;
    }

    /**
     * A pack's identity: the UUID of its manifest header.
     */
    public record Key(UUID id) {

        @Override
        public String toString() {
            return this.id.toString();
        }

    }

}
