/*
 * Logs chunk block-mapping warnings, printing each distinct warning once until 64 distinct ones
 * have been seen. Each public entry point wraps its arguments in a Warning record, and the
 * record's value equality deduplicates warnings through a shared set. report decides under a lock
 * whether to log, then logs outside the lock.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ChunkMappingDiagnostics {

    /**
     * Cap on distinct warnings: once the set holds this many, every later report returns without
     * logging.
     */
    private static final int LIMIT = 64;

    private final Set<Warning> reported = new HashSet<>();
    private final Logger logger;

    ChunkMappingDiagnostics(final Logger logger) {
        this.logger = logger;
    }

    void missingBlock(final int state) {
        this.report(new Warning(Kind.MISSING_BLOCK, state, 0));
    }

    void missingWaterloggedBlock(final int state) {
        this.report(new Warning(Kind.MISSING_WATERLOGGED_BLOCK, state, 0));
    }

    void invalidSecondaryLayer(final int primary, final int secondary) {
        this.report(new Warning(Kind.INVALID_SECONDARY_LAYER, primary, secondary));
    }

    private void report(final Warning warning) {
        final boolean suppressing;
        synchronized (this.reported) {
            // A full set and an already-present equal warning both stop here, because add returns
            // false for the duplicate. For example, with 63 stored, a new warning raises the size
            // to 64, so suppressing is true and the notice follows once.
            if (this.reported.size() >= LIMIT || !this.reported.add(warning)) return;
            suppressing = this.reported.size() == LIMIT;
        }
        this.logger.log(Level.WARNING, switch (warning.kind()) {
            case MISSING_BLOCK -> "Missing block state: " + warning.first();
            case MISSING_WATERLOGGED_BLOCK -> "Missing waterlogged block state: " + warning.first();
            case INVALID_SECONDARY_LAYER -> "Invalid layer 2 block state. L1: " + warning.first() + ", L2: " + warning.second();
        });
        if (suppressing) {
            this.logger.log(Level.WARNING, "Further chunk block mapping warnings are suppressed for this dimension tracker");
        }
    }

    private enum Kind { MISSING_BLOCK, MISSING_WATERLOGGED_BLOCK, INVALID_SECONDARY_LAYER }
    private record Warning(Kind kind, int first, int second) {}

}
