/*
 * Tracks, from a recorded start time, which parts of the player's inventory the server has resent,
 * and tells the caller when every required part has arrived. begin arms it, observe is fed each
 * container update and returns true once the main inventory, the cursor and any requested armor
 * and offhand are refreshed, hasTimedOut lets the caller give up waiting, and reset disarms it.
 */
package net.draberia.viabedrock.protocol.storage;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.ArmorContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.container.player.OffhandContainer;

final class InventoryRequestRecovery {

    /**
     * Zero means inactive, so a begin call with a time of zero leaves the tracker inactive.
     */
    private long startedAtNanos;
    private boolean inventoryRefreshed;
    private boolean cursorRefreshed;
    private boolean armorRequired;
    private boolean armorRefreshed;
    private boolean offhandRequired;
    private boolean offhandRefreshed;

    void begin(final long nowNanos, final boolean armorRequired, final boolean offhandRequired) {
        this.startedAtNanos = nowNanos;
        this.inventoryRefreshed = false;
        this.cursorRefreshed = false;
        this.armorRequired = armorRequired;
        this.armorRefreshed = false;
        this.offhandRequired = offhandRequired;
        this.offhandRefreshed = false;
    }

    boolean isActive() {
        return this.startedAtNanos != 0;
    }

    boolean hasTimedOut(final long nowNanos, final long timeoutNanos) {
        // Example: started at 100, now 600 and a timeout of 500 gives 500 >= 500, so it has timed
        // out.
        return isActive() && nowNanos - this.startedAtNanos >= timeoutNanos;
    }

    boolean observe(final Container container, final Container hudContainer, final boolean complete, final int slot) {
        if (!isActive()) return false;

        if (complete && container instanceof InventoryContainer) this.inventoryRefreshed = true;
        // The cursor lives in HUD slot 0, so either a full HUD update or a single update of slot 0
        // counts.
        if (container == hudContainer && (complete || slot == 0)) this.cursorRefreshed = true;
        if (complete && container instanceof ArmorContainer) this.armorRefreshed = true;
        // Offhand is also satisfied by a single update of its slot 0, while inventory and armor
        // need a complete update.
        if (container instanceof OffhandContainer && (complete || slot == 0)) this.offhandRefreshed = true;
        return this.inventoryRefreshed
                && this.cursorRefreshed
                && (!this.armorRequired || this.armorRefreshed)
                && (!this.offhandRequired || this.offhandRefreshed);
    }

    void reset() {
        this.startedAtNanos = 0;
        this.inventoryRefreshed = false;
        this.cursorRefreshed = false;
        this.armorRequired = false;
        this.armorRefreshed = false;
        this.offhandRequired = false;
        this.offhandRefreshed = false;
    }
}
