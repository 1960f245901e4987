/*
 * Mirrors a Bedrock lectern as a Java lectern screen: block-entity data sets the book in slot 0
 * and the page, Java page buttons move a local page, and changes of spread go back to the server
 * as a lectern update. One Bedrock page index covers two Java pages, so javaPage doubles it and
 * bedrockPage halves it. The page and totalPages fields are shared by the constructor, later
 * block-entity updates and button clicks, and they decide when packets are sent.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class LecternContainer extends Container {

    /**
     * Java page index shown to the client; it starts at 0 and is set from block-entity data or
     * page buttons.
     */
    private int page;
    private int totalPages;

    public LecternContainer(UserConnection user, final byte bedrockWindowId, final TextComponent javaTitle, final BlockPosition blockPosition, final CompoundTag blockEntityTag) {
        super(user, bedrockWindowId, ContainerType.LECTERN, javaTitle, blockPosition, 1, "lectern");
        applyBlockEntity(blockEntityTag, false);
    }

    /**
     * The book slot belongs to the lectern's block entity.
     */
    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    }

    public static int javaPage(final CompoundTag blockEntityTag) {
        // Clamps the stored page to 0..127 before doubling, e.g. 3 gives Java page 6 and 200 gives
        // 254; a missing entry reads as 0.
        return Math.max(0, Math.min(blockEntityTag.getInt("page", 0), 127)) * 2;
    }

    public static int totalPages(final CompoundTag blockEntityTag) {
        // A positive stated count wins, capped at 255 to fit the unsigned byte in writePageUpdate;
        // otherwise the length of book.tag.pages is used, and 0 when any level is missing or pages
        // is not a list.
        final int stated = blockEntityTag.getInt("totalPages", 0);
        if (stated > 0) return Math.min(stated, 255);
        final CompoundTag book = blockEntityTag.getCompoundTag("book");
        final CompoundTag tag = book != null ? book.getCompoundTag("tag") : null;
        final Tag pages = tag != null ? tag.get("pages") : null;
        return pages instanceof final ListTag<?> list ? Math.min(list.size(), 255) : 0;
    }

    public static int bedrockPage(final int javaPage) {
        // Negative pages count as 0; Java pages 4 and 5 both give Bedrock page 2.
        return Math.max(0, javaPage) / 2;
    }

    public static int pageAfterButton(final int page, final int buttonId, final int totalPages) {
        // Button 1 goes back, 2 forward, and 100 or above jumps to buttonId - 100; anything else
        // keeps the page. The result is clamped to 0..totalPages - 1, e.g. page 9 with button 2
        // and 10 pages stays 9, and 0 pages always gives 0.
        final int requestedPage = switch (buttonId) {
            case 0 -> page;
            case 1 -> page - 1;
            case 2 -> page + 1;
            default -> buttonId >= 100 ? buttonId - 100 : page;
        };
        return Math.max(0, Math.min(requestedPage, Math.max(0, totalPages - 1)));
    }

    public void updateFromBlockEntity(final CompoundTag blockEntityTag) {
        applyBlockEntity(blockEntityTag, true);
    }

    /**
     * A null tag leaves everything as is. With send false, as in the constructor, only the fields
     * and slot 0 are set; with send true each actual change is also pushed to the Java client.
     */
    private void applyBlockEntity(final CompoundTag blockEntityTag, final boolean send) {
        if (blockEntityTag == null) return;

        this.totalPages = totalPages(blockEntityTag);
        final int newPage = Math.min(javaPage(blockEntityTag), Math.max(0, this.totalPages - 1));
        // The page is replaced only when there are no pages or the new page is on another spread,
        // so a local move between the two Java pages of one spread (e.g. 4 to 5) survives an
        // update that still says Bedrock page 2.
        if (this.totalPages == 0 || bedrockPage(this.page) != bedrockPage(newPage)) {
            this.page = newPage;
            if (send) {
                PacketFactory.sendJavaContainerProperties(this.user, this, (short) 0, (short) this.page);
            }
        }

        final CompoundTag bookTag = blockEntityTag.getCompoundTag("book");
        // Slot 0 is rewritten when a book tag is present or hasBook is missing or 0; hasBook set
        // without a book tag keeps the current item. Content is resent only if the item actually
        // differs.
        if (bookTag != null || blockEntityTag.getByte("hasBook", (byte) 0) == 0) {
            final BedrockItem book = bookTag == null ? BedrockItem.empty() : this.user.get(ItemRewriter.class).bedrockItemStack(bookTag);
            if (!this.items[0].equals(book)) {
                this.items[0] = book;
                if (send) PacketFactory.sendJavaContainerSetContent(this.user, this);
            }
        }
    }

    public void sendInitialState() {
        // Both packets are scheduled rather than sent at once; property 0 of the container data
        // carries the Java page.
        final PacketWrapper content = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_CONTENT, this.user);
        PacketFactory.writeJavaContainerSetContent(content, this);
        content.scheduleSend(BedrockProtocol.class);

        final PacketWrapper pageData = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_DATA, this.user);
        pageData.write((Type) Types.VAR_INT, Byte.toUnsignedInt(this.javaContainerId()));
        pageData.write((Type) Types.SHORT, (short) 0);
        pageData.write((Type) Types.SHORT, (short) this.page);
        pageData.scheduleSend(BedrockProtocol.class);
    }

    @Override
    public boolean setItems(final BedrockItem[] items) {
        // An empty array is accepted without touching slot 0.
        return items.length == 0 || super.setItems(items);
    }

    @Override
    public boolean handleClick(final int stateId, final short slot, final byte button, final ContainerInput action) {
        return false;
    }

    @Override
    public boolean handleButtonClick(final int buttonId) {
        // Only buttons 1, 2 and 100 or above are taken; button 0 and buttons 3 to 99 return false.
        // A click that lands on the current page, e.g. previous on page 0, is still handled but
        // sends nothing.
        if (buttonId != 1 && buttonId != 2 && buttonId < 100) return false;
        final int newPage = pageAfterButton(this.page, buttonId, this.totalPages);
        if (newPage == this.page) return true;
        final int previousBedrockPage = bedrockPage(this.page);
        this.page = newPage;
        // The Java client always gets the new page, but the server hears only when the spread
        // changes, e.g. 5 to 6 moves Bedrock page 2 to 3 while 4 to 5 does not.
        PacketFactory.sendJavaContainerProperties(this.user, this, (short) 0, (short) this.page);
        if (bedrockPage(newPage) != previousBedrockPage) sendPageUpdate();
        return true;
    }

    public void sendPageUpdate() {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.LECTERN_UPDATE, this.user);
        writePageUpdate(packet, bedrockPage(this.page), this.totalPages, this.position);
        packet.sendToServer(BedrockProtocol.class);
    }

    static void writePageUpdate(final PacketWrapper packet, final int page, final int totalPages, final BlockPosition position) {
        // Page and total are written as unsigned bytes, which is why totalPages is capped at 255.
        packet.write((Type) Types.UNSIGNED_BYTE, (short) page);
        packet.write((Type) Types.UNSIGNED_BYTE, (short) totalPages);
        packet.write(BedrockTypes.BLOCK_POSITION, position);
    }

}
