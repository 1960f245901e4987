/*
 * Collects TrueType font files and their metadata from resource-pack layers and turns each usable
 * font name into a hashed id, a line height and two output resources, a font definition JSON and
 * the font bytes. load runs once per layer, so later layers replace earlier files and name
 * mappings. Metrics are parsed from the font bytes on each query, and a font counts only when they
 * parse. Names whose fonts are not loaded can take imported ids and line heights, and importIds
 * must run before importLineHeights.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

final class UiFonts {
    /**
     * Multiplier applied to the size, baseline and line height computed from the font tables.
     */
    private static final double TTF_DISPLAY_SCALE = 1.5D;
    /**
     * Cap on distinct font paths and on distinct family names; an existing key can still be
     * replaced after the cap is reached.
     */
    private static final int MAX_FONTS = 256;
    private static final int MAX_FONT_BYTES = 16 * 1024 * 1024;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> families = new LinkedHashMap<>();
    private final Map<String, Integer> renderHeights = new LinkedHashMap<>();
    /**
     * Values imported for fonts not loaded here; a loaded font with valid metrics takes
     * precedence.
     */
    private final Map<String, String> importedIds = new LinkedHashMap<>();
    private final Map<String, Double> importedLineHeights = new LinkedHashMap<>();

    void load(final Map<String, byte[]> layer) {
        layer.forEach((path, bytes) -> {
            // Keeps .ttf files under font/ with a safe path and at most 16 MiB; the same path in a
            // later layer overwrites the earlier bytes.
            if (!path.startsWith("font/") || !JsonUiProgram.safePath(path) || !path.endsWith(".ttf") || bytes.length > MAX_FONT_BYTES || !this.files.containsKey(path) && this.files.size() >= MAX_FONTS) return;
            this.files.put(path, bytes);
        });
        byte[] metadata = layer.get("font/font_metadata.json");
        if (metadata == null || metadata.length > 1024 * 1024) return;
        try {
            JsonObject root = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only metadata version 1 is read; any other version leaves the earlier mappings
            // untouched.
            if (!root.has("version") || root.get("version").getAsInt() != 1 || !root.has("fonts")) return;
            for (JsonElement entry : root.getAsJsonArray("fonts")) {
                if (!entry.isJsonObject()) continue;
                JsonObject font = entry.getAsJsonObject();
                if (!font.has("font_name") || !font.has("font_format") || !font.has("font_file")) continue;
                String name = font.get("font_name").getAsString();
                if (name.isEmpty() || name.length() > 256 || !this.families.containsKey(name) && this.families.size() >= MAX_FONTS) continue;
                // The old mapping is dropped before validation, so a later layer that declares the
                // name with another format or a bad file removes the earlier mapping instead of
                // leaving it in place.
                this.families.remove(name);
                this.renderHeights.remove(name);
                if (!"ttf".equals(font.get("font_format").getAsString())) continue;
                String source = font.get("font_file").getAsString();
                // A file reference without the extension gets one, so font/ui becomes font/ui.ttf.
                String path = source.endsWith(".ttf") ? source : source + ".ttf";
                if (!path.startsWith("font/") || !JsonUiProgram.safePath(path)) continue;
                int height = font.has("target_font_render_size") ? font.get("target_font_render_size").getAsInt() : 64;
                if (height <= 0 || height >= 256) continue;
                this.families.put(name, path);
                this.renderHeights.put(name, height);
            }
        } catch (RuntimeException ignored) {
            // Malformed metadata is ignored; the loaded font files stay available.
        }
    }

    String id(final String name) {
        var path = this.families.get(name);
        // Falls back to the imported id, or null when there is none.
        return path != null && metrics(this.files.get(path), this.renderHeights.getOrDefault(name, 64)) != null ? identifier(name) : this.importedIds.get(name);
    }

    Map<String, String> ids() {
        // Imported ids go in first, so a loaded family with the same name overwrites them.
        var result = new LinkedHashMap<>(this.importedIds);
        this.families.forEach((name, path) -> {
            var bytes = this.files.get(path);
            if (metrics(bytes, this.renderHeights.getOrDefault(name, 64)) != null) result.put(name, identifier(name));
        });
        return Collections.unmodifiableMap(result);
    }

    void importIds(final JsonObject ids) {
        // Too many entries or any bad id throws, but entries stored before the bad one stay.
        if (ids.size() > MAX_FONTS) throw new IllegalArgumentException("Too many UI fonts");
        ids.entrySet().forEach(entry -> {
            var id = entry.getValue().getAsString();
            // Same shape that identifier produces: the fixed prefix and 32 lowercase hex digits.
            if (entry.getKey().length() > 256 || !id.matches("viabedrock:server_ui/[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid UI font identifier");
            this.importedIds.put(entry.getKey(), id);
        });
    }

    Double lineHeight(final String name) {
        var path = this.families.get(name);
        var metrics = path != null ? metrics(this.files.get(path), this.renderHeights.getOrDefault(name, 64)) : null;
        return metrics != null ? Double.valueOf(metrics.lineHeight()) : this.importedLineHeights.get(name);
    }

    Map<String, Double> lineHeights() {
        var result = new LinkedHashMap<>(this.importedLineHeights);
        this.families.forEach((name, path) -> {
            var metrics = metrics(this.files.get(path), this.renderHeights.getOrDefault(name, 64));
            if (metrics != null) result.put(name, metrics.lineHeight());
        });
        return Collections.unmodifiableMap(result);
    }

    void importLineHeights(final JsonObject heights) {
        if (heights.size() > MAX_FONTS) throw new IllegalArgumentException("Too many UI font metrics");
        heights.entrySet().forEach(entry -> {
            var value = entry.getValue().getAsDouble();
            // Accepted only for a name that importIds has already registered, and only within (0,
            // 4096].
            if (!this.importedIds.containsKey(entry.getKey()) || !Double.isFinite(value) || value <= 0.0D || value > 4096.0D) throw new IllegalArgumentException("Invalid UI font line height");
            this.importedLineHeights.put(entry.getKey(), value);
        });
    }

    /**
     * Output paths end in server_ui/<hash>, and the face's file value is the same id plus .ttf, so
     * it names the bytes written beside the definition.
     */
    Map<String, byte[]> resources() {
        var result = new LinkedHashMap<String, byte[]>();
        this.families.forEach((name, path) -> {
            var bytes = this.files.get(path);
            var metrics = metrics(bytes, this.renderHeights.getOrDefault(name, 64));
            if (metrics == null) return;
            var id = identifier(name);
            var resource = id.substring("viabedrock:".length());
            var face = new JsonObject();
            face.addProperty("type", "ttf");
            face.addProperty("file", id + ".ttf");
            face.addProperty("size", metrics.size());
            face.addProperty("oversample", 8);
            var shift = new JsonArray();
            shift.add(0);
            shift.add(metrics.baseline() - 7.0D);
            face.add("shift", shift);
            var fallback = new JsonObject();
            fallback.addProperty("type", "reference");
            fallback.addProperty("id", "minecraft:default");
            // The second provider refers to minecraft:default, for characters the font itself does
            // not supply.
            var providers = new JsonArray();
            providers.add(face);
            providers.add(fallback);
            var definition = new JsonObject();
            definition.add("providers", providers);
            result.put("assets/viabedrock/font/" + resource + ".json", definition.toString().getBytes(StandardCharsets.UTF_8));
            result.put("assets/viabedrock/font/" + resource + ".ttf", bytes);
        });
        return Collections.unmodifiableMap(result);
    }

    static Metrics metrics(final byte[] bytes) {
        return metrics(bytes, 64);
    }

    /**
     * The leading version word must match exactly, the table count sits at byte 4, and each
     * 16-byte record from byte 12 holds tag, checksum, offset and length. From one table an
     * unsigned 16-bit value at byte 18 becomes units; from the other, signed 16-bit values at
     * bytes 4, 6 and 8 become ascent, descent and gap.
     */
    static Metrics metrics(final byte[] bytes, final int renderHeight) {
        if (renderHeight <= 0 || renderHeight >= 256 || bytes == null || bytes.length < 12) return null;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            if (buffer.getInt(0) != 0x00010000) return null;
            int count = Short.toUnsignedInt(buffer.getShort(4));
            // Long arithmetic keeps these bound checks from overflowing; reads that still fall
            // outside the buffer end in the catch below.
            if (count > 256 || 12L + count * 16L > bytes.length) return null;
            int units = 0;
            int ascent = 0;
            int descent = 0;
            int gap = 0;
            for (int index = 0; index < count; index++) {
                int record = 12 + index * 16;
                int tag = buffer.getInt(record);
                long offset = Integer.toUnsignedLong(buffer.getInt(record + 8));
                long length = Integer.toUnsignedLong(buffer.getInt(record + 12));
                if (offset + length > bytes.length) return null;
                if (tag == 0x68656164 && length >= 20) units = Short.toUnsignedInt(buffer.getShort((int) offset + 18));
                else if (tag == 0x68686561 && length >= 8) {
                    ascent = buffer.getShort((int) offset + 4);
                    descent = buffer.getShort((int) offset + 6);
                    if (length >= 10) gap = buffer.getShort((int) offset + 8);
                }
            }
            // Missing tables leave units or both extents at 0, which fails here.
            if (units < 16 || ascent <= descent || ascent - descent > 65535) return null;
            // Example: units 2048, ascent 1638, descent -410, gap 0, render height 64. Scale is 64
            // / 2048 = 0.03125 and size is 8 * 2048 / 2048 = 8. Ascent and descent scale to
            // 51.1875 and -12.8125 and truncate to 51 and -12. Baseline is 8 - 12 * 8 / 64 = 6.5,
            // and line height is (51 + 12) * 8 / 64 * 1.5 = 11.8125. Size and baseline become 12
            // and 9.75, and the shift is 2.75.
            float scale = (float) renderHeight / (ascent - descent);
            double size = 8.0D * units / (ascent - descent);
            double baseline = 8.0D + (int) (descent * scale) * 8.0D / renderHeight;
            double lineHeight = ((int) (ascent * scale) - (int) (descent * scale) + (int) (gap * scale)) * 8.0D / renderHeight * TTF_DISPLAY_SCALE;
            return lineHeight > 0.0D && lineHeight <= 4096.0D ? new Metrics(size * TTF_DISPLAY_SCALE, baseline * TTF_DISPLAY_SCALE, lineHeight) : null;
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    private static String identifier(final String name) {
        try {
            // The first 16 bytes of the SHA-256 of the name's UTF-8 form, as 32 hex digits, give
            // the same id for the same name on every run; SHA-256 is required on every Java
            // platform.
            return "viabedrock:server_ui/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 0, 16);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    record Metrics(double size, double baseline, double lineHeight) {
    }
}
