/*
 * Keeps the prediction bookkeeping for each connection: the latest unconsumed prediction, a ring
 * buffer pairing recent Bedrock input ticks with client frame ids, the teleport id counter, and
 * the player's posture. record and take pass one prediction at a time to the code that builds the
 * next input. remember appends each sent input tick to the ring, and acceptsCorrectionTick,
 * oldestInputTick and clientFrame read it to map a server correction tick back to a client frame.
 * configureHistory resizes and empties the ring and drops the pending prediction.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.EnumSet;
import java.util.Set;

import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.SneakingInputState;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;

public final class PlayerPredictionStorage implements StorableObject {

    private static final int DEFAULT_HISTORY_SIZE = 512;

    /**
     * Parallel arrays; historyIndex is the next slot to write and historyCount the number of valid
     * slots, at most the array length.
     */
    private long[] inputTicks = new long[DEFAULT_HISTORY_SIZE];
    private long[] clientFrames = new long[DEFAULT_HISTORY_SIZE];
    private int historyIndex;
    private int historyCount;
    private PlayerPrediction pending;
    /**
     * Highest frame id accepted by record; starting at -1 lets frame 0 through.
     */
    private long lastFrame = -1L;
    // Tick and client frame of the most recently remembered input.
    private long inputTick;
    private long inputFrame = -1L;
    private PlayerPosture posture = PlayerPosture.STANDING;
    private final SneakingInputState sneakingInput = new SneakingInputState();
    // Java teleport ids of the corrections sent; 0 stays free for vehicle corrections.
    private int teleportId;

    public SneakingInputState sneakingInput() {
        return this.sneakingInput;
    }

    public void record(final PlayerPrediction prediction) {
        // Frame ids not above the last recorded one are ignored, so a repeated or out-of-order
        // frame cannot replace a newer pending prediction.
        if (prediction.frameId() <= this.lastFrame) return;
        this.lastFrame = prediction.frameId();
        this.pending = prediction;
    }

    public void discardPending() {
        this.pending = null;
    }

    public PlayerPrediction take() {
        final PlayerPrediction prediction = this.pending;
        this.pending = null;
        return prediction;
    }

    public void configureHistory(final int maxTicksNetIds) {
        // Sizes are clamped to 1..1000, e.g. 0 gives a one-slot history.
        final int size = Math.clamp(maxTicksNetIds, 1, 1000);
        this.inputTicks = new long[size];
        this.clientFrames = new long[size];
        this.historyIndex = 0;
        this.historyCount = 0;
        this.inputTick = 0;
        this.inputFrame = -1;
        this.discardPending();
    }

    public void remember(final long inputTick, final PlayerPrediction prediction) {
        // Example: with tick 5 last remembered, remembering tick 7 empties the history, so 7
        // becomes the only entry.
        if (this.historyCount != 0 && inputTick != this.inputTick + 1L) {
            // A non-consecutive tick invalidates the recorded history.
            this.historyIndex = 0;
            this.historyCount = 0;
        }
        this.inputTick = inputTick;
        // A null prediction stores -1 as its frame, which clientFrame then returns for that tick
        // just as for a missing tick.
        this.inputFrame = prediction == null ? -1L : prediction.frameId();
        this.inputTicks[this.historyIndex] = inputTick;
        this.clientFrames[this.historyIndex] = this.inputFrame;
        this.historyIndex = (this.historyIndex + 1) % this.inputTicks.length;
        this.historyCount = Math.min(this.historyCount + 1, this.inputTicks.length);
    }

    public boolean acceptsCorrectionTick(final long tick) {
        if (tick == 0 || this.historyCount == 0) return false;
        // The oldest slot lies historyCount slots behind the write index; with length 512, index 3
        // and count 10 this gives (3 - 10 + 512) % 512 = 505.
        final int oldest = (this.historyIndex - this.historyCount + this.inputTicks.length) % this.inputTicks.length;
        // Ticks are compared unsigned; tick 0 and an empty history are refused.
        return Long.compareUnsigned(tick, this.inputTicks[oldest]) >= 0;
    }

    public long inputTick() {
        return this.inputTick;
    }

    public long oldestInputTick() {
        return this.historyCount == 0 ? 0 : this.inputTicks[(this.historyIndex - this.historyCount + this.inputTicks.length) % this.inputTicks.length];
    }

    public long inputFrame() {
        return this.inputFrame;
    }

    public long clientFrame(final long inputTick) {
        // Searches from newest to oldest and returns -1 when the tick is not in the history.
        for (int offset = 1; offset <= this.historyCount; offset++) {
            final int index = (this.historyIndex - offset + this.inputTicks.length) % this.inputTicks.length;
            if (this.inputTicks[index] == inputTick) return this.clientFrames[index];
        }
        return -1L;
    }

    /**
     * Pre-incremented, so the first id is 1 and this counter never hands out 0.
     */
    public int nextTeleportId() {
        return ++this.teleportId;
    }

    /**
     * Whether the Java client's answer is to the latest teleport sent.
     */
    public boolean isLatestTeleport(final int teleportId) {
        return teleportId == this.teleportId;
    }

    public PlayerPosture posture() {
        return this.posture;
    }

    /**
     * Reports only the swimming, crawling and sneaking flags that differ from the stored posture,
     * then stores the new one; moving from a posture that only sneaks to one that only crawls
     * gives StopSneaking and StartCrawling.
     */
    public Set<PlayerAuthInputData> postureTransitions(final PlayerPosture posture) {
        final Set<PlayerAuthInputData> transitions = EnumSet.noneOf(PlayerAuthInputData.class);
        if (this.posture.swimming() != posture.swimming()) {
            transitions.add(posture.swimming() ? PlayerAuthInputData.StartSwimming : PlayerAuthInputData.StopSwimming);
        }
        if (this.posture.crawling() != posture.crawling()) {
            transitions.add(posture.crawling() ? PlayerAuthInputData.StartCrawling : PlayerAuthInputData.StopCrawling);
        }
        if (this.posture.sneaking() != posture.sneaking()) {
            transitions.add(posture.sneaking() ? PlayerAuthInputData.StartSneaking : PlayerAuthInputData.StopSneaking);
        }
        this.posture = posture;
        return transitions;
    }

}
