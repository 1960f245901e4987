/*
 * Per-connection holder that waits for one expected pack id and reports its load result once
 * through the completion callback.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.UUID;
import java.util.function.Consumer;

public final class CustomBlockPackStorage implements StorableObject {

    private final Consumer<Boolean> completion;
    private UUID packId;
    private boolean completed;

    public CustomBlockPackStorage(final Consumer<Boolean> completion) {
        this.completion = completion;
    }

    public void expect(final UUID packId) {
        this.packId = packId;
    }

    /**
     * Returns false if already completed, if no id is expected yet, or if the id differs; the
     * callback thus runs at most once.
     */
    public boolean complete(final UUID packId, final boolean loaded) {
        if (completed || this.packId == null || !this.packId.equals(packId)) return false;

        completed = true;
        completion.accept(loaded);
        return true;
    }

}
