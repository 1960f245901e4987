/*
 * Sorts packs topologically with Kahn's algorithm, using a min-heap of original indexes to break
 * ties, and rejects cycles with IllegalStateException.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class ResourcePackStack {

    private ResourcePackStack() {
    }

    /// Orders a server stack so that every pack appears before the packs it
    /// depends on. Among packs that are ready at the same time, the earlier
    /// server position wins.
    public static List<ResourcePack> orderTopToBottom(final List<ResourcePack> packs) {
        final Map<ResourcePack.Key, Integer> index = new HashMap<>();
        for (int i = 0; i < packs.size(); i++) {
            // Duplicate keys resolve to their first position. Later duplicates are still emitted,
            // but dependencies never point at them.
            index.putIfAbsent(packs.get(i).key(), i);
        }

        final List<List<Integer>> outgoing = new ArrayList<>(packs.size());
        final int[] indegree = new int[packs.size()];
        for (int i = 0; i < packs.size(); i++) {
            outgoing.add(new ArrayList<>());
        }
        for (int child = 0; child < packs.size(); child++) {
            for (final ResourcePack.Key dependency : packs.get(child).dependencies()) {
                final Integer parent = index.get(dependency);
                // Unknown keys, self-dependencies and repeated dependencies are skipped, so each
                // edge is counted once here and decremented once below.
                if (parent == null || parent == child || outgoing.get(child).contains(parent)) {
                    continue;
                }
                outgoing.get(child).add(parent);
                // indegree counts how many packs depend on a pack, so only packs that nothing
                // depends on start out ready.
                indegree[parent]++;
            }
        }

        // Example: if A and B both depend on C, C's indegree is 2, so A and B are emitted first
        // and C only after both.
        final PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < packs.size(); i++) {
            if (indegree[i] == 0) {
                ready.add(i);
            }
        }

        final List<ResourcePack> ordered = new ArrayList<>(packs.size());
        while (!ready.isEmpty()) {
            final int next = ready.remove();
            ordered.add(packs.get(next));
            for (final int parent : outgoing.get(next)) {
                if (--indegree[parent] == 0) {
                    ready.add(parent);
                }
            }
        }
        // Packs on a cycle never reach indegree 0. For example, A and B depending on each other
        // leave nothing ready, which gives a shorter list.
        if (ordered.size() != packs.size()) {
            throw new IllegalStateException("Cyclic resource pack dependencies in server stack");
        }
        return ordered;
    }

}
