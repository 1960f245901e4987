/*
 * Nine-slot container for dispensers and droppers, built with the type the caller gives and the
 * "dispenser" and "dropper" block tags.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

public class Generic3x3Container extends Container {

    public Generic3x3Container(UserConnection user, byte containerId, ContainerType type, TextComponent title, BlockPosition pos) {
        super(user, containerId, type, title, pos, 9, "dispenser", "dropper");
    }

    /**
     * Every slot maps to the same level entity container name whatever its index, so no slot index
     * is rejected.
     */
    @Override
    public FullContainerName getFullContainerName(int slot) {
        return new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    }

}
