/*
 * Orders block predictions by sequence number and decides which can be acknowledged. A prediction
 * becomes ready 50 ms after an update touches one of its positions, or times out one second after
 * being added. pollAcknowledgement drains ready or timed-out predictions from the lowest sequence
 * up and reports the highest one drained.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.Collection;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

final class BlockPredictionQueue {
    private static final long UPDATE_SETTLE_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    private static final long RESPONSE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(1L);

    private final NavigableMap<Integer, Prediction> predictions = new TreeMap<>();

    void add(final int sequence, final Set<BlockPosition> positions, final long now) {
        // Sequences of zero or below are ignored; reusing a sequence replaces its prediction.
        if (sequence > 0) this.predictions.put(sequence, new Prediction(positions, now + RESPONSE_TIMEOUT_NANOS));
    }

    void observeUpdates(final Collection<BlockPosition> positions, final long now) {
        for (final Prediction prediction : this.predictions.values()) {
            // Once a prediction is scheduled, later updates do not push its readiness back.
            if (prediction.readyAt != Long.MAX_VALUE) continue;
            for (final BlockPosition position : positions) {
                if (!prediction.positions.contains(position)) continue;
                prediction.readyAt = now + UPDATE_SETTLE_NANOS;
                break;
            }
        }
    }

    /**
     * Stops at the first head that is neither ready nor past its deadline, so later ready
     * predictions wait behind it; e.g. with 3 ready, 4 pending and 5 ready, it returns 3 and keeps
     * 4 and 5. Returns -1 when nothing was drained.
     */
    int pollAcknowledgement(final long now) {
        int sequence = -1;
        while (!this.predictions.isEmpty()) {
            final Prediction first = this.predictions.firstEntry().getValue();
            if (now < first.readyAt && now < first.deadline) break;
            sequence = this.predictions.pollFirstEntry().getKey();
        }
        return sequence;
    }

    private static final class Prediction {
        private final Set<BlockPosition> positions;
        private final long deadline;
        /**
         * Long.MAX_VALUE marks a prediction that no update has touched yet.
         */
        private long readyAt = Long.MAX_VALUE;

        private Prediction(final Set<BlockPosition> positions, final long deadline) {
            this.positions = Set.copyOf(positions);
            this.deadline = deadline;
        }
    }
}
