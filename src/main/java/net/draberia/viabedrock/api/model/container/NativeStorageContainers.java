/*
 * Admits a storage container only for a known type with an exact class and slot count: chests of
 * 27 or 54, hoppers of 5, and dispensers or droppers of 9. matches additionally requires a UI kind
 * whose slot count and class or type agree with the container.
 */
package net.draberia.viabedrock.api.model.container;

import net.draberia.viabedrock.api.model.container.block.Generic3x3Container;
import net.draberia.viabedrock.api.model.container.block.HopperContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

public final class NativeStorageContainers {

    public static boolean supported(final Container container) {
        // getClass equality rejects subclasses. A null container yields false.
        return container != null && switch (container.type()) {
            case CONTAINER -> container.getClass() == ChestContainer.class && (container.size() == 27 || container.size() == 54)
                    || container.getClass() == HopperContainer.class && container.size() == 5;
            case MINECART_CHEST, CHEST_BOAT -> container.getClass() == ChestContainer.class && container.size() == 27;
            case HOPPER, MINECART_HOPPER -> container.getClass() == HopperContainer.class && container.size() == 5;
            case DISPENSER, DROPPER -> container.getClass() == Generic3x3Container.class && container.size() == 9;
            default -> false;
        };
    }

    public static boolean matches(final Container container, final ContainerUi.Kind kind) {
        // The switch has no default, so it must list every Kind constant. A brewing stand never
        // matches, and dispenser and dropper kinds are told apart by container type, since both
        // use the same class.
        return supported(container) && kind != null && container.size() == kind.containerSlots() && switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, SHULKER_BOX, BARREL -> container.getClass() == ChestContainer.class;
            case BREWING_STAND -> false;
            case HOPPER -> container.getClass() == HopperContainer.class;
            case DISPENSER -> container.type() == ContainerType.DISPENSER;
            case DROPPER -> container.type() == ContainerType.DROPPER;
        };
    }

    private NativeStorageContainers() {
    }
}
