package net.draberia.viabedrock.api.resourcepack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Runtime MCPE `texts/<locale>.lang` lookup. Overrides only add an overlay
/// on top of this instance instead of re-reading every language.
public final class SoundTranslations {

    private final Map<String, Map<String, String>> languages = new HashMap<>();
    private final SoundTranslations parent;

    public SoundTranslations(final List<Map<String, byte[]>> directories) {
        this(null, directories);
    }

    private SoundTranslations(final SoundTranslations parent, final List<Map<String, byte[]>> directories) {
        this.parent = parent;
        for (final Map<String, byte[]> files : directories) {
            for (final Map.Entry<String, byte[]> file : files.entrySet()) {
                final String path = file.getKey();
                // Offset 6 is the length of "texts/", so files in subdirectories are skipped.
                // "texts/en_US.lang" yields the locale "en_us".
                if (!path.startsWith("texts/") || !path.endsWith(".lang") || path.indexOf('/', 6) >= 0) {
                    continue;
                }
                final String locale = path.substring(6, path.length() - 5).toLowerCase(Locale.ROOT);
                // Within one layer, later files, including those from later directories, overwrite
                // earlier entries with the same key.
                final Map<String, String> table = this.languages.computeIfAbsent(locale, ignored -> new HashMap<>());
                final String text = new String(file.getValue(), StandardCharsets.UTF_8);
                for (String line : text.split("\\n")) {
                    final int comment = line.indexOf("##");
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    // Trimming also drops the carriage return left by splitting CRLF text on \n.
                    line = line.trim();
                    final int separator = line.indexOf((int) '=');
                    // The key ends at the first '=', so values may contain '='. Lines without '=',
                    // or starting with it, are dropped. Example: "a.b=Hi ## note" gives key "a.b"
                    // and value "Hi".
                    if (separator > 0) {
                        table.put(line.substring(0, separator), line.substring(separator + 1));
                    }
                }
            }
        }
    }

    public SoundTranslations withOverrides(final List<Map<String, byte[]>> directories) {
        final boolean hasLanguageFile = directories.stream().flatMap(map -> map.keySet().stream())
                .anyMatch(path -> path.startsWith("texts/") && path.endsWith(".lang") && path.indexOf('/', 6) < 0);
        // Without a matching language file the same instance is returned, so no empty layer is
        // added.
        return hasLanguageFile ? new SoundTranslations(this, directories) : this;
    }

    public String translate(final String key, final String locale) {
        final String value = lookup(key, locale.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        final String base = lookup(key, "en_us");
        return base != null ? base : key;
    }

    private String lookup(final String key, final String locale) {
        final String local = this.languages.getOrDefault(locale, Map.of()).get(key);
        // A layer that has the locale but lacks the key still defers to its parent, so overrides
        // replace single keys, not whole languages.
        return local != null || this.parent == null ? local : this.parent.lookup(key, locale);
    }

}
