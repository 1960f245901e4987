/*
 * Registers handlers for clientbound Bedrock control-scheme and camera packets. Each handler
 * cancels the packet, reads its payload and checks that no bytes are left over, then updates the
 * connection's CameraEffectsStorage. Leftover bytes throw out of the handler. An
 * IllegalArgumentException raised while applying preset, shake, instruction or aim-assist data is
 * only logged as a warning, which leaves that update dropped. The three aim-assist packets share
 * one generic helper that differs only in the wire type and the registry method it calls.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import java.util.List;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CameraShakeAction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CameraShakeType;
import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraAimAssistRegistry;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;
import net.draberia.viabedrock.protocol.model.CameraSplineDefinition;
import net.draberia.viabedrock.protocol.model.CameraSplineRegistry;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Bedrock camera effect packets that update the camera effects storage.
 */
public final class CameraPackets {

    /**
     * Called once per protocol setup. Each registration maps a Bedrock packet to a handler and
     * passes no Java target, because nothing is forwarded.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CONTROL_SCHEME_SET, null, wrapper -> {
            // Cancelling first means the wrapper is used only as a reader, and the Bedrock data
            // never reaches the Java client.
            wrapper.cancel();
            final int controlScheme = wrapper.read(Types.UNSIGNED_BYTE);
            // Reading REMAINING_BYTES drains whatever the declared fields left behind. A non-empty
            // result means the layout didn't match, and the exception propagates out of the
            // handler.
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected control-scheme fields");
            }

            wrapper.user().get(CameraEffectsStorage.class).setControlScheme(controlScheme);
        });

        // Commands go to submit, while definitions and actor priorities go to apply on the same
        // per-connection aim-assist registry.
        registerAimAssist(protocol, ClientboundBedrockPackets.CAMERA_AIM_ASSIST, CameraAimAssistData.Command.TYPE, CameraAimAssistRegistry::submit);
        registerAimAssist(protocol, ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, CameraAimAssistData.Definitions.TYPE, CameraAimAssistRegistry::apply);
        registerAimAssist(protocol, ClientboundBedrockPackets.CAMERA_AIM_ASSIST_ACTOR_PRIORITY, CameraAimAssistData.ActorPriorities.TYPE, CameraAimAssistRegistry::apply);

        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_SPLINE, null, wrapper -> {
            wrapper.cancel();
            final List<CameraSplineDefinition> splines = wrapper.read(CameraSplineDefinition.LIST_TYPE);
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected camera spline fields");
            }

            // Each packet builds a fresh registry that replaces the previous one instead of
            // merging into it. Errors from this constructor are not caught.
            wrapper.user().get(CameraEffectsStorage.class).setSplines(new CameraSplineRegistry(splines));
        });

        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_PRESETS, null, wrapper -> {
            wrapper.cancel();
            final List<CameraPreset> presets = wrapper.read(CameraPreset.LIST_TYPE);
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected camera preset fields");
            }

            // The registry constructor can reject the list with IllegalArgumentException. In that
            // case setPresets is skipped and the earlier presets stay in place.
            try {
                final CameraPresetRegistry registry = new CameraPresetRegistry(presets);
                wrapper.user().get(CameraEffectsStorage.class).setPresets(registry);
                // Unresolved presets don't block storage: the registry is still set, and the
                // leftovers are only reported.
                if (!registry.unresolved().isEmpty()) {
                    ViaBedrock.getPlatform().getLogger().warning("Unresolved camera presets: " + registry.unresolved());
                }
            } catch (final IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera presets: " + e.getMessage());
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_SHAKE, null, wrapper -> {
            wrapper.cancel();
            final float intensity = wrapper.read(BedrockTypes.FLOAT_LE);
            final float duration = wrapper.read(BedrockTypes.FLOAT_LE);
            final int type = wrapper.read(Types.UNSIGNED_BYTE);
            final int action = wrapper.read(Types.UNSIGNED_BYTE);
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected camera shake fields");
            }

            // A Stop action clears the shake using a command with the stop flag set and type,
            // intensity and duration zeroed. The other fields read above are ignored.
            if (action == CameraShakeAction.Stop.getValue()) {
                wrapper.user().get(CameraEffectsStorage.class).applyShake(new CameraShakeState.Command(true, 0, 0F, 0F));
            } else if (action == CameraShakeAction.Add.getValue() && CameraShakeType.getByValue(type) != null && Float.isFinite(intensity) && intensity > 0F && Float.isFinite(duration) && duration > 0F) {
                try {
                    wrapper.user().get(CameraEffectsStorage.class).applyShake(new CameraShakeState.Command(false, type, intensity, duration));
                } catch (final IllegalArgumentException e) {
                    ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera shake: " + e.getMessage());
                }
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, null, wrapper -> {
            wrapper.cancel();
            final CameraInstruction instruction = wrapper.read(CameraInstruction.TYPE);
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected camera instruction fields");
            }

            try {
                wrapper.user().get(CameraEffectsStorage.class).apply(instruction);
            } catch (final IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera effect: " + e.getMessage());
            }
        });
    }

    /**
     * Generic over the payload type T, so one handler body serves each aim-assist packet. Type<T>
     * decodes the payload and the BiConsumer picks which registry method receives it.
     */
    private static <T> void registerAimAssist(final BedrockProtocol protocol, final ClientboundBedrockPackets packet, final Type<T> type, final BiConsumer<CameraAimAssistRegistry, T> apply) {
        protocol.registerClientbound(packet, null, wrapper -> {
            wrapper.cancel();
            final T value = wrapper.read(type);
            if (wrapper.read(Types.REMAINING_BYTES).length != 0) {
                throw new IllegalArgumentException("Unexpected aim-assist fields");
            }

            try {
                apply.accept(wrapper.user().get(CameraEffectsStorage.class).aimAssist(), value);
            } catch (final IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid aim-assist update: " + e.getMessage());
            }
        });
    }

    private CameraPackets() {
    }

}
