/*
 * Five-slot hopper container. The short constructor fixes the type to HOPPER, and both
 * constructors pass the "hopper" block tag with five slots.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

public class HopperContainer extends Container {

    public HopperContainer(UserConnection user, byte containerId, TextComponent title, BlockPosition pos) {
        this(user, containerId, ContainerType.HOPPER, title, pos);
    }

    public HopperContainer(UserConnection user, byte containerId, ContainerType type, TextComponent title, BlockPosition pos) {
        super(user, containerId, type, title, pos, 5, "hopper");
    }

    /**
     * All slot indices share the level entity container name, including indices beyond the five
     * slots, because the index is never checked.
     */
    @Override
    public FullContainerName getFullContainerName(int slot) {
        return new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    }

}
