/*
 * Keeps the resource packs the server announced, the ordered pack stack, and the definitions built
 * from that stack. addPack registers packs by key. setPackStack fixes the stack order, records
 * which packs came from the server, and rebuilds every definition, so the getters return objects
 * built for the latest stack. The constructor runs setPackStack with two empty lists, so the
 * definition getters return built objects even before any stack is set. Custom block visuals are
 * set on their own and are left untouched when the stack changes.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.definition.BlockCullingDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ScoreboardUiDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextFormattingDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * The packs the server announced, the pack stack once it is known, and the definitions read from
 * the stack. Until the stack arrives it is empty and the definitions hold only built-in data.
 */
public class ResourcePackStorage extends StoredObject {

    /**
     * LinkedHashMap keeps announcement order for getPacks. A pack whose key is already present
     * replaces the earlier one but keeps that entry's original position.
     */
    private final Map<ResourcePack.Key, ResourcePack> packs = new LinkedHashMap<>();
    private List<ResourcePack> packStackTopToBottom = List.of();
    private List<ResourcePack> packStackBottomToTop = List.of();
    /**
     * Identity-based set, so isServerPack matches only the exact instances passed in as server
     * packs, not packs that merely compare equal.
     */
    private final Set<ResourcePack> serverPacks = Collections.newSetFromMap(new IdentityHashMap<>());

    private TextDefinitions texts;
    private TextFormattingDefinitions textFormatting;
    private ScoreboardUiDefinitions scoreboardUi;
    private JsonUiProgram jsonUiProgram;
    private CookingUi cookingUi;
    private TextureDefinitions textures;
    private ItemDefinitions items;
    private BlockCullingDefinitions blockCulling;
    private VoxelShapeRegistry.Snapshot voxelShapes;
    private Map<Integer, CustomBlockVisual> customBlockVisuals = Map.of();

    public ResourcePackStorage(final UserConnection user) {
        super(user);
        // Runs the full rebuild once with empty stacks so every definition exists from
        // construction on. super has already set the connection, which the voxel shape lookup
        // reads.
        this.setPackStack(List.of(), List.of());
    }

    public void addPack(final ResourcePack pack) {
        this.packs.put(pack.key(), pack);
    }

    public ResourcePack getPack(final ResourcePack.Key key) {
        return this.packs.get(key);
    }

    public Collection<ResourcePack> getPacks() {
        return this.packs.values();
    }

    /**
     * Sets the stack (the server's packs top to bottom over the built-in ones) and rebuilds every
     * definition in the order their constructors read each other.
     */
    public void setPackStack(final List<ResourcePack> serverTopToBottom, final List<ResourcePack> builtinTopToBottom) {
        // Server packs come first so they sit above the built-in ones. For example, server [A, B]
        // and built-in [C] give top-to-bottom [A, B, C] and bottom-to-top [C, B, A].
        final List<ResourcePack> stack = new ArrayList<>(serverTopToBottom);
        stack.addAll(builtinTopToBottom);
        this.packStackTopToBottom = List.copyOf(stack);
        this.packStackBottomToTop = List.copyOf(stack.reversed());
        // Cleared before refilling, so a pack from an earlier stack no longer counts as a server
        // pack.
        this.serverPacks.clear();
        this.serverPacks.addAll(serverTopToBottom);

        // Built only after the stack fields above are updated. The order of these constructions
        // follows the note that constructors read each other, so moving a line may hand a
        // constructor an older or missing definition.
        this.texts = new TextDefinitions(this);
        this.textFormatting = new TextFormattingDefinitions(this);
        this.scoreboardUi = new ScoreboardUiDefinitions(this);
        this.jsonUiProgram = new JsonUiProgram(this);
        // Takes the program built on the line above, so it must stay after it.
        this.cookingUi = new CookingUi(this.jsonUiProgram);
        this.textures = new TextureDefinitions(this);
        this.items = new ItemDefinitions(this);
        this.blockCulling = new BlockCullingDefinitions(this);
        // Without a connection, or with no VoxelShapeRegistry stored on it, an empty snapshot with
        // count 0 is used instead.
        final VoxelShapeRegistry voxelShapeRegistry = this.user() == null ? null : this.user().get(VoxelShapeRegistry.class);
        this.voxelShapes = voxelShapeRegistry == null ? new VoxelShapeRegistry.Snapshot(List.of(), Map.of(), 0) : voxelShapeRegistry.snapshot();
    }

    public List<ResourcePack> getPackStackTopToBottom() {
        return this.packStackTopToBottom;
    }

    public List<ResourcePack> getPackStackBottomToTop() {
        return this.packStackBottomToTop;
    }

    public boolean isServerPack(final ResourcePack pack) {
        return this.serverPacks.contains(pack);
    }

    public TextDefinitions getTexts() {
        return this.texts;
    }

    public TextFormattingDefinitions getTextFormatting() {
        return this.textFormatting;
    }

    public ScoreboardUiDefinitions getScoreboardUi() {
        return this.scoreboardUi;
    }

    public JsonUiProgram getJsonUiProgram() {
        return this.jsonUiProgram;
    }

    public CookingUi getCookingUi() {
        return this.cookingUi;
    }

    public TextureDefinitions getTextures() {
        return this.textures;
    }

    public ItemDefinitions getItems() {
        return this.items;
    }

    public BlockCullingDefinitions getBlockCulling() {
        return this.blockCulling;
    }

    public VoxelShapeRegistry.Snapshot getVoxelShapes() {
        return this.voxelShapes;
    }

    public Map<Integer, CustomBlockVisual> getCustomBlockVisuals() {
        return this.customBlockVisuals;
    }

    public void setCustomBlockVisuals(final Map<Integer, CustomBlockVisual> customBlockVisuals) {
        // Copied, so later changes to the caller's map do not reach this storage. Map.copyOf
        // throws NullPointerException on a null key or value.
        this.customBlockVisuals = Map.copyOf(customBlockVisuals);
    }

}
