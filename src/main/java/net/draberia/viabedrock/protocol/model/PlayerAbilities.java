package net.draberia.viabedrock.protocol.model;

import java.util.Map;
import java.util.TreeMap;

import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;

/**
 * The abilities of UPDATE_ABILITIES: the player permission level plus the ability layers keyed by
 * layer type (0 cache, 1 base, 2 spectator, 3 commands, 4 editor, 5 loading screen).
 */
public record PlayerAbilities(int playerPermission, Map<Integer, AbilitiesLayer> abilityLayers) {

    public PlayerAbilities {
        abilityLayers = Map.copyOf(abilityLayers);
    }

    /**
     * The highest layer type that sets the ability decides its value; an ability no layer sets is
     * false. The precedence order (higher layer type wins) is chosen here, no reference gives it.
     */
    public boolean getBooleanValue(final AbilitiesIndex index) {
        final int bit = 1 << index.getValue();
        for (final AbilitiesLayer layer : new TreeMap<>(this.abilityLayers).descendingMap().values()) {
            if ((layer.abilitiesSet() & bit) != 0) return (layer.abilityValues() & bit) != 0;
        }
        return false;
    }

    /**
     * The speed of the highest layer that sets the speed ability (FlySpeed, VerticalFlySpeed or
     * WalkSpeed), or the given default when no layer sets it.
     */
    public float getFloatValue(final AbilitiesIndex index, final float defaultValue) {
        final int bit = 1 << index.getValue();
        for (final AbilitiesLayer layer : new TreeMap<>(this.abilityLayers).descendingMap().values()) {
            if ((layer.abilitiesSet() & bit) == 0) continue;
            return switch (index) {
                case FlySpeed -> layer.flySpeed();
                case VerticalFlySpeed -> layer.verticalFlySpeed();
                case WalkSpeed -> layer.walkSpeed();
                default -> throw new IllegalArgumentException("Not a speed ability: " + index);
            };
        }
        return defaultValue;
    }

    /**
     * abilitiesSet marks which abilities the layer defines and abilityValues holds their values,
     * one bit per AbilitiesIndex; the speeds are the layer's own.
     */
    public record AbilitiesLayer(int abilitiesSet, int abilityValues, float flySpeed, float verticalFlySpeed, float walkSpeed) {
    }

}
