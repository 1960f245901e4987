/*
 * Models the player's offhand as a container with a single slot, using the Bedrock offhand
 * container id and the hand container type, and gives every slot the same full container name.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The single offhand slot.
 */
public class OffhandContainer extends Container {

    public OffhandContainer(final UserConnection user) {
        // The trailing 1 gives the container its one slot; the two nulls are passed as they stand
        // to the base constructor.
        super(user, (byte) ContainerID.CONTAINER_ID_OFFHAND.getValue(), ContainerType.HAND, null, null, 1);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // The slot argument is ignored, so any index maps to the offhand container name with null
        // as its second part.
        return new FullContainerName(ContainerEnumName.OffhandContainer, null);
    }

}
