/*
 * Describes which items a recipe slot accepts and how many. Each implementation decides
 * matchesItem in its own way: by name and aux value through the ItemRewriter of the connection, by
 * membership in an item tag, by a parsed Molang tag query, or, for an invalid descriptor, by the
 * item being empty. All four are records, so withAmount returns a descriptor with the new count
 * and leaves the receiver unchanged.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Set;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public interface ItemDescriptor {

    ItemDescriptorType getType();

    boolean matchesItem(UserConnection user, BedrockItem item);

    /**
     * The records that have an amount component override this default through their accessor,
     * while InvalidDescriptor keeps 1.
     */
    default int amount() {
        return 1;
    }

    ItemDescriptor withAmount(int amount);

    record ItemNameDescriptor(String fullName, int auxValue, int amount) implements ItemDescriptor {

        /**
         * Convenience form that fixes the amount at 1.
         */
        public ItemNameDescriptor(String fullName, int auxValue) {
            this(fullName, auxValue, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.ITEM_NAME;
        }

        @Override
        public boolean matchesItem(UserConnection user, BedrockItem item) {
            // Hands the name and aux comparison to the ItemRewriter attached to this connection.
            return user.get(ItemRewriter.class).matchesRecipeItem(this.fullName, this.auxValue, item);
        }

        @Override
        public ItemDescriptor withAmount(int amount) {
            return new ItemNameDescriptor(this.fullName, this.auxValue, amount);
        }

    }

    /**
     * Ignores amounts: withAmount returns this same instance and amount() stays 1, so this
     * descriptor only ever matches an empty item.
     */
    record InvalidDescriptor() implements ItemDescriptor {

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.INVALID;
        }

        @Override
        public boolean matchesItem(UserConnection user, BedrockItem item) {
            return item.isEmpty();
        }

        @Override
        public ItemDescriptor withAmount(int amount) {
            return this;
        }

    }

    record ItemTagDescriptor(String itemTag, int amount) implements ItemDescriptor {

        public ItemTagDescriptor(String itemTag) {
            this(itemTag, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.ITEM_TAG;
        }

        @Override
        public boolean matchesItem(UserConnection user, BedrockItem item) {
            // An empty item never matches a tag, whatever name its id would map to.
            if (item.isEmpty()) {
                return false;
            }

            final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
            // Turns the numeric id back into its Bedrock name through the inverse of the item map
            // of the rewriter; an id missing from that map yields null.
            final String itemName = itemRewriter.getItems().inverse().get(item.identifier());
            final Set<String> tags = BedrockProtocol.MAPPINGS.getBedrockItemTags().get(itemName);
            // A name with no tag set, or with an empty one, gives false; otherwise the item
            // matches when its set holds this exact tag string.
            return tags != null && !tags.isEmpty() && tags.contains(this.itemTag);
        }

        @Override
        public ItemDescriptor withAmount(int amount) {
            return new ItemTagDescriptor(this.itemTag, amount);
        }

    }

    record MolangDescriptor(String tagExpression, int molangVersion, int amount) implements ItemDescriptor {
        public MolangDescriptor(String tagExpression, int molangVersion) {
            this(tagExpression, molangVersion, 1);
        }

        @Override
        public ItemDescriptorType getType() {
            return ItemDescriptorType.MOLANG;
        }

        @Override
        public boolean matchesItem(UserConnection user, BedrockItem item) {
            if (item.isEmpty()) {
                return false;
            }

            // The expression is parsed again on every call, and an expression that MolangTagQuery
            // rejects makes this descriptor match nothing.
            final MolangTagQuery query = MolangTagQuery.parse(this.tagExpression).orElse(null);
            if (query == null) {
                return false;
            }

            final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
            final String itemName = itemRewriter.getItems().inverse().get(item.identifier());
            final Set<String> tags = BedrockProtocol.MAPPINGS.getBedrockItemTags().get(itemName);
            // An empty tag set still reaches the query but never matches, because a parsed query
            // always holds at least one tag.
            return tags != null && query.matches(tags);
        }

        @Override
        public ItemDescriptor withAmount(int amount) {
            // Keeps the expression and the Molang version and changes only the count.
            return new MolangDescriptor(this.tagExpression, this.molangVersion, amount);
        }
    }
}
