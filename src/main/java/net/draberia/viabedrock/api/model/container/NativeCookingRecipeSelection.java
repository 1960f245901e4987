/*
 * Plans the moves that load a three-slot furnace-style station for a cooking recipe. Each move is
 * first simulated on copies of the station slots and the 36 player slots. Planner holds those
 * copies, records each Transfer in order, and keeps a history snapshot of player items that
 * travels between calls inside Selection. Asking twice in a row for the same output takes the
 * ingredient and output slots back out. An ingredient that already fits is left alone. Otherwise
 * the input with the most available items is loaded from the fuel slot, the hotbar and the main
 * inventory. Nothing is applied here; the caller executes the returned transfers.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.ByteTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class NativeCookingRecipeSelection {

    private NativeCookingRecipeSelection() {
    }

    public static Plan plan(final FurnaceContainer station, final InventoryContainer inventory, final List<BedrockItem> inputs, final BedrockItem output, final Selection previous,
                            final ToIntFunction<BedrockItem> maximum, final Function<BedrockItem, ItemRecipeKey> identity,
                            final BiPredicate<BedrockItem, BedrockItem> recipeMatches, final BiPredicate<BedrockItem, BedrockItem> matches,
                            final BiPredicate<BedrockItem, BedrockItem> canMerge) {
        // Returns null for a station that is not 3 slots, an inventory that is not 36 slots, no
        // inputs, or an empty output. previous must not be null, because its output is read
        // directly.
        if (station.size() != 3 || inventory.size() != 36 || inputs == null || inputs.isEmpty() || output.isEmpty()) {
            return null;
        }
        final Planner planner = new Planner(station, inventory, previous, maximum, matches, canMerge);
        // A repeat of the last selected output acts as a toggle: both slots are returned and the
        // new Selection has an empty output, so the next request loads again.
        if (!previous.output.isEmpty() && matches.test(previous.output, output)) {
            planner.returnSlot(0);
            planner.returnSlot(2);
            return planner.finish(BedrockItem.empty());
        }
        final BedrockItem ingredient = planner.stationItems[0];
        // An ingredient already accepted by some input produces no transfers. The output is
        // recorded, and the history is carried forward unchanged.
        if (!ingredient.isEmpty() && inputs.stream().anyMatch(input -> matches.test(input, ingredient))) {
            return planner.finish(output);
        }

        // Providers are searched as fuel slot 1, then hotbar slots 0 to 8, then main slots 9 to
        // 35; end is exclusive. Each provider shares the planner's live array, so moves already
        // planned are visible to it.
        final List<Provider> providers = List.of(
                new Provider(station, planner.stationItems, 1, 2, ContainerEnumName.FurnaceFuelContainer),
                new Provider(inventory, planner.playerItems, 0, 9, ContainerEnumName.HotbarContainer),
                new Provider(inventory, planner.playerItems, 9, 36, ContainerEnumName.InventoryContainer)
        );
        CookingRecipeSources.Result<Provider> best = null;
        BedrockItem selected = inputs.getFirst();
        // Pick the input with the largest available amount across all providers
        for (final BedrockItem input : inputs) {
            final CookingRecipeSources.Result<Provider> candidates = CookingRecipeSources.collect(providers, Provider::items,
                    identity, item -> recipeMatches.test(input, item));
            if (best == null || candidates.amount() > best.amount()) {
                best = candidates;
                selected = input;
            }
        }
        // The current ingredient is sent back when nothing is available, when the slot is empty (a
        // no-op), or when its identifier differs from the selected input.
        if (best.amount() == 0 || ingredient.isEmpty() || ingredient.identifier() != selected.identifier()) {
            planner.returnSlot(0);
        }
        // Source slots are relative to the provider's range, so begin is added. The full source
        // amount is requested, and move trims it to the space left in slot 0. The loop stops once
        // slot 0 holds something that does not match the next source, for example a returned
        // ingredient that stayed put.
        for (final CookingRecipeSources.Source<Provider> reference : best.sources()) {
            final Provider provider = reference.container();
            final int slot = provider.begin + reference.slot();
            final BedrockItem source = provider.contents[slot];
            final BedrockItem current = planner.stationItems[0];
            if (!current.isEmpty() && !matches.test(current, source)) {
                break;
            }
            planner.move(new Slot(provider.owner, slot, provider.collection),
                    new Slot(station, 0, station.getFullContainerName(0).name()), source.amount());
        }
        // The output slot is cleared after the ingredient is loaded, so the output's return pass
        // sees the updated player slots.
        planner.returnSlot(2);
        return planner.finish(output);
    }

    private static BedrockItem[] copies(final BedrockItem[] items) {
        return Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    /**
     * True when there is no tag, no byte-valued lock entry, or a lock byte of 0.
     */
    private static boolean unlocked(final BedrockItem item) {
        return item.tag() == null || !(item.tag().get("minecraft:item_lock") instanceof ByteTag lock) || lock.asByte() == 0;
    }

    /**
     * Taking 3 from 10 leaves a copy with 7. Taking all of it gives an empty item.
     */
    public static BedrockItem remainder(final BedrockItem source, final int count) {
        if (source.amount() == count) {
            return BedrockItem.empty();
        }
        final BedrockItem remaining = source.copy();
        remaining.setAmount(source.amount() - count);
        return remaining;
    }

    /**
     * The constructor copies the output and history, so later changes to the caller's items do not
     * leak into a stored selection. The default selection has an empty output and no history, and
     * Planner turns that into 36 empty slots.
     */
    public static final class Selection {

        private final BedrockItem output;
        private final BedrockItem[] history;

        public Selection() {
            this(BedrockItem.empty(), null);
        }

        private Selection(final BedrockItem output, final BedrockItem[] history) {
            this.output = output.copy();
            this.history = history == null ? null : copies(history);
        }

    }

    public record Slot(Container owner, int index, ContainerEnumName collection) {
    }

    public record Transfer(Slot source, Slot destination, int count) {
    }

    /**
     * Stored as an immutable copy. List.copyOf throws on null elements.
     */
    public record Plan(List<Transfer> transfers, Selection selection) {

        public Plan {
            transfers = List.copyOf(transfers);
        }
    }

    /**
     * items() returns a copy of only the begin to end range, so slot indices in collection results
     * are relative to begin.
     */
    private record Provider(Container owner, BedrockItem[] contents, int begin,
                            int end, ContainerEnumName collection) {

        private BedrockItem[] items() {
            return Arrays.copyOfRange(this.contents, this.begin, this.end);
        }
    }

    /**
     * Owns working copies of both containers. Every planned move updates these copies, and no live
     * container is touched.
     */
    private static final class Planner {

        private final FurnaceContainer station;
        private final InventoryContainer player;
        private final BedrockItem[] stationItems;
        private final BedrockItem[] playerItems;
        private BedrockItem[] history;
        private final ToIntFunction<BedrockItem> maximum;
        private final BiPredicate<BedrockItem, BedrockItem> matches;
        private final BiPredicate<BedrockItem, BedrockItem> canMerge;
        private final List<Transfer> transfers = new ArrayList<>();

        private Planner(final FurnaceContainer station, final InventoryContainer player, final Selection previous,
                        final ToIntFunction<BedrockItem> maximum, final BiPredicate<BedrockItem, BedrockItem> matches,
                        final BiPredicate<BedrockItem, BedrockItem> canMerge) {
            this.station = station;
            this.player = player;
            this.stationItems = copies(station.getItems());
            this.playerItems = copies(player.getItems());
            this.history = previous.history == null ? BedrockItem.emptyArray(36) : copies(previous.history);
            this.maximum = maximum;
            this.matches = matches;
            this.canMerge = canMerge;
        }

        private Plan finish(final BedrockItem output) {
            return new Plan(this.transfers, new Selection(output, this.history));
        }

        /**
         * First tries to put a stack back where the history snapshot says it came from, visiting
         * player slots 9 to 35 and then 0 to 8. It only tops a slot up to its remembered amount:
         * stored 16 and current 10 requests 6. Leftovers then go first into non-empty slots that
         * accept a merge, then into empty slots. Anything still left stays in the station slot.
         */
        private void returnSlot(final int slot) {
            final Slot source = new Slot(this.station, slot, this.station.getFullContainerName(slot).name());
            // Restore remembered stacks first, visiting the main inventory before wrapping around to the hotbar
            for (int index = 9; index < 45 && !stationItems[slot].isEmpty(); index++) {
                final int destination = index % 36;
                final BedrockItem stored = this.history[destination];
                final BedrockItem current = this.playerItems[destination];
                if (!stored.isEmpty() && this.matches.test(stored, stationItems[slot])
                        && (current.isEmpty() || this.matches.test(stored, current)) && stored.amount() > current.amount()) {
                    move(source, new Slot(this.player, destination,
                            destination < 9 ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer),
                            stored.amount() - current.amount());
                }
            }
            for (final boolean merge : new boolean[]{true, false}) {
                for (int destination = 0; destination < 36 && !stationItems[slot].isEmpty(); destination++) {
                    final BedrockItem target = this.playerItems[destination];
                    if (merge ? !target.isEmpty() : target.isEmpty()) {
                        move(source, new Slot(this.player, destination, ContainerEnumName.CombinedHotbarAndInventoryContainer),
                                stationItems[slot].amount());
                    }
                }
            }
            // Every return replaces the history with the player layout after the return, so a
            // later return can put items back where this one left them.
            this.history = copies(this.playerItems);
        }

        /**
         * Does nothing, silently, when the source is empty, either stack is locked, the
         * destination refuses the item, or the stacks cannot merge. The capacity comes from the
         * destination stack, or from the source when the destination is empty, and is capped at
         * 255. For example, requested 20, from 12, capacity 64 and to 60 give min(12, 4) = 4.
         */
        private void move(final Slot source, final Slot destination, final int requested) {
            final BedrockItem[] sourceItems = source.owner == this.station ? this.stationItems : this.playerItems;
            final BedrockItem[] destinationItems = destination.owner == this.station ? this.stationItems : this.playerItems;
            final BedrockItem from = sourceItems[source.index];
            final BedrockItem to = destinationItems[destination.index];
            if (from.isEmpty() || !unlocked(from) || !unlocked(to) || !destination.owner.canPlaceItem(destination.index, from)
                    || (!to.isEmpty() && !this.canMerge.test(from, to))) {
                return;
            }
            final int capacity = this.maximum.applyAsInt(to.isEmpty() ? from : to);
            final int count = Math.min(Math.min(requested, from.amount()), Math.min(0xFF, capacity) - to.amount());
            if (count <= 0) {
                return;
            }
            this.transfers.add(new Transfer(source, destination, count));
            final BedrockItem moved = to.isEmpty() ? from.copy() : to.copy();
            moved.setAmount(to.amount() + count);
            destinationItems[destination.index] = moved;
            sourceItems[source.index] = remainder(from, count);
        }
    }

}
