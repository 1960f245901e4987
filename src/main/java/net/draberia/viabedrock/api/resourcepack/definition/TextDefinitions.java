/*
 * Merges every pack's texts/en_US.lang into one read-only table and serves plain lookups and
 * argument substitution through LanguageTranslations, with strings crossing as NbtUtf8 byte
 * arrays.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class TextDefinitions {

    private final LanguageLookup language;

    public TextDefinitions(final ResourcePackStorage resourcePackStorage) {
        // Bottom-to-top order makes higher packs overwrite keys from lower ones.
        this(resourcePackStorage.getPackStackBottomToTop());
    }

    public TextDefinitions(final Iterable<ResourcePack> packs) {
        final Map<String, String> translations = new HashMap<>();
        for (final ResourcePack pack : packs) {
            if (pack.content().contains("texts/en_US.lang")) {
                translations.putAll(pack.content().getLang("texts/en_US.lang"));
            }
        }
        // The lambda captures this immutable copy, so later changes to the working map cannot
        // affect lookups.
        final Map<String, String> snapshot = Map.copyOf(translations);
        this.language = new LanguageLookup(key -> {
            final String value = snapshot.get(NbtUtf8.decode(key));
            return value == null ? null : NbtUtf8.encode(value);
        });
    }

    /**
     * Each argument is turned into text with String.valueOf, so a null argument becomes "null".
     */
    public String translate(final String text, final Object... args) {
        return NbtUtf8.decode(this.translate(
                NbtUtf8.encode(text),
                java.util.Arrays.stream(args).map(applyArg -> NbtUtf8.encode(String.valueOf(applyArg))).toList()
        ));
    }

    public byte[] translate(final byte[] text, final List<byte[]> arguments) {
        return LanguageTranslations.translate(text, arguments, this.language);
    }

    /**
     * An unknown key is returned unchanged.
     */
    public String get(final String key) {
        final byte[] value = this.language.apply(NbtUtf8.encode(key));
        return value == null ? key : NbtUtf8.decode(value);
    }

    public Function<String, String> lookup() {
        return this::get;
    }
}
