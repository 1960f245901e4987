/*
 * Gathers a player's input state between outgoing Bedrock auth input packets: standard and raw
 * input flags, one-shot events, block actions, and a pending item interaction with its item stack
 * request. The take methods hand each part over and reset it, so each press, event or action is
 * reported once. Raw input follows standard input until recordRawInput is called, and
 * withdrawRawInput makes it follow again. After markJoined, sendSnapshot registers the raw input
 * and prediction channels, sends the current permissions, then asks VehiclePredictionStorage for
 * its snapshot if that storage exists.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;

public final class PlayerInputStorage extends StoredObject {

    private PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    private boolean joined;
    // Once raw input is recorded, it alone drives the jump/sneak button state until withdrawn.
    private boolean separateRawInput;
    private PlayerInput standardInput = PlayerInput.NONE, rawInput = PlayerInput.NONE;
    /**
     * Bit masks of the flags that turned on (pressed) or off (released) since the last
     * takeButtonEvents; they are OR-ed, so a press and a release between two takes both show.
     */
    private int pressed, released;
    // Flags of what happened once since the last input: a jump or sprint started, a teleport handled.
    private final Set<PlayerAuthInputData> events = EnumSet.noneOf(PlayerAuthInputData.class);
    // The block actions, item interaction and its item stack request for the next PLAYER_AUTH_INPUT.
    private final List<BlockAction> blockActions = new ArrayList<>();
    private InventoryTransactionData.UseItemTransactionData itemInteraction;
    private ItemStackRequestInfo itemStackRequest;

    public PlayerInputStorage(final UserConnection user) {
        super(user);
    }

    public PlayerInputPermissions permissions() {
        return this.permissions;
    }

    public void setPermissions(final PlayerInputPermissions permissions) {
        this.permissions = permissions;
    }

    public PlayerInput rawInput() {
        return this.rawInput;
    }

    /**
     * Standard input drives rawInput only while no separate raw input is recorded, but it is
     * always stored so withdrawRawInput can restore it.
     */
    public void recordStandardInput(final PlayerInput input) {
        this.standardInput = input;
        if (!this.separateRawInput) this.updateRawInput(input);
    }

    public void recordRawInput(final PlayerInput input) {
        this.separateRawInput = true;
        this.updateRawInput(input);
    }

    /**
     * Pending edges are dropped, and the switch back to the standard flags produces no press or
     * release.
     */
    public void withdrawRawInput() {
        if (this.separateRawInput) {
            this.separateRawInput = false;
            this.rawInput = this.standardInput;
            this.pressed = 0;
            this.released = 0;
        }
    }

    /**
     * Example: going from flags 0x10 to 0x30 adds 0x20 to pressed; going on to 0x00 adds 0x30 to
     * released.
     */
    private void updateRawInput(final PlayerInput input) {
        this.pressed |= input.flags() & ~this.rawInput.flags();
        this.released |= this.rawInput.flags() & ~input.flags();
        this.rawInput = input;
    }

    /**
     * The Current flags come from the raw state on every call, while the edge flags and the
     * one-shot events are reported once and then cleared.
     */
    public Set<PlayerAuthInputData> takeButtonEvents() {
        final Set<PlayerAuthInputData> events = EnumSet.noneOf(PlayerAuthInputData.class);
        if (this.rawInput.jumping()) events.add(PlayerAuthInputData.JumpCurrentRaw);
        if (this.rawInput.sneaking()) events.add(PlayerAuthInputData.SneakCurrentRaw);
        // 0x10 is the jump flag, 0x20 the sneak flag
        if ((this.pressed & 0x10) != 0) events.add(PlayerAuthInputData.JumpPressedRaw);
        if ((this.released & 0x10) != 0) events.add(PlayerAuthInputData.JumpReleasedRaw);
        if ((this.pressed & 0x20) != 0) events.add(PlayerAuthInputData.SneakPressedRaw);
        if ((this.released & 0x20) != 0) events.add(PlayerAuthInputData.SneakReleasedRaw);
        this.pressed = 0;
        this.released = 0;
        events.addAll(this.events);
        this.events.clear();
        return events;
    }

    public void addEvent(final PlayerAuthInputData event) {
        this.events.add(event);
    }

    /**
     * Actions accumulate in call order until takeBlockActions.
     */
    public void addBlockAction(final int action, final BlockPosition position, final int face) {
        this.blockActions.add(new BlockAction(action, position, face));
    }

    /**
     * The item interaction of the next input, with the item stack request that goes with it (or null).
     */
    public void setItemInteraction(final InventoryTransactionData.UseItemTransactionData interaction, final ItemStackRequestInfo request) {
        this.itemInteraction = interaction;
        this.itemStackRequest = request;
    }

    public List<BlockAction> takeBlockActions() {
        // The copy is unmodifiable and unaffected by the clear that follows.
        final List<BlockAction> actions = List.copyOf(this.blockActions);
        this.blockActions.clear();
        return actions;
    }

    /**
     * Returns null if nothing was set since the last take. The request is taken separately by
     * takeItemStackRequest.
     */
    public InventoryTransactionData.UseItemTransactionData takeItemInteraction() {
        final InventoryTransactionData.UseItemTransactionData interaction = this.itemInteraction;
        this.itemInteraction = null;
        return interaction;
    }

    public ItemStackRequestInfo takeItemStackRequest() {
        final ItemStackRequestInfo request = this.itemStackRequest;
        this.itemStackRequest = null;
        return request;
    }

    public void markJoined() {
        this.joined = true;
    }

    /**
     * Nothing is queued: a call before markJoined or before the input permissions channel exists
     * sends nothing and must be repeated later. The register payload lists channel names separated
     * by NUL bytes and is sent before the permissions.
     */
    public void sendSnapshot() {
        if (!this.joined || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:input_permissions")) return;
        {
            final PacketWrapper register = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            register.write(Types.STRING, "minecraft:register");
            // The vehicle prediction channel is registered only when the vehicle context channel exists.
            final String vehicleChannel = this.user().get(ChannelStorage.class).hasChannel("viabedrock:vehicle_prediction_context")
                ? "\0viabedrock:vehicle_prediction_v1" : "";
            register.write(Types.REMAINING_BYTES, ("viabedrock:raw_input\0viabedrock:player_prediction_v7" + vehicleChannel).getBytes(StandardCharsets.UTF_8));
            register.send(BedrockProtocol.class);
        }
        {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            packet.write(Types.STRING, "viabedrock:input_permissions");
            packet.write(PlayerInputPermissions.TYPE, this.permissions);
            packet.send(BedrockProtocol.class);
        }
        final VehiclePredictionStorage vehicles = this.user().get(VehiclePredictionStorage.class);
        if (vehicles != null) vehicles.sendSnapshot();
    }

    /**
     * A Bedrock player block action: its PlayerActionType id, the block and the face.
     */
    public record BlockAction(int action, BlockPosition position, int face) {
    }
}
