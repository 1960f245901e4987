/*
 * Holds a bundle's contents under the registry container id, with type NONE, no title, no position
 * and a caller-given size. Every slot reports the same Bedrock name: DynamicContainer with this
 * bundle's dynamic id.
 */
package net.draberia.viabedrock.api.model.container.dynamic;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * A bundle's contents: a dynamic container of the registry, named by its dynamic id.
 */
public class BundleContainer extends Container {

    /**
     * Set once at construction; it is the id that getFullContainerName attaches to every slot.
     */
    private final int dynamicId;

    public BundleContainer(final UserConnection user, final int dynamicId, final int size) {
        // The slot count comes from the caller; the container id is shared by all bundles.
        super(user, (byte) ContainerID.CONTAINER_ID_REGISTRY.getValue(), ContainerType.NONE, null, null, size);
        this.dynamicId = dynamicId;
    }

    public int dynamicId() {
        return this.dynamicId;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(ContainerEnumName.DynamicContainer, this.dynamicId);
    }

}
