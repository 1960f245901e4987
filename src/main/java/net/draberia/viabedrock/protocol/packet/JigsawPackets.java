/*
 * Rewrites the Java set-jigsaw-block packet as a Bedrock block-entity-data packet. The handler
 * reads every Java field, then checks the tracked chunk state: the block must map to the tag
 * "jigsaw", its block entity must have the id "JigsawBlock", and the joint must be one Bedrock
 * accepts. If so, writeUpdate sends the position and an edited copy of the stored tag; otherwise
 * the packet is cancelled and the server receives nothing.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Translates Java jigsaw block edits into Bedrock block entity data.
 */
public final class JigsawPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.SET_JIGSAW_BLOCK, ServerboundBedrockPackets.BLOCK_ENTITY_DATA, wrapper -> {
            // Every field is read in Java wire order before any check, so the wrapper is fully
            // consumed whichever way the decision goes.
            final BlockPosition position = wrapper.read(Types.BLOCK_POSITION1_14);
            final String name = wrapper.read(Types.STRING);
            final String target = wrapper.read(Types.STRING);
            final String pool = wrapper.read(Types.STRING);
            final String finalState = wrapper.read(Types.STRING);
            final String joint = wrapper.read(Types.STRING);
            final int selectionPriority = wrapper.read(Types.VAR_INT);
            final int placementPriority = wrapper.read(Types.VAR_INT);

            final ChunkTracker chunks = wrapper.user().get(ChunkTracker.class);
            final BedrockBlockEntity blockEntity = chunks.getBlockEntity(position);
            // The block state at the position is mapped to its block tag, so the type check uses
            // the rewriter's naming.
            final String blockTag = wrapper.user().get(BlockStateRewriter.class).tag(chunks.getBlockState(position));
            // Any failed condition cancels the edit. Joint matching is exact and case-sensitive:
            // "aligned" and "rollable" pass, while "ROLLABLE" or an empty string cancel.
            if (!"jigsaw".equals(blockTag) || blockEntity == null || !"JigsawBlock".equals(blockEntity.tag().getString("id")) || (!"aligned".equals(joint) && !"rollable".equals(joint))) {
                wrapper.cancel();
                return;
            }

            writeUpdate(wrapper, position, blockEntity.tag(), name, target, pool, finalState, joint, selectionPriority, placementPriority);
        });
    }

    /**
     * Package-visible and static. It expects the wrapper to be positioned for writing the Bedrock
     * block-entity-data fields.
     */
    static void writeUpdate(final PacketWrapper wrapper, final BlockPosition position, final CompoundTag original, final String name, final String target, final String pool, final String finalState, final String joint, final int selectionPriority, final int placementPriority) {
        // Works on a copy, so the tag held by ChunkTracker is not changed by the edit. Keys not
        // overwritten below carry over from the stored tag.
        final CompoundTag updated = original.copy();
        // The coordinates are written into the tag as well as before it, keeping the tag
        // consistent with the target position.
        updated.putInt("x", position.x());
        updated.putInt("y", position.y());
        updated.putInt("z", position.z());
        updated.putString("name", name);
        updated.putString("target", target);
        // The Java pool field is stored under the Bedrock key target_pool.
        updated.putString("target_pool", pool);
        updated.putString("final_state", finalState);
        updated.putString("joint", joint);
        updated.putInt("selection_priority", selectionPriority);
        updated.putInt("placement_priority", placementPriority);

        // The position goes first, then the network tag, which is the field order of the Bedrock
        // packet.
        wrapper.write(BedrockTypes.BLOCK_POSITION, position);
        wrapper.write(BedrockTypes.NETWORK_TAG, updated);
    }

    private JigsawPackets() {
    }

}
