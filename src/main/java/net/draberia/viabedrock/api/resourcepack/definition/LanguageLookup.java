/*
 * Wraps a byte-keyed translation lookup so that a missed key is retried with ASCII letters
 * lowercased. Successful retries are cached under the decoded original key. For example,
 * Item.Apple misses and item.apple is tried next.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.draberia.viabedrock.api.io.NbtUtf8;

public final class LanguageLookup implements Function<byte[], byte[]> {

    private final Function<byte[], byte[]> primary;
    private final Map<String, byte[]> folded = new ConcurrentHashMap<>();

    public LanguageLookup(final Function<byte[], byte[]> primary) {
        this.primary = primary;
    }

    @Override
    public byte[] apply(final byte[] key) {
        // An empty key never reaches the primary lookup.
        if (key.length == 0) {
            return null;
        }
        // An exact match takes priority over the cache. Results are cloned so that callers cannot
        // alter arrays held by the primary lookup or by the cache.
        final byte[] exact = this.primary.apply(key);
        if (exact != null) {
            return exact.clone();
        }
        final String cacheKey = NbtUtf8.decode(key);
        final byte[] cached = this.folded.get(cacheKey);
        if (cached != null) {
            return cached.clone();
        }
        final byte[] lowercase = key.clone();
        for (int i = 0; i < lowercase.length; i++) {
            if (lowercase[i] >= 'A' && lowercase[i] <= 'Z') {
                lowercase[i] += 32;
            }
        }
        final byte[] result = this.primary.apply(lowercase);
        // Misses are not cached, so an unknown key queries the primary lookup twice on every call.
        if (result == null) {
            return null;
        }
        // putIfAbsent keeps the first stored value when threads race. Nothing ever clears the
        // cache.
        this.folded.putIfAbsent(cacheKey, result.clone());
        return result.clone();
    }

}
