/*
 * Builds item hover text from item NBT only when the tag holds nothing beyond a display name,
 * optional lore and an item-lock entry. It returns an empty string for empty items and null when
 * the data falls outside that shape or past 32768 chars. The name is wrapped in italic white
 * formatting codes with a reset, and each lore line goes on a new line with dark-purple italic
 * codes. Lore written as a JSON rawtext object is flattened to the concatenation of its text
 * pieces.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

public final class NativeItemHoverText {

    private static final int MAX_TEXT = 32_768;

    private NativeItemHoverText() {
    }

    /**
     * The empty flag is checked first, so it wins even when data is null. A null return marks data
     * this method does not render.
     */
    public static String custom(final boolean empty, final CompoundTag data) {
        if (empty) {
            return "";
        }
        if (data == null) {
            return null;
        }
        for (final String key : data.keySet()) {
            if (!key.equals("display") && !key.equals("minecraft:item_lock")) {
                return null;
            }
        }
        // A display compound with Name is required, and a FilteredName entry rejects the tag.
        if (!(data.get("display") instanceof final CompoundTag display) || !display.contains("Name") || display.contains("FilteredName")) {
            return null;
        }
        for (final String key : display.keySet()) {
            if (!key.equals("Name") && !key.equals("Lore")) {
                return null;
            }
        }

        // A Name tag that is not a StringTag yields an empty name rather than null.
        final String name = display.get("Name") instanceof final StringTag nameTag ? nameTag.getValue() : "";
        if (name.length() > MAX_TEXT) {
            return null;
        }
        final StringBuilder text = new StringBuilder("§o§f").append(name).append("§r");
        if (display.get("Lore") instanceof final ListTag<?> lore) {
            if (lore.size() > 256) {
                return null;
            }
            for (final Tag entry : lore.getValue()) {
                // Non-string lore entries become empty lines. A null from literalRawText rejects
                // the whole text.
                final String line = entry instanceof final StringTag loreText ? literalRawText(loreText.getValue()) : "";
                // The 5 covers the newline plus the four chars of the formatting prefix appended
                // with each line.
                if (line == null || text.length() + line.length() + 5 > MAX_TEXT) {
                    return null;
                }
                text.append('\n').append("§5§o").append(line);
            }
        }
        return text.toString();
    }

    private static String literalRawText(final String value) {
        if (value.length() > MAX_TEXT) {
            return null;
        }
        // Only values whose first non-whitespace char is "{" are tried as JSON; anything else is
        // returned as is.
        if (!value.stripLeading().startsWith("{")) {
            return value;
        }
        try {
            final JsonElement parsed = JsonParser.parseString(value);
            // Valid JSON that is not an object, or has no rawtext key, is kept as literal text.
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("rawtext")) {
                return value;
            }
            final JsonElement raw = parsed.getAsJsonObject().get("rawtext");
            if (!raw.isJsonArray()) {
                return null;
            }
            final StringBuilder result = new StringBuilder();
            for (final JsonElement element : raw.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return null;
                }
                final JsonObject component = element.getAsJsonObject();
                // Each component must be exactly one string "text" field. For example, a rawtext
                // array of {"text":"a"} and {"text":"b"} gives "ab", while any extra key gives
                // null.
                if (component.size() != 1 || !component.has("text") || !component.get("text").isJsonPrimitive()
                        || !component.get("text").getAsJsonPrimitive().isString()) {
                    return null;
                }
                result.append(component.get("text").getAsString());
                if (result.length() > MAX_TEXT) {
                    return null;
                }
            }
            return result.toString();
        } catch (final RuntimeException malformed) {
            return value;
        }
    }
}
