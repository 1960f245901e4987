/*
 * Handles every serverbound Java custom payload by cancelling it, reading the channel name and
 * dispatching on that name. Register and unregister change the set of channels in ChannelStorage.
 * Register then resends the snapshots of the storages whose payloads wait for a channel, and
 * unregister withdraws what depends on a channel that is gone. Each companion-mod channel decodes
 * its message with the type its model declares and hands it to the matching storage or packet
 * helper. Payloads on any other channel are dropped without reading their body.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.draberia.viabedrock.api.model.CameraAimAssistActivation;
import net.draberia.viabedrock.api.model.CommandBlockEdit;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeHudMessage;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.HudVisibilityStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.NativeSkinStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;

/**
 * Java custom payloads: channel registration, and the companion mod's payloads, each handed to the
 * storage that takes it. None has a Bedrock counterpart, so all are cancelled.
 */
public final class CustomPayloadPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final String channel = wrapper.read(Types.STRING);
            switch (channel) {
                case "minecraft:register" -> {
                    // The remaining bytes hold the NUL-separated channel list, for example "a:b"
                    // NUL "c:d" gives [a:b, c:d].
                    final List<String> channels = channels(wrapper.read(Types.REMAINING_BYTES));
                    // The channels are recorded before the resends below so those sends see them
                    // as registered.
                    user.get(ChannelStorage.class).addChannels(channels);
                    // Every payload waits for its channel, so the snapshots go out again.
                    user.get(HudVisibilityStorage.class).sendSnapshot();
                    user.get(CameraEffectsStorage.class).sendSnapshot();
                    user.get(PlayerInputStorage.class).sendSnapshot();
                    user.get(PlayerWaypointTracker.class).sendSnapshot();
                    user.get(NativeSkinStorage.class).flush();
                    // The chunk snapshot is resent only when this registration names the block
                    // identifier channel itself, whereas the HUD, camera, input and waypoint
                    // snapshots go out on every register.
                    if (channels.contains(NativeBlockIdentifiers.CHANNEL)) user.get(ChunkTracker.class).sendNativeSnapshot();
                    EntityPackets.sendNativeSnapshots(user);
                    // This is called on register and on unregister alike, so the cooking
                    // capability follows the channel set after each change.
                    user.get(NativeCookingUiState.class).refreshActionCapability();
                    if (channels.contains(NativeHudMessage.ROOT_CHANNEL)) TitlePackets.sendHudRoot(user);
                    if (channels.contains(NativeFurnaceOptions.CHANNEL)) user.get(InventoryOptionsStorage.class).sendNativeSnapshot(user);
                }
                case "minecraft:unregister" -> {
                    final List<String> channels = channels(wrapper.read(Types.REMAINING_BYTES));
                    user.get(ChannelStorage.class).removeChannels(channels);
                    // Raw input is withdrawn only when the PlayerInput channel itself is
                    // unregistered; removing other channels leaves it recorded.
                    if (channels.contains(PlayerInput.CHANNEL)) user.get(PlayerInputStorage.class).withdrawRawInput();
                    user.get(NativeCookingUiState.class).refreshActionCapability();
                }
                // None of these cases checks ChannelStorage, so a payload is handled even on a
                // channel the client never registered.
                case CameraAimAssistActivation.Control.CHANNEL -> user.get(CameraEffectsStorage.class).activateAimAssist(wrapper.read(CameraAimAssistActivation.Control.TYPE));
                case NativeCookingAction.CHANNEL -> user.get(NativeCookingUiState.class).handleAction(wrapper.read(NativeCookingAction.TYPE));
                case CommandBlockEdit.CHANNEL -> CommandBlockPackets.edit(user, wrapper.read(CommandBlockEdit.TYPE));
                case NativeContainerAction.CHANNEL -> user.get(NativeContainerUiState.class).handleAction(wrapper.read(NativeContainerAction.TYPE));
                case NativeContainerStatus.CHANNEL -> user.get(NativeContainerUiState.class).handleStatus(wrapper.read(NativeContainerStatus.TYPE));
                case NativeFurnaceOptions.CHANNEL -> InventoryPackets.changeFurnaceOptions(user, wrapper.read(NativeFurnaceOptions.TYPE));
                case PlayerInput.CHANNEL -> user.get(PlayerInputStorage.class).recordRawInput(wrapper.read(PlayerInput.TYPE));
                case PlayerPrediction.CHANNEL -> user.get(PlayerPredictionStorage.class).record(wrapper.read(PlayerPrediction.TYPE));
                case VehiclePrediction.CHANNEL -> user.get(VehiclePredictionStorage.class).record(wrapper.read(VehiclePrediction.TYPE));
                // Other channels, including those of unrelated mods, are ignored; the cancel above
                // already stops them.
                default -> {
                }
            }
        });
    }

    /**
     * Channel names in a register payload are separated by NUL bytes.
     */
    private static List<String> channels(final byte[] data) {
        // split drops trailing empty strings but keeps leading and inner ones, and the filter
        // removes those. For example, NUL "a" NUL NUL "b" gives [a, b], and an empty payload gives
        // an empty list.
        return Arrays.stream(new String(data, StandardCharsets.UTF_8).split("\0")).filter(name -> !name.isEmpty()).toList();
    }

    private CustomPayloadPackets() {
    }

}
