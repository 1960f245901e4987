/*
 * Translates Bedrock trade windows into the Java merchant screen and relays the Java client's
 * trade choice back into the tracked merchant. Each update is parsed by Update.read and then
 * checked against the current container, the client player and the trader entity. A rejected
 * update is answered with a Bedrock close. An accepted one becomes a MerchantContainer whose
 * offers and contents are sent to the client. The MerchantContainer held by InventoryTracker is
 * the shared state: it is opened once, and later matching updates replace its offers in place.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.TradeOffer;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class TradePackets {

    private TradePackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // The Bedrock packet itself never reaches the client: each return path below cancels it,
        // and any Java packets are built and sent explicitly.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_TRADE, ClientboundPackets26_3.OPEN_SCREEN, wrapper -> {
            final Update update = Update.read(wrapper);
            final InventoryTracker inventoryTracker = wrapper.user().get(InventoryTracker.class);
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final Entity trader = entityTracker.getEntityByUid(update.traderId());
            final MerchantContainer currentMerchant = inventoryTracker.getCurrentContainer() instanceof final MerchantContainer merchantContainer ? merchantContainer : null;
            // While the tracked merchant is closing, updates are dropped silently, unlike the
            // rejection below, which also sends a Bedrock close.
            if (currentMerchant != null && currentMerchant.isClosing()) {
                wrapper.cancel();
                return;
            }
            // An update is accepted only if it is a trade container with a known trader and is
            // addressed to the client player or to everyone (player id -1). It must also either
            // refresh the open merchant with the same container and trader ids, or open a new one
            // while no screen is open. For example, a trade arriving while a chest is open fails
            // the fourth test and is closed.
            final boolean updateCurrentTrade = update.type() == ContainerType.TRADE
                && trader != null
                && (update.playerId() == -1 || update.playerId() == entityTracker.getClientPlayer().uniqueId())
                && (currentMerchant != null || !inventoryTracker.isAnyScreenOpen())
                && (currentMerchant == null || currentMerchant.containerId() == update.containerId() && currentMerchant.traderId() == update.traderId());
            if (!updateCurrentTrade) {
                wrapper.cancel();
                PacketFactory.sendBedrockContainerClose(wrapper.user(), update.containerId(), ContainerType.NONE);
                return;
            }

            final List<TradeOffer> offers;
            try {
                // Offer items are decoded through readItem, and malformed offer data is logged and
                // then closed like a rejected update.
                offers = TradeOffer.read(update.data(), tag -> TradePackets.readItem(wrapper.user(), tag));
            } catch (IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not read Bedrock trade offers", e);
                wrapper.cancel();
                PacketFactory.sendBedrockContainerClose(wrapper.user(), update.containerId(), ContainerType.NONE);
                return;
            }

            final MerchantContainer merchant;
            if (currentMerchant != null) {
                merchant = currentMerchant;
                // A matching refresh keeps the existing container, so the Java window stays open
                // and only the tier and offers change.
                merchant.replaceOffers(update.tier(), offers);
            } else {
                merchant = new MerchantContainer(
                    wrapper.user(),
                    update.containerId(),
                    TextUtil.stringToTextComponent(wrapper.user().get(ResourcePackStorage.class).getTexts().translate(update.title())),
                    update.traderId(),
                    update.newTradeUi(),
                    update.economy(),
                    update.tier(),
                    offers
                );
                inventoryTracker.setCurrentContainer(merchant);

                // Java window ids are written unsigned, so a stored byte of -1 goes out as 255.
                wrapper.write(Types.VAR_INT, Byte.toUnsignedInt(merchant.javaContainerId()));
                wrapper.write(Types.VAR_INT, BedrockProtocol.MAPPINGS.getJavaMenuId("minecraft:merchant"));
                wrapper.write(Types.TAG, TextUtil.textComponentToNbt(merchant.title()));
                // The open screen is sent before the offers and contents below, so the window
                // exists on the client when they arrive.
                wrapper.send(BedrockProtocol.class);
            }

            // Cancelled after the explicit send so the wrapper is not passed on as well; both the
            // new and refreshed paths then push actor state, offers and full contents.
            wrapper.cancel();
            merchant.updateActorState(trader);
            TradePackets.sendOffers(wrapper.user(), merchant);
            PacketFactory.sendJavaContainerSetContent(wrapper.user(), merchant);
        });

        // Trade selections are consumed here and not forwarded as a packet; the choice is applied
        // to the tracked merchant or deferred.
        protocol.registerServerbound(ServerboundPackets26_3.SELECT_TRADE, null, wrapper -> {
            wrapper.cancel();
            final int choice = wrapper.read(Types.VAR_INT);
            final InventoryTracker inventoryTracker = wrapper.user().get(InventoryTracker.class);
            // Ignored when no merchant is current, the merchant is closing, or any container close
            // is pending.
            if (!(inventoryTracker.getCurrentContainer() instanceof final MerchantContainer merchant) || merchant.isClosing() || inventoryTracker.getPendingCloseContainer() != null) {
                return;
            }

            final InventoryRequestTracker requestTracker = wrapper.user().get(InventoryRequestTracker.class);
            if (requestTracker.isRecoveringLegacyOffhand()) {
                return;
            }
            // While other requests are in flight, the click is queued with its merchant rather
            // than applied now; during legacy offhand recovery it is dropped instead.
            if (requestTracker.hasPending() || requestTracker.isWaitingForLegacyOffhand()) {
                requestTracker.queueButtonClick(merchant, choice);
                return;
            }
            // When the merchant rejects the click, full contents are resent so the client's view
            // matches the tracked state.
            if (!merchant.handleButtonClick(choice)) {
                PacketFactory.sendJavaContainerSetContent(wrapper.user(), merchant);
            }
        });
    }

    /**
     * If the tag carries a Block compound, that block state is also resolved to a Bedrock runtime
     * id on the item.
     */
    private static BedrockItem readItem(final UserConnection user, final CompoundTag tag) {
        final BedrockItem item = user.get(ItemRewriter.class).bedrockItemStack(tag);
        final CompoundTag block = tag.getCompoundTag("Block");
        if (block != null) {
            item.setBlockRuntimeId(user.get(BlockStateRewriter.class).bedrockId(block));
        }
        return item;
    }

    public static void sendOffers(final UserConnection user, final MerchantContainer merchant) {
        final PacketWrapper offers = PacketWrapper.create(ClientboundPackets26_3.MERCHANT_OFFERS, user);
        offers.write(Types.VAR_INT, Byte.toUnsignedInt(merchant.javaContainerId()));
        offers.write(Types.VAR_INT, merchant.offers().size());
        for (TradeOffer offer : merchant.offers()) {
            writeOffer(offers, offer, merchant.tier(), user.get(ItemRewriter.class)::javaItem);
        }
        // The level is tier plus one only with economy on, e.g. tier 2 writes 3; otherwise 0.
        offers.write(Types.VAR_INT, merchant.economy() ? merchant.tier() + 1 : 0);
        offers.write(Types.VAR_INT, merchant.experience());
        offers.write(Types.BOOLEAN, merchant.economy());
        offers.write(Types.BOOLEAN, merchant.economy());
        offers.send(BedrockProtocol.class);
    }

    /**
     * The first cost goes out with its base count as amount, and the amount above the base count
     * goes into the later int. For example, amount 12 with base 10 writes a cost of 10 and then 2.
     * The boolean is true when the offer is unavailable at the tier, and a missing second cost is
     * written as null.
     */
    static void writeOffer(final PacketWrapper offers, final TradeOffer offer, final int tier, final Function<BedrockItem, Item> toJava) {
        final BedrockItem firstCost = offer.first().item().copy();
        firstCost.setAmount(offer.first().baseCount());
        offers.write(VersionedTypes.V26_3.itemCost, toJava.apply(firstCost));
        offers.write(VersionedTypes.V26_3.item, toJava.apply(offer.result()));
        offers.write(VersionedTypes.V26_3.optionalItemCost, offer.second() == null ? null : toJava.apply(offer.second().item()));
        offers.write(Types.BOOLEAN, !offer.available(tier));
        offers.write(Types.INT, offer.uses());
        offers.write(Types.INT, offer.maxUses());
        offers.write(Types.INT, offer.experience());
        offers.write(Types.INT, offer.first().item().amount() - offer.first().baseCount());
        offers.write(Types.FLOAT, 0F);
        offers.write(Types.INT, 0);
    }

    /**
     * Fields in wire order; data is the offers compound handed to TradeOffer.read.
     */
    record Update(byte containerId, ContainerType type, int tier, long traderId, long playerId, String title, boolean newTradeUi, boolean economy, CompoundTag data) {

        static Update read(final PacketWrapper wrapper) {
            final byte containerId = wrapper.read(Types.BYTE);
            final ContainerType type = ContainerType.getByValue(wrapper.read(Types.UNSIGNED_BYTE));
            wrapper.read(BedrockTypes.VAR_INT); // size
            final int tier = wrapper.read(BedrockTypes.VAR_INT);
            final long traderId = wrapper.read(BedrockTypes.VAR_LONG);
            final long playerId = wrapper.read(BedrockTypes.VAR_LONG);
            final String title = wrapper.read(BedrockTypes.STRING);
            final boolean newTradeUi = wrapper.read(Types.BOOLEAN);
            final boolean economy = wrapper.read(Types.BOOLEAN);
            final Tag data = wrapper.read(BedrockTypes.NETWORK_TAG);
            // Any tag other than a compound throws IllegalArgumentException out of read.
            if (!(data instanceof final CompoundTag compound)) {
                throw new IllegalArgumentException("Trade data is not a compound");
            }
            return new Update(containerId, type, tier, traderId, playerId, title, newTradeUi, economy, compound);
        }

    }

}
