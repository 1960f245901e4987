/*
 * Reads the use-modifier component into a movement factor and a vibration flag, deriving a sprint
 * flag and a squared movement scale for Java's UseEffects and for scaling input vectors.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.minecraft.item.data.UseEffects;

/**
 * Bridges Bedrock's item-use modifier component to Java's use-effects component.
 */
public record ItemUseModifiers(float movementModifier, boolean emitVibrations) {

    /** Modifier used when the component is absent. */
    public static final ItemUseModifiers DEFAULT = new ItemUseModifiers(0.35F, true);
    /** Neutral modifier that keeps full movement speed. */
    public static final ItemUseModifiers NONE = new ItemUseModifiers(1.0F, true);

    public ItemUseModifiers {
        // Also rejects factors whose square overflows, e.g. 2e19F, because movementScale squares
        // the factor.
        if (!Float.isFinite(movementModifier) || !Float.isFinite(movementModifier * movementModifier)) {
            throw new IllegalArgumentException("Non-finite item-use movement modifier");
        }
    }

    /**
     * No component gives DEFAULT at 0.35, while a component without movement_modifier gives 1.0;
     * emit_vibrations stays true unless it is a number equal to zero.
     */
    public static ItemUseModifiers fromNetworkComponents(final CompoundTag components) {
        if (!(components.get("minecraft:use_modifiers") instanceof CompoundTag modifiers)) {
            return DEFAULT;
        }
        final float movement = modifiers.get("movement_modifier") instanceof NumberTag value
            ? value.asFloat() : NONE.movementModifier;
        final boolean vibrations = !(modifiers.get("emit_vibrations") instanceof NumberTag value) || value.asByte() != 0;
        return new ItemUseModifiers(movement, vibrations);
    }

    public boolean allowsSprinting() {
        // Factors within one ulp of 1.0 count as full speed.
        return Math.abs(this.movementModifier - 1.0F) <= Math.ulp(1.0F);
    }

    public float movementScale() {
        // Example: 0.35 gives 0.1225, and a sprint-allowing factor gives 1.0.
        return this.allowsSprinting() ? 1.0F : this.movementModifier * this.movementModifier;
    }

    public UseEffects javaComponent() {
        return new UseEffects(this.allowsSprinting(), this.emitVibrations, this.movementScale());
    }

    public static Position2f apply(final Position2f input, final float scale) {
        return new Position2f(input.x() * scale, input.y() * scale);
    }

}
