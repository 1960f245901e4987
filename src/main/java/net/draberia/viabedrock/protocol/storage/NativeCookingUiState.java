/*
 * Keeps the state of one player's open cooking menu (furnace, blast furnace or smoker) and sends
 * it to a client mod over custom payload channels, either as a full menu snapshot or as a small
 * progress update. An opening calls begin, which binds the state to the current container and its
 * generation; later calls to update then send progress only while the last message still matches
 * every revision, item, option, selection and UI it was built from, and a new snapshot otherwise.
 * Recipe-book input goes through handleAction, which tracks press/release gestures and controller
 * focus and starts recipe placement on the container. The publishing and handlingAction flags stop
 * the two paths from running inside each other, and clear drops everything once the menu is lost
 * or a publish fails.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingControl;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.ItemCookingProperties;
import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public final class NativeCookingUiState extends StoredObject {

    /**
     * Holds exactly one of a full message or a progress update; publish uses whichever is set to
     * pick the channel.
     */
    public record Publication(NativeCookingMessage message, NativeCookingProgress progress) {
        public Publication {
            // Parses as (message == null) == (progress == null), so both null and both set are
            // rejected.
            if (message == null == (progress == null)) throw new IllegalArgumentException("Cooking publication requires exactly one update");
        }
    }

    /**
     * Counts menu openings; begin increments it and clear never resets it, so every opening in a
     * connection gets a distinct sequence.
     */
    private long sequence;
    private InventoryTracker inventoryOwner;
    private FurnaceContainer container;
    /**
     * Container generation captured at begin; ownsMenu compares it so a reopened container of the
     * same object is not mistaken for this menu.
     */
    private long generation;
    private ContainerUi.Title title;
    private CookingRecipeCatalog catalog;
    private CookingUi ui;
    private FurnaceOptions options;
    private NativeCookingMessage message;
    /**
     * Copies of the station, player and cursor items taken when the last snapshot was built;
     * currentAuthority compares them with the live arrays to spot any change.
     */
    private BedrockItem[] stationItems;
    private BedrockItem[] playerItems;
    private BedrockItem[] cursorItems;
    /**
     * Server data revision that was last published; progress is only sent when the container's
     * value differs from this.
     */
    private long dataRevision;
    /**
     * Reentrancy guards: publish refuses to run while an action is handled and the reverse, so
     * updates triggered by recipe placement are suppressed until the action returns.
     */
    private boolean publishing;
    private boolean handlingAction;
    /**
     * The PRIMARY press that started a recipe placement; later phases of the same gesture are
     * accepted while it is set.
     */
    private NativeCookingAction gesture;
    /**
     * Controller-mode PRIMARY action in phase 1, remembered so a following press may proceed with
     * an item on the cursor and its release can be consumed.
     */
    private NativeCookingAction focus;
    private Set<String> gestureCommands = Set.of();
    /**
     * Highest request sequence accepted; any action at or below it is rejected, so repeated or
     * reordered requests are ignored.
     */
    private long lastRequestSequence;
    /**
     * Selection the client should show; publishedSelection is the one in the last message, and a
     * difference forces a new snapshot.
     */
    private CookingUi.Selection selection = new CookingUi.Selection("", -1);
    private CookingUi.Selection publishedSelection;
    private boolean actionsAdvertised;

    public NativeCookingUiState(final UserConnection user) {
        super(user);
    }

    /**
     * All four conditions are needed: both presentation channels registered, PLAY state and
     * server-authoritative inventory.
     */
    public static boolean enabled(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return channels != null
            && channels.hasChannel("viabedrock:native_cooking")
            && channels.hasChannel("viabedrock:native_cooking_progress")
            && user.getProtocolInfo().getClientState() == State.PLAY
            && user.get(GameSessionStorage.class).isInventoryServerAuthoritative();
    }

    /**
     * Actions additionally need the action result channel to be registered.
     */
    public static boolean actionsEnabled(final UserConnection user) {
        return enabled(user) && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_action_result_v5");
    }

    /**
     * Sends register or unregister for the action channel only when availability differs from what
     * was last advertised; outside PLAY the flag is reset without sending, so the next PLAY call
     * registers again.
     */
    public void refreshActionCapability() {
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.actionsAdvertised = false;
            this.clearActions();
            return;
        }
        final boolean available = actionsEnabled(this.user());
        // Pending gesture state is dropped whenever actions are unavailable, even if nothing needs
        // to be unregistered.
        if (!available) this.clearActions();
        if (available == this.actionsAdvertised) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_action_v5".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.actionsAdvertised = available;
    }

    private void clearActions() {
        this.gesture = null;
        this.focus = null;
        this.gestureCommands = Set.of();
        this.selection = new CookingUi.Selection("", -1);
    }

    /**
     * Capability is refreshed before the first message so the client learns about the action
     * channel before it sees the menu.
     */
    public static void sendOpening(final UserConnection user, final ContainerUi.Title title) {
        final NativeCookingUiState state = user.get(NativeCookingUiState.class);
        if (state == null) return;
        state.refreshActionCapability();
        if (enabled(user)) state.publish(() -> state.begin(title));
    }

    /**
     * When the feature is no longer enabled, actions are unregistered and the menu state is
     * dropped instead of publishing.
     */
    public static void sendUpdate(final UserConnection user) {
        final NativeCookingUiState state = user.get(NativeCookingUiState.class);
        if (state == null || state.container == null) return;
        if (enabled(user)) state.publish(state::update);
        else {
            state.refreshActionCapability();
            state.clear();
        }
    }

    /**
     * Sends the wrapped packet at once and cancels it so it is not sent a second time; the client
     * thus receives the underlying change before the cooking update built from it.
     */
    public static void after(final PacketWrapper wrapper) {
        final NativeCookingUiState state = wrapper.user().get(NativeCookingUiState.class);
        if (state == null || state.container == null) return;
        if (!wrapper.isCancelled()) {
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
        }
        sendUpdate(wrapper.user());
    }

    /**
     * A null publication means nothing changed. Any RuntimeException, including the stale-snapshot
     * check in snapshot, clears the state, so no further updates are sent until the next opening.
     */
    private void publish(final Supplier<Publication> update) {
        if (this.publishing || this.handlingAction) return;
        this.publishing = true;
        try {
            final Publication publication = update.get();
            if (publication == null) return;
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            if (publication.message != null) {
                packet.write(Types.STRING, "viabedrock:native_cooking");
                packet.write(NativeCookingMessage.TYPE, publication.message);
            } else {
                packet.write(Types.STRING, "viabedrock:native_cooking_progress");
                packet.write(NativeCookingProgress.TYPE, publication.progress);
            }
            packet.send(BedrockProtocol.class);
        } catch (final RuntimeException unsupported) {
            this.clear();
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unable to publish native cooking presentation", unsupported);
        } finally {
            this.publishing = false;
        }
    }

    /**
     * Clears first, then refuses when the current container is not a furnace type, a close is
     * pending or the sequence is exhausted; on success the first publication is a full snapshot
     * because message is null.
     */
    public Publication begin(final ContainerUi.Title title) {
        this.clear();
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        if (!(inventory.getCurrentContainer() instanceof final FurnaceContainer cooking)
            || inventory.getPendingCloseContainer() != null
            || this.sequence == Long.MAX_VALUE) return null;
        this.sequence++;
        this.inventoryOwner = inventory;
        this.container = cooking;
        this.generation = inventory.currentContainerGeneration();
        this.title = Objects.requireNonNull(title);
        return this.update();
    }

    /**
     * Picks the cheapest publication: nothing, progress only, or a full snapshot.
     */
    public Publication update() {
        if (!this.ownsMenu()) {
            this.clear();
            return null;
        }
        // Nothing is sent while the container's server revision is still 0.
        if (this.container.serverRevision() == 0L) return null;
        // When the last message still matches everything, only progress can differ; an unchanged
        // data revision yields null.
        if (this.message != null && this.currentAuthority()) {
            if (this.dataRevision == this.container.serverDataRevision()) return null;
            this.dataRevision = this.container.serverDataRevision();
            return new Publication(null, new NativeCookingProgress(
                this.message.menuId(),
                this.message.sequence(),
                this.message.updateSequence(),
                this.dataRevision,
                CookingUi.Progress.fromProperties(this.container.getData())));
        }
        // A full snapshot would need updateSequence + 1, so an exhausted counter drops the menu
        // instead of overflowing.
        if (this.message != null && this.message.updateSequence() == Long.MAX_VALUE) {
            this.clear();
            return null;
        }
        // Reached when no message exists yet or something the message depends on changed; for
        // example, after a slot change with updateSequence 5 the new message carries 6.
        return new Publication(this.snapshot(), null);
    }

    /**
     * A control is current when it equals the control derived from the last message for the same
     * mode and that message still matches the live state.
     */
    public boolean current(final NativeCookingControl control) {
        return this.message != null
            && this.currentAuthority()
            && NativeCookingControl.forMessage(this.message, control.mode()).equals(control);
    }

    /**
     * An action is checked as an ACTIVATE control built from its identifying fields.
     */
    public boolean current(final NativeCookingAction action) {
        return this.current(new NativeCookingControl(
            action.menuId(),
            action.sequence(),
            action.updateSequence(),
            action.menuRevision(),
            action.inventoryRevision(),
            action.cursorRevision(),
            NativeCookingControl.Mode.ACTIVATE));
    }

    /**
     * Returns whether the action was accepted; a call made while publishing or already handling an
     * action is refused.
     */
    public boolean handleAction(final NativeCookingAction action) {
        if (this.handlingAction || this.publishing) return false;
        this.handlingAction = true;
        try {
            return this.applyAction(action);
        } finally {
            this.handlingAction = false;
        }
    }

    /**
     * Actions are dropped outside server-authoritative inventory, when the menu is no longer
     * owned, or when their request sequence is not newer than the last accepted one.
     */
    private boolean applyAction(final NativeCookingAction action) {
        if (!this.user().get(GameSessionStorage.class).isInventoryServerAuthoritative()
            || !this.ownsMenu()
            || action.requestSequence() <= this.lastRequestSequence) return false;
        // A PRIMARY release while focus is set must belong to the focused gesture and only
        // consumes it.
        if (action.eventPhase() == 2
            && this.focus != null
            && action.mode() == NativeCookingAction.Mode.PRIMARY) {
            if (!sameGesture(this.focus, action)) return false;
            this.focus = null;
            this.lastRequestSequence = action.requestSequence();
            return true;
        }
        // Follow-up phases of the active gesture are accepted without re-checking the message, as
        // long as their button is allowed for that recipe; a release that is not TERTIARY ends the
        // gesture and resets the selection.
        if (action.eventPhase() != 0
            && this.gesture != null
            && sameGesture(this.gesture, action)
            && this.gestureCommands.contains(action.mode().button())) {
            this.lastRequestSequence = action.requestSequence();
            if (action.eventPhase() == 2 && action.mode() != NativeCookingAction.Mode.TERTIARY) {
                this.gesture = null;
                this.gestureCommands = Set.of();
                this.selection = new CookingUi.Selection("", -1);
            }
            return true;
        }
        // Every other action must match the currently published message.
        if (!this.current(action)) return false;

        final CookingUi.MenuView view = this.message.view();
        final CookingUi.RecipeActionScope scope = CookingUi.actionScope(this.ui.resolve(view), view.book());
        // The button must be one the resolved UI allows for this recipe; unknown recipes allow
        // nothing.
        if (!scope.actions().getOrDefault(action.recipeId(), Set.of()).contains(action.mode().button())) return false;
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        // No new placement starts while the request tracker refuses one or a click is being
        // predicted.
        if (!requests.canStartRecipePlacement() || requests.isPredictingClick()) return false;

        // A new PRIMARY press starts a recipe placement.
        if (action.mode() == NativeCookingAction.Mode.PRIMARY && action.eventPhase() == 0) {
            // Without focus, the cursor slot (HUD item 0) must be empty.
            if (this.focus == null && !this.user().get(InventoryTracker.class).getHudContainer().getItem(0).isEmpty()) return false;
            // Captured before calling the container, which may change state; the checks after the
            // call reject the action if the menu was replaced meanwhile.
            final FurnaceContainer expectedContainer = this.container;
            final long expectedGeneration = this.generation;
            final long expectedSequence = this.sequence;
            if (this.gesture != null || !this.container.handleNativeRecipeSelection(
                this.catalog,
                this.catalog.recipe(action.recipeId()),
                this.focus != null)) return false;
            if (!this.ownsMenu()
                || this.container != expectedContainer
                || this.generation != expectedGeneration
                || this.sequence != expectedSequence) return false;
            // The selection index is the recipe's position among the book's recipes that are
            // visible, kept in book list order.
            final List<CookingUi.Recipe> visible = view.book().recipes().stream()
                .filter(recipe -> view.book().visibleRecipes().contains(recipe.id()))
                .toList();
            for (int index = 0; index < visible.size(); index++) {
                if (visible.get(index).id() == action.recipeId()) {
                    this.selection = new CookingUi.Selection("recipe_book", index);
                    break;
                }
            }
            this.focus = null;
            this.gesture = action;
            this.gestureCommands = scope.actions().get(action.recipeId());
            this.lastRequestSequence = action.requestSequence();
            return true;
        }
        // Any other accepted action only records focus for a controller-mode PRIMARY in phase 1
        // when no gesture or focus exists; otherwise it is consumed with no effect.
        if (this.gesture == null
            && this.focus == null
            && action.mode() == NativeCookingAction.Mode.PRIMARY
            && action.controllerInputMode() == 2
            && action.eventPhase() == 1) this.focus = action;
        this.lastRequestSequence = action.requestSequence();
        return true;
    }

    /**
     * Mode, event phase and request sequence are left out, so press, hold and release of one
     * gesture match.
     */
    private static boolean sameGesture(final NativeCookingAction original, final NativeCookingAction action) {
        return original.menuId() == action.menuId()
            && original.sequence() == action.sequence()
            && original.updateSequence() == action.updateSequence()
            && original.menuRevision() == action.menuRevision()
            && original.inventoryRevision() == action.inventoryRevision()
            && original.cursorRevision() == action.cursorRevision()
            && original.recipeId() == action.recipeId()
            && original.controllerInputMode() == action.controllerInputMode();
    }

    /**
     * True only while the same tracker still shows the same container in the same generation and
     * no close is pending.
     */
    private boolean ownsMenu() {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        return this.container != null
            && inventory == this.inventoryOwner
            && inventory.getCurrentContainer() == this.container
            && inventory.currentContainerGeneration() == this.generation
            && inventory.getPendingCloseContainer() == null;
    }

    /**
     * True when the last message still describes exactly what the client would build now; any
     * mismatch in catalog, revisions, items, selection, options or UI makes update send a full
     * snapshot.
     */
    private boolean currentAuthority() {
        if (!this.ownsMenu()
            || this.catalog == null
            || !this.catalog.current(this.user().get(CraftingDataTracker.class))) return false;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        return this.container.serverRevision() == this.message.menuRevision()
            && inventory.getInventoryContainer().serverRevision() == this.message.inventoryRevision()
            && inventory.getHudContainer().serverRevision() == this.message.cursorRevision()
            && Arrays.equals(this.stationItems, this.container.getItems())
            && Arrays.equals(this.playerItems, inventory.getInventoryContainer().getItems())
            && Arrays.equals(this.cursorItems, inventory.getHudContainer().getItems())
            && Objects.equals(this.publishedSelection, this.selection)
            && Objects.equals(this.options, this.preferences())
            && this.ui == this.user().get(ResourcePackStorage.class).getCookingUi();
    }

    /**
     * Builds a full menu message. All inputs are captured first, then verified again at the end,
     * and fields are only committed when nothing changed in between.
     */
    private NativeCookingMessage snapshot() {
        final FurnaceContainer expectedContainer = this.container;
        final long expectedGeneration = this.generation;
        final long expectedSequence = this.sequence;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        final CookingRecipeCatalog catalog = this.container.recipeCatalog();
        final CookingUi ui = this.user().get(ResourcePackStorage.class).getCookingUi();
        final FurnaceOptions options = this.preferences();
        final CookingUi.Selection selectionBefore = this.selection;
        final NativeCookingAction gesture = this.gesture;
        // Copies let later changes to the live arrays be detected by Arrays.equals.
        final BedrockItem[] stationItems = copy(this.container.getItems());
        final BedrockItem[] playerItems = copy(inventory.getInventoryContainer().getItems());
        final BedrockItem[] cursorItems = copy(inventory.getHudContainer().getItems());
        final long menuRevision = this.container.serverRevision();
        final long inventoryRevision = inventory.getInventoryContainer().serverRevision();
        final long cursorRevision = inventory.getHudContainer().serverRevision();
        final boolean filtering = options != null && options.filtering();

        final List<CookingUi.Recipe> recipes = new ArrayList<>();
        final Map<Integer, Item> previews = new HashMap<>();
        final Map<Integer, ItemCookingProperties.Category> categories = new HashMap<>();
        // Each catalog entry's recipe is treated as shapeless, and its first result is the output
        // shown.
        for (final CraftingDataTracker.CatalogEntry entry : catalog.entries()) {
            final Recipe recipe = entry.data().recipe();
            final BedrockItem output = ((ShapelessRecipe) recipe).getResults().getFirst();
            final String identifier = items.getItemRegistry().definition(output.identifier()).identifier();
            final int evaluation = this.container.recipeAvailability(catalog, entry.data(), filtering, true);
            recipes.add(new CookingUi.Recipe(
                entry.id(),
                recipe.getUniqueId(),
                recipe.getPriority(),
                entry.unlocked(),
                identifier.substring(identifier.indexOf(':') + 1),
                evaluation,
                Map.of("#container_item_background", new JsonPrimitive(evaluation))
            ));
            previews.put(entry.id(), items.javaItem(output.copy()));
            categories.put(entry.id(), items.cookingProperties(output).category());
        }
        // Book order is derived from unique id, unlock state, output name and priority.
        final List<CookingUi.Recipe> ordered = CookingRecipeOrder.bookOrder(
            recipes,
            CookingUi.Recipe::uniqueId,
            CookingUi.Recipe::unlocked,
            CookingUi.Recipe::outputName,
            CookingUi.Recipe::priority);

        final int food = count(ordered, categories, ItemCookingProperties.Category.FOOD);
        final int ordinary = count(ordered, categories, ItemCookingProperties.Category.ITEMS);
        final int blocks = count(ordered, categories, ItemCookingProperties.Category.BLOCKS);
        final CookingUi.Family family = this.family();
        // Tab 0 means no stored choice: furnaces take the first tab navigation offers for the
        // category counts, other families use 4.
        int tab = options == null ? 0 : options.leftTab();
        if (tab == 0) tab = family == CookingUi.Family.FURNACE ? CookingNavigation.tabs(false, food, ordinary, blocks).getFirst() : 4;
        final Set<Integer> visible = new HashSet<>();
        // Tab 4 shows every recipe, tabs 1 to 3 show one category (tab 2 shows ITEMS), and any
        // other value shows none.
        for (final CookingUi.Recipe recipe : ordered) {
            if (tab == 4 || tab >= 1 && tab <= 3 && categoryTab(categories.get(recipe.id())) == tab) visible.add(recipe.id());
        }
        final List<CookingUi.Recipe> displayed = CookingRecipeOrder.visibleOrder(
            ordered,
            CookingUi.Recipe::evaluation,
            filtering
        ).stream().filter(recipe -> visible.contains(recipe.id())).toList();
        // Without an active gesture the selection is empty; with one it is the gesture recipe's
        // index in the displayed list, or empty if that recipe is no longer shown.
        CookingUi.Selection selection = new CookingUi.Selection("", -1);
        if (gesture != null) {
            for (int index = 0; index < displayed.size(); index++) {
                if (displayed.get(index).id() == gesture.recipeId()) {
                    selection = new CookingUi.Selection("recipe_book", index);
                    break;
                }
            }
        }

        // Layout defaults to 2 when no options are stored.
        final CookingUi.Book book = new CookingUi.Book(
            options == null ? 2 : options.layout(),
            false,
            tab,
            filtering,
            food,
            ordinary,
            blocks,
            CookingNavigation.tabLabel(tab, family, filtering),
            "",
            selection,
            recipes,
            visible
        );

        // 39 slots: three station slots first, then 36 player slots numbered from 3.
        final List<ContainerUi.Slot> slots = new ArrayList<>(39);
        for (int slot = 0; slot < 3; slot++) slots.add(new ContainerUi.Slot(slot, count(stationItems[slot], false)));
        for (int slot = 0; slot < 36; slot++) {
            // Main inventory rows first, followed by the hotbar
            final int inventorySlot = slot < 27 ? slot + 9 : slot - 27;
            slots.add(new ContainerUi.Slot(slot + 3, count(playerItems[inventorySlot], false)));
        }
        final CookingUi.MenuView view = new CookingUi.MenuView(
            Byte.toUnsignedInt(this.container.javaContainerId()),
            family,
            this.title,
            slots,
            count(cursorItems[0], true),
            CookingUi.Progress.fromProperties(this.container.getData()),
            book
        );
        // Update sequences start at 1 for a new opening and go up by one with each snapshot.
        final NativeCookingMessage next = NativeCookingMessage.create(
            ui,
            view,
            expectedSequence,
            this.message == null ? 1L : this.message.updateSequence() + 1L,
            menuRevision,
            inventoryRevision,
            cursorRevision,
            previews
        );
        // The state may have changed while items were converted; refuse to publish a stale snapshot
        if (this.container != expectedContainer
            || this.generation != expectedGeneration
            || this.sequence != expectedSequence
            || !this.ownsMenu()
            || !catalog.current(this.user().get(CraftingDataTracker.class))
            || menuRevision != this.container.serverRevision()
            || inventoryRevision != inventory.getInventoryContainer().serverRevision()
            || cursorRevision != inventory.getHudContainer().serverRevision()
            || !Arrays.equals(stationItems, this.container.getItems())
            || !Arrays.equals(playerItems, inventory.getInventoryContainer().getItems())
            || !Arrays.equals(cursorItems, inventory.getHudContainer().getItems())
            || !Objects.equals(options, this.preferences())
            || gesture != this.gesture
            || !selectionBefore.equals(this.selection)
            || ui != this.user().get(ResourcePackStorage.class).getCookingUi()) {
            // publish catches this and clears the state.
            throw new IllegalStateException("Cooking authority changed during item conversion");
        }
        // Committed only after the check, so a rejected snapshot leaves the previous message and
        // copies untouched.
        this.stationItems = stationItems;
        this.catalog = catalog;
        this.ui = ui;
        this.options = options;
        this.selection = selection;
        this.publishedSelection = selection;
        this.playerItems = playerItems;
        this.cursorItems = cursorItems;
        this.dataRevision = this.container.serverDataRevision();
        this.message = next;
        return next;
    }

    /**
     * Each family reads its own stored options: furnace 1, blast furnace 2, smoker 3.
     */
    private FurnaceOptions preferences() {
        return this.user().get(InventoryOptionsStorage.class).options(switch (this.family()) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        });
    }

    /**
     * Any other container type is an error; begin only binds furnace containers.
     */
    private CookingUi.Family family() {
        return switch (this.container.type()) {
            case FURNACE -> CookingUi.Family.FURNACE;
            case BLAST_FURNACE -> CookingUi.Family.BLAST_FURNACE;
            case SMOKER -> CookingUi.Family.SMOKER;
            default -> throw new IllegalStateException("Not a cooking menu");
        };
    }

    private static BedrockItem[] copy(final BedrockItem[] items) {
        return Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    private static int categoryTab(final ItemCookingProperties.Category category) {
        return switch (category) {
            case FOOD -> 1;
            case ITEMS -> 2;
            case BLOCKS -> 3;
        };
    }

    /**
     * Counts recipes whose output falls in the given category; recipes without a category entry
     * count in none.
     */
    private static int count(
        final List<CookingUi.Recipe> recipes,
        final Map<Integer, ItemCookingProperties.Category> categories,
        final ItemCookingProperties.Category category
    ) {
        return (int) recipes.stream().filter(recipe -> categories.get(recipe.id()) == category).count();
    }

    /**
     * Cursor and slot stacks use different UI binding keys for the same amount.
     */
    private static Map<String, JsonElement> count(final BedrockItem item, final boolean cursor) {
        return Map.of(
            cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
            new JsonPrimitive(item.amount())
        );
    }

    /**
     * The opening sequence and the advertised flag survive, so later openings keep increasing and
     * no extra register is sent; the request sequence restarts at 0.
     */
    public void clear() {
        this.inventoryOwner = null;
        this.container = null;
        this.title = null;
        this.catalog = null;
        this.ui = null;
        this.options = null;
        this.message = null;
        this.stationItems = null;
        this.playerItems = null;
        this.cursorItems = null;
        this.clearActions();
        this.lastRequestSequence = 0L;
        this.publishedSelection = null;
    }
}
