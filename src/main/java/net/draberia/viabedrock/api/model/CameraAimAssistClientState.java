/*
 * Keeps a client's aim-assist state from an ordered message stream. accept admits a message only
 * for the current generation and at or above the last accepted sequence. It reassembles fragmented
 * payloads into a CameraAimAssistView with its policies, and applies Binding, Remove and Withdraw
 * messages to the per-actor bindings and the local player. The frame and held-item samplers exist
 * only while the view has an active entry, and are rebuilt when the local binding changes. clear
 * starts a new generation, so messages tagged with a generation read before it are refused.
 */
package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage.Binding;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage.Fragment;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage.Remove;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage.Withdraw;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Drops aim-assist messages from another generation or older than the accepted sequence. */
public final class CameraAimAssistClientState {

    /**
     * Only clear changes this; accept refuses any message whose caller-supplied generation
     * differs.
     */
    private volatile long generation;
    /**
     * Highest sequence seen so far. All fragments of one view share a sequence, while every other
     * message needs a strictly greater one.
     */
    private long sequence = -1;
    /**
     * Sequence of the last fully decoded view, or -1 when no view is present.
     */
    private long viewSequence = -1;
    private CameraAimAssistView view;
    private CameraAimAssistPolicies policies = CameraAimAssistPolicies.EMPTY;
    private CameraAimAssistFrame frame;
    private CameraAimAssistHeldItem heldItem;
    private Binding local;
    private final Map<UUID, Binding> bindings = new HashMap<>();
    /**
     * First fragment of the view being assembled. Together with bytes it is null while no assembly
     * is open.
     */
    private Fragment pending;
    private ByteArrayOutputStream bytes;

    public long generation() {
        return this.generation;
    }

    public long viewSequence() {
        return this.viewSequence;
    }

    public CameraAimAssistView view() {
        return this.view;
    }

    public CameraAimAssistPolicies policies() {
        return this.policies;
    }

    public CameraAimAssistFrame frame() {
        return this.frame;
    }

    public CameraAimAssistHeldItem heldItem() {
        return this.heldItem;
    }

    /**
     * Returns the stored binding only if its lifetime equals the one the function reports for the
     * actor now, so a binding from an earlier lifetime of the same actor yields null.
     */
    public Binding binding(final UUID actor, final Function<UUID, UUID> lifetime) {
        final Binding binding = this.bindings.get(actor);
        return binding != null && binding.lifetime().equals(lifetime.apply(actor)) ? binding : null;
    }

    /**
     * Returns true only when state changed. A lower sequence, or a non-fragment repeating the
     * current sequence, returns false; inconsistent fragments and other message types throw.
     */
    public boolean accept(final long generation, final CameraAimAssistMessage message) {
        if (this.generation != generation || message.sequence() < this.sequence) {
            return false;
        }
        if (message instanceof final Fragment fragment) {
            return this.fragment(fragment);
        }
        if (message.sequence() == this.sequence) {
            return false;
        }
        // Any newer non-fragment message abandons a half-assembled view.
        this.sequence = message.sequence();
        this.pending = null;
        this.bytes = null;
        switch (message) {
            case final Binding binding -> {
                this.bindings.put(binding.actor(), binding);
                // A new local actor or lifetime gets fresh input samplers; rebinding the same
                // actor and lifetime keeps the existing ones.
                if (binding.localPlayer()) {
                    if (this.local == null || !this.local.actor().equals(binding.actor()) || !this.local.lifetime().equals(binding.lifetime())) {
                        this.resetInputs();
                    }
                    this.local = binding;
                } else if (this.local != null && this.local.actor().equals(binding.actor())) {
                    this.local = null;
                    this.resetInputs();
                }
            }
            case final Remove remove -> {
                // The removal applies only when the lifetime matches, so a Remove for an earlier
                // lifetime leaves a newer binding of the same actor in place.
                this.bindings.computeIfPresent(remove.actor(), (key, binding) -> binding.lifetime().equals(remove.lifetime()) ? null : binding);
                if (this.local != null && this.local.actor().equals(remove.actor()) && this.local.lifetime().equals(remove.lifetime())) {
                    this.local = null;
                    this.resetInputs();
                }
            }
            // Clears the view and bindings but keeps sequence, so older messages are still refused
            // afterwards.
            case final Withdraw withdraw -> {
                this.view = null;
                this.policies = CameraAimAssistPolicies.EMPTY;
                this.frame = null;
                this.heldItem = null;
                this.local = null;
                this.viewSequence = -1;
                this.bindings.clear();
            }
            default -> throw new IllegalArgumentException("Unexpected aim-assist message");
        }
        return true;
    }

    private void resetInputs() {
        final boolean active = this.view != null && this.view.active() != null;
        this.frame = active ? new CameraAimAssistFrame() : null;
        this.heldItem = active ? new CameraAimAssistHeldItem() : null;
    }

    private boolean fragment(final Fragment fragment) {
        // A repeat of a finished view's sequence, with no assembly open, is ignored.
        if (fragment.sequence() == this.sequence && this.pending == null) return false;
        // A higher sequence starts a new assembly and discards any unfinished one. The initial
        // buffer capacity is capped at 262144 bytes whatever totalLength claims.
        if (fragment.sequence() > this.sequence) {
            this.sequence = fragment.sequence();
            this.pending = fragment;
            this.bytes = new ByteArrayOutputStream(Math.min(fragment.totalLength(), 262144));
        }
        // Each fragment must match the first on totalLength and resetBindings and start exactly
        // where the collected bytes end. With totalLength 10, offset 0 with 4 bytes then offset 4
        // with 6 bytes completes the view, while a second fragment at offset 5 aborts it.
        if (this.pending == null || fragment.totalLength() != this.pending.totalLength() || fragment.resetBindings() != this.pending.resetBindings() || fragment.offset() != this.bytes.size()) {
            this.pending = null;
            this.bytes = null;
            throw new IllegalArgumentException("Out-of-order aim-assist fragment");
        }
        this.bytes.writeBytes(fragment.data());
        if (this.bytes.size() != fragment.totalLength()) return false;
        final ByteBuf buffer = Unpooled.wrappedBuffer(this.bytes.toByteArray());
        // Assembly state is cleared before decoding, so a decoding failure leaves nothing open and
        // the same sequence is not assembled again.
        this.pending = null;
        this.bytes = null;
        try {
            final CameraAimAssistView view = CameraAimAssistView.TYPE.read(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected aim-assist view fields");
            }
            // Policies are rebuilt only when the definitions differ from the previous view's.
            final CameraAimAssistPolicies policies = this.view != null && this.view.definitions().equals(view.definitions()) ? this.policies : new CameraAimAssistPolicies(view.definitions());
            if (view.active() == null) {
                this.frame = null;
                this.heldItem = null;
            } else if (this.frame == null) {
                this.frame = new CameraAimAssistFrame();
                this.heldItem = new CameraAimAssistHeldItem();
            }
            this.view = view;
            this.policies = policies;
            this.viewSequence = fragment.sequence();
            if (fragment.resetBindings()) this.bindings.clear();
            return true;
        } finally {
            // The wrapped buffer is released whether decoding succeeds or throws.
            buffer.release();
        }
    }

    public void clear() {
        this.generation++;
        this.sequence = -1;
        this.viewSequence = -1;
        this.view = null;
        this.policies = CameraAimAssistPolicies.EMPTY;
        this.frame = null;
        this.heldItem = null;
        this.local = null;
        this.bindings.clear();
        this.pending = null;
        this.bytes = null;
    }
}
