/*
 * Holds exactly four slots under the Bedrock armor container id. Every slot, whatever its index,
 * reports the name ArmorContainer with no dynamic id.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The four armor slots: head, chest, legs and feet.
 */
public class ArmorContainer extends Container {

    public ArmorContainer(final UserConnection user) {
        // No title or position, and the size is fixed at four.
        super(user, (byte) ContainerID.CONTAINER_ID_ARMOR.getValue(), ContainerType.ARMOR, null, null, 4);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // The slot index is ignored, so all four slots share one name.
        return new FullContainerName(ContainerEnumName.ArmorContainer, null);
    }

}
