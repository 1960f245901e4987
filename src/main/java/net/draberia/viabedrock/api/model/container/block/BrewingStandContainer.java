package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * Five-slot brewing stand. Bedrock slots: ingredient (0), bottles (1 to 3), fuel (4); the Java
 * menu puts the bottles first (0 to 2), then the ingredient (3) and the fuel (4).
 */
public class BrewingStandContainer extends Container {

    public BrewingStandContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition pos) {
        super(user, containerId, ContainerType.BREWING_STAND, title, pos, 5, "brewing_stand");
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        return switch (javaSlot) {
            case 0, 1, 2 -> javaSlot + 1;
            case 3 -> 0;
            case 4 -> 4;
            default -> -1;
        };
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return switch (slot) {
            case 0 -> new FullContainerName(ContainerEnumName.BrewingStandInputContainer, null);
            case 1, 2, 3 -> new FullContainerName(ContainerEnumName.BrewingStandResultContainer, null);
            case 4 -> new FullContainerName(ContainerEnumName.BrewingStandFuelContainer, null);
            default -> throw new IllegalArgumentException("Invalid slot for Brewing Stand Container: " + slot);
        };
    }

    @Override
    public short translateContainerData(final int containerData) {
        return switch (containerData) {
            case 0 -> 0; // Brew time
            case 1 -> 1; // Fuel amount
            default -> -1; // Fuel total (2): no Java property
        };
    }

    /**
     * The counters the native brewing menu binds: brew time, fuel amount and fuel total (Bedrock
     * data 0, 1 and 2), 0 until the server sends one.
     */
    public List<Integer> nativeData() {
        return List.of(this.getData().getOrDefault(0, 0), this.getData().getOrDefault(1, 0), this.getData().getOrDefault(2, 0));
    }

}
