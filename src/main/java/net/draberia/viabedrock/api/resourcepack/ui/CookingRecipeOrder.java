/*
 * Orders cooking recipe entries for display. registryOrder sorts by the UTF-8 bytes of each
 * identity and rejects duplicates. bookOrder keeps unlocked entries, one per output name in that
 * order, and then sorts them by priority. visibleOrder groups entries by an evaluator state. The
 * priority sort is an in-place introsort on a private copy, with median, heapSort and reheap as
 * its helpers.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class CookingRecipeOrder {

    private CookingRecipeOrder() {
    }

    /**
     * Pairs each entry with its encoded identity so the comparator does not re-encode it on every
     * comparison.
     */
    private record RegistryEntry<T>(T entry, byte[] key) {
    }

    public static <T> List<T> registryOrder(final List<T> entries, final Function<T, String> identity) {
        final List<RegistryEntry<T>> result = new ArrayList<>(entries.size());
        for (final T entry : entries) {
            result.add(new RegistryEntry<>(entry, identity.apply(entry).getBytes(StandardCharsets.UTF_8)));
        }
        // Unsigned byte order on UTF-8 matches code point order. After sorting, equal keys sit
        // next to each other, so one pass over neighbours finds every duplicate.
        result.sort((first, second) -> Arrays.compareUnsigned(first.key, second.key));
        for (int index = 1; index < result.size(); index++) {
            if (Arrays.equals(result.get(index - 1).key, result.get(index).key)) {
                throw new IllegalArgumentException("Ambiguous native cooking registry identity");
            }
        }
        return result.stream().map(RegistryEntry::entry).toList();
    }

    public static <T> List<T> bookOrder(
        final List<T> entries,
        final Function<T, String> identity,
        final Predicate<T> unlocked,
        final Function<T, String> outputName,
        final ToIntFunction<T> priority
    ) {
        final Set<String> outputs = new HashSet<>();
        // Unlocked is tested first, so a locked entry never claims an output name. Set.add then
        // fails for a repeat, which keeps only the first unlocked entry per name in registry
        // order.
        return sorted(registryOrder(entries, identity).stream()
            .filter(entry -> unlocked.test(entry) && outputs.add(outputName.apply(entry)))
            .toList(), priority);
    }

    public static <T> List<T> sorted(final List<T> entries, final ToIntFunction<T> priority) {
        final List<T> result = new ArrayList<>(entries);
        // The copy is needed because sort works in place, and the size serves as the depth budget
        // for partitioning.
        sort(result, priority, 0, result.size(), result.size());
        return List.copyOf(result);
    }

    public static <T> List<T> visibleOrder(
        final List<T> entries,
        final ToIntFunction<T> evaluation,
        final boolean filtering
    ) {
        final List<List<T>> buckets = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (final T entry : entries) {
            final int state = evaluation.applyAsInt(entry);
            if (state < 0 || state > 3) {
                throw new IllegalArgumentException("Invalid native cooking evaluator state");
            }
            // State 3 is never shown
            if (state == 3) {
                continue;
            }
            // Without filtering, states 1 and 2 share one bucket in input order. For example,
            // states [2, 0, 1] for a, b, c give [b, a, c] unfiltered and [b, c, a] filtered.
            buckets.get(filtering || state == 0 ? state : 1).add(entry);
        }
        return buckets.stream().flatMap(Collection::stream).toList();
    }

    // Introsort: quicksort with median selection, heapsort fallback and insertion sort for small ranges
    private static <T> void sort(final List<T> entries, final ToIntFunction<T> priority, int first, int last, int ideal) {
        // Ranges over 32 elements are partitioned, recursing into the smaller side and looping on
        // the larger to bound stack depth. Each partition cuts the budget to three quarters, for
        // example 100 to 50 + 25 = 75. At zero or below, the range is heap-sorted instead.
        while (last - first > 32) {
            if (ideal <= 0) {
                heapSort(entries, priority, first, last);
                return;
            }
            final int middle = first + (last - first) / 2;
            final int end = last - 1;
            // Ranges over 41 elements take the median of three medians drawn from nine samples.
            // Smaller ranges take the median of first, middle and last, which ends up in the
            // middle slot.
            if (end - first > 40) {
                final int step = (last - first) / 8;
                median(entries, priority, first, first + step, first + step * 2);
                median(entries, priority, middle - step, middle, middle + step);
                median(entries, priority, end - step * 2, end - step, end);
                median(entries, priority, first + step, middle, end - step);
            } else {
                median(entries, priority, first, middle, end);
            }

            // The pivot run [pivotFirst, pivotLast) first grows over neighbours that equal the
            // pivot.
            int pivotFirst = middle;
            int pivotLast = middle + 1;
            final int pivot = priority.applyAsInt(entries.get(middle));
            while (pivotFirst > first && priority.applyAsInt(entries.get(pivotFirst - 1)) == pivot) {
                pivotFirst--;
            }
            while (pivotLast < last && priority.applyAsInt(entries.get(pivotLast)) == pivot) {
                pivotLast++;
            }

            int upper = pivotLast;
            int lower = pivotFirst;
            // Three-way partition: upper scans right keeping keys at or above the pivot, and lower
            // scans left keeping keys at or below it, with equal keys moved into the pivot run.
            // When both sides stop on a misplaced key they swap; when one side is exhausted, the
            // run shifts by one to absorb the other side's key. Afterwards [first, pivotFirst) is
            // below the pivot and [pivotLast, last) is above it.
            while (true) {
                if (upper < last) {
                    final int key = priority.applyAsInt(entries.get(upper));
                    if (key >= pivot) {
                        if (key == pivot) {
                            Collections.swap(entries, pivotLast++, upper);
                        }
                        upper++;
                        continue;
                    }
                }
                while (lower > first) {
                    final int key = priority.applyAsInt(entries.get(lower - 1));
                    if (key > pivot) {
                        break;
                    }
                    if (key == pivot) {
                        pivotFirst--;
                        Collections.swap(entries, pivotFirst, lower - 1);
                    }
                    lower--;
                }
                if (lower == first && upper == last) {
                    ideal = (ideal >> 1) + (ideal >> 2);
                    if (pivotFirst - first < last - pivotLast) {
                        sort(entries, priority, first, pivotFirst, ideal);
                        first = pivotLast;
                    } else {
                        sort(entries, priority, pivotLast, last, ideal);
                        last = pivotFirst;
                    }
                    break;
                }
                if (lower == first) {
                    if (pivotLast != upper) {
                        Collections.swap(entries, pivotFirst, pivotLast);
                    }
                    pivotLast++;
                    Collections.swap(entries, pivotFirst++, upper++);
                    continue;
                }
                if (upper == last) {
                    lower--;
                    pivotFirst--;
                    Collections.swap(entries, lower, pivotFirst);
                    pivotLast--;
                    Collections.swap(entries, pivotFirst, pivotLast);
                } else {
                    Collections.swap(entries, upper++, --lower);
                }
            }
        }

        // Insertion sort finishes the remaining range of at most 32 elements, and the strict
        // comparison leaves equal keys in place.
        for (int index = first + 1; index < last; index++) {
            final T value = entries.get(index);
            int hole = index;
            while (hole > first && priority.applyAsInt(value) < priority.applyAsInt(entries.get(hole - 1))) {
                entries.set(hole, entries.get(hole - 1));
                hole--;
            }
            entries.set(hole, value);
        }
    }

    /**
     * Sorts three positions by priority so that middle holds their median. For example, priorities
     * 5, 1, 3 become 1, 5, 3 after the first swap and 1, 3, 5 after the second.
     */
    private static <T> void median(
        final List<T> entries,
        final ToIntFunction<T> priority,
        final int first,
        final int middle,
        final int last
    ) {
        if (priority.applyAsInt(entries.get(middle)) < priority.applyAsInt(entries.get(first))) {
            Collections.swap(entries, first, middle);
        }
        if (priority.applyAsInt(entries.get(last)) < priority.applyAsInt(entries.get(middle))) {
            Collections.swap(entries, middle, last);
            if (priority.applyAsInt(entries.get(middle)) < priority.applyAsInt(entries.get(first))) {
                Collections.swap(entries, first, middle);
            }
        }
    }

    /**
     * Builds a max-heap over offsets relative to first, then repeatedly moves the root to the end
     * of the shrinking heap, which gives ascending order.
     */
    private static <T> void heapSort(final List<T> entries, final ToIntFunction<T> priority, final int first, final int last) {
        final int size = last - first;
        for (int hole = size / 2; hole > 0; ) {
            reheap(entries, priority, first, --hole, size, entries.get(first + hole));
        }
        for (int remaining = size - 1; remaining > 0; remaining--) {
            final T value = entries.get(first + remaining);
            entries.set(first + remaining, entries.get(first));
            reheap(entries, priority, first, 0, remaining, value);
        }
    }

    /**
     * Moves the hole down to a leaf along the larger child, then sifts value back up until its
     * parent is not smaller.
     */
    private static <T> void reheap(
        final List<T> entries,
        final ToIntFunction<T> priority,
        final int first,
        int hole,
        final int bottom,
        final T value
    ) {
        final int top = hole;
        final int lastParent = (bottom - 1) / 2;
        int child = hole;
        while (child < lastParent) {
            // Starts at the right child and switches to the left one when the right is smaller.
            child = child * 2 + 2;
            if (priority.applyAsInt(entries.get(first + child)) < priority.applyAsInt(entries.get(first + child - 1))) {
                child--;
            }
            entries.set(first + hole, entries.get(first + child));
            hole = child;
        }
        // An even bottom means the last parent has only a left child, which the loop above skips.
        if (child == lastParent && bottom % 2 == 0) {
            entries.set(first + hole, entries.get(first + bottom - 1));
            hole = bottom - 1;
        }
        while (hole > top) {
            final int parent = (hole - 1) / 2;
            if (priority.applyAsInt(entries.get(first + parent)) >= priority.applyAsInt(value)) {
                break;
            }
            entries.set(first + hole, entries.get(first + parent));
            hole = parent;
        }
        entries.set(first + hole, value);
    }
}
