/*
 * Models a generic container window and picks the container enum name that item stack requests use
 * for its slots. It passes the chest, trapped_chest, barrel, shulker_box and ender_chest names to
 * the base class. The name comes from the tag of the block state at the container's position. It
 * is computed once in the constructor and again when the container first becomes block bound, so a
 * container opened before its binding resolved still gets the right name.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public class ChestContainer extends Container {

    /**
     * Name reported for every slot by getFullContainerName; it is LevelEntityContainer unless the
     * block's tag is barrel or shulker_box.
     */
    private ContainerEnumName requestName;

    /**
     * Uses ContainerType.CONTAINER as the window type.
     */
    public ChestContainer(final UserConnection user, final byte id, final TextComponent name, final BlockPosition position, final int size) {
        this(user, id, ContainerType.CONTAINER, name, position, size);
    }

    public ChestContainer(final UserConnection user, final byte id, final ContainerType type, final TextComponent name, final BlockPosition position, final int size) {
        super(user, id, type, name, position, size, "chest", "trapped_chest", "barrel", "shulker_box", "ender_chest");

        // A null position skips the block lookup, and requestName(null) then yields
        // LevelEntityContainer.
        final String tag = position == null ? null : user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(position));
        this.requestName = requestName(tag);
    }

    @Override
    public void resolveBlockBinding() {
        final boolean wasBlockBound = this.isBlockBound();
        super.resolveBlockBinding();
        // Only the change from unbound to bound recomputes the name; a container that was already
        // bound is not looked up again.
        if (!wasBlockBound && this.isBlockBound()) {
            this.requestName = requestName(this.user.get(BlockStateRewriter.class).tag(this.user.get(ChunkTracker.class).getBlockState(this.position)));
        }
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Every slot shares the same name, the slot argument is ignored and no second value is
        // set.
        return new FullContainerName(this.requestName, null);
    }

    private static ContainerEnumName requestName(final String tag) {
        // Example: tag "barrel" gives BarrelContainer, while "chest" or null gives
        // LevelEntityContainer.
        return "barrel".equals(tag) ? ContainerEnumName.BarrelContainer : "shulker_box".equals(tag) ? ContainerEnumName.ShulkerBoxContainer : ContainerEnumName.LevelEntityContainer;
    }

}
