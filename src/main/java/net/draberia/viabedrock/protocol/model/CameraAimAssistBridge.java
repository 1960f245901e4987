package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage.Binding;
import net.draberia.viabedrock.api.model.CameraAimAssistView;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/// Publishes aim-assist views and per-entity bindings to the Java client.
public final class CameraAimAssistBridge {
    /**
     * Shared counter, incremented before each message sent through publish.
     */
    private long sequence;
    /**
     * Sequence of the last published view, or -1 when no view is available.
     */
    private long viewSequence = -1L;
    private CameraAimAssistView published;
    private boolean available;
    /**
     * Bindings sent by the last call, keyed by actor, and compared against on the next call.
     */
    private Map<UUID, Binding> bindings = Map.of();

    /// Checks that the sequence and camera match the currently published view.
    public boolean accepts(long version, CameraAimAssistView.Context camera) {
        // available becomes true only after publish records a view, so published is non-null
        // whenever it is read here.
        return available && viewSequence == version && Objects.equals(published.camera(), camera);
    }

    public void publish(CameraAimAssistView view, List<Entity> eligible, Entity self, boolean force, Consumer<CameraAimAssistMessage> send, Consumer<String> warn) {
        // Unless forced, an equal view is not sent again, but the bindings below are still
        // refreshed.
        if (force || !view.equals(published)) {
            byte[] encoded = null;
            try {
                encoded = CameraAimAssistMessage.encode(view);
            } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
                warn.accept("Aim-assist client state exceeds transport limits: " + exception.getMessage());
            }
            // The view is recorded even when encoding fails, so the same view is not encoded again
            // until it changes or force is set.
            published = view;
            available = encoded != null;
            if (!available) {
                viewSequence = -1;
                send.accept(new CameraAimAssistMessage.Withdraw(++sequence));
                // Clearing bindings means that every binding is sent again after the next
                // successful publish.
                bindings = Map.of();
                return;
            }
            // The view takes the next sequence number, which accepts later compares against.
            viewSequence = ++sequence;
            CameraAimAssistMessage.split(viewSequence, force, encoded, send);
        }
        if (!available) return;
        var next = new HashMap<UUID, Binding>();
        for (Entity candidate : eligible) {
            // The sequence is left at 0 here and replaced through withSequence when sent, and only
            // the exact self instance is marked as self.
            Binding binding = new Binding(0L, candidate.javaUuid(), candidate.nativeLifetime(), candidate.uniqueId(), metadata(candidate, ActorDataIds.AIM_ASSIST_PRIORITY_PRESET_ID), metadata(candidate, ActorDataIds.AIM_ASSIST_PRIORITY_CATEGORY_ID), metadata(candidate, ActorDataIds.AIM_ASSIST_PRIORITY_ACTOR_ID), candidate == self);
            next.put(binding.actor(), binding);
        }
        // A forced publish skips removals; otherwise each actor missing from this call is removed
        // with its previous lifetime.
        if (!force) bindings.forEach((actor, binding) -> {
            if (!next.containsKey(actor)) send.accept(new CameraAimAssistMessage.Remove(++sequence, actor, binding.lifetime()));
        });
        next.forEach((actor, binding) -> {
            // Unless forced, only new or changed bindings are sent.
            if (force || !binding.equals(bindings.get(actor))) send.accept(binding.withSequence(++sequence));
        });
        bindings = Map.copyOf(next);
    }

    private static int metadata(Entity candidate, ActorDataIds property) {
        // Returns 0 when the entry is absent, has another data type or does not hold an Integer.
        return candidate.entityData().get(property) instanceof EntityData data && data.dataType() == EntityDataTypesBedrock.INT && data.value() instanceof Integer value ? value : 0;
    }
}
