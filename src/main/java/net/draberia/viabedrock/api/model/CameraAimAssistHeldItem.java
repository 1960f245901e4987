/*
 * Caches the category and liquid flag that the policies give for the held item under a preset. It
 * looks them up again only when the item changes or the cached category is empty, and reports each
 * lookup through recheckExclusions.
 */
package net.draberia.viabedrock.api.model;

/** Tracks whether held-item exclusions must be recalculated or may reuse the previous result. */
public final class CameraAimAssistHeldItem {

    private String item = "";
    private String category = "";
    private boolean liquidItem;
    private boolean targetLiquids;
    private boolean recheckExclusions;

    public void capture(final int tick, final boolean removed, final String identifier, final String preset, final CameraAimAssistPolicies policies, final boolean inLiquid) {
        // Even ticks and removed items leave every field unchanged, including the recheck flag.
        if ((tick & 1) == 0 || removed) return;
        this.recheckExclusions = false;
        if (!this.item.equals(identifier) || this.category.isEmpty()) {
            this.item = identifier;
            this.category = policies.category(preset, identifier);
            this.liquidItem = policies.liquidItem(preset, identifier);
            this.recheckExclusions = true;
        }
        // Liquids are targeted only with a liquid item while the eye is outside liquid.
        this.targetLiquids = this.liquidItem && !inLiquid;
    }

    public String item() {
        return this.item;
    }

    public String category() {
        return this.category;
    }

    public boolean liquidItem() {
        return this.liquidItem;
    }

    public boolean targetLiquids() {
        return this.targetLiquids;
    }

    public boolean recheckExclusions() {
        return this.recheckExclusions;
    }
}
