/*
 * Holds a material's ambient-occlusion exponent and face-dimming flag with a JSON round trip. It
 * also supplies the light-packing and interpolation helpers used for face lighting. shade raises
 * ambient light, optionally dimmed by a directional factor, to the exponent.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonObject;

/**
 * Material lighting settings with their JSON form.
 */
public record CustomBlockLighting(float ambientOcclusion, boolean faceDimming) {

    public static final String KEY = "viabedrock_lighting";

    public CustomBlockLighting {
        // The exponent must be finite and within 0..10 inclusive.
        if (!Float.isFinite(ambientOcclusion) || ambientOcclusion < 0 || ambientOcclusion > 10) {
            throw new IllegalArgumentException("Invalid material ambient occlusion exponent");
        }
    }

    public JsonObject json() {
        final JsonObject json = new JsonObject();
        json.addProperty("ambient_occlusion", this.ambientOcclusion);
        json.addProperty("face_dimming", this.faceDimming);
        return json;
    }

    public static CustomBlockLighting fromJson(final JsonObject json) {
        // Both members must be present, one as a number and one as a boolean; anything else,
        // including a numeric string, is rejected.
        if (!json.has("ambient_occlusion") || !json.has("face_dimming")
                || !json.get("ambient_occlusion").isJsonPrimitive()
                || !json.getAsJsonPrimitive("ambient_occlusion").isNumber()
                || !json.get("face_dimming").isJsonPrimitive()
                || !json.getAsJsonPrimitive("face_dimming").isBoolean()) {
            throw new IllegalArgumentException("Invalid material lighting fields");
        }
        return new CustomBlockLighting(
                json.get("ambient_occlusion").getAsFloat(),
                json.get("face_dimming").getAsBoolean());
    }

    /**
     * Independent block-light and sky-light maximum of four packed light values.
     */
    public static int maximumLight(final int first, final int second, final int third, final int fourth) {
        // Block light is the low byte and sky light bits 16–23, each maximised separately, and all
        // other bits are dropped. For example, 0x000F0003 and 0x00020008 give 0x000F0008.
        final int block = Math.max(Math.max(first & 0xFF, second & 0xFF), Math.max(third & 0xFF, fourth & 0xFF));
        final int sky = Math.max(
                Math.max(first >>> 16 & 0xFF, second >>> 16 & 0xFF),
                Math.max(third >>> 16 & 0xFF, fourth >>> 16 & 0xFF));
        return block | sky << 16;
    }

    public static float interpolate(
            final float lowerLower,
            final float upperLower,
            final float lowerUpper,
            final float upperUpper,
            final float inner,
            final float outer
    ) {
        // Bilinear blend: inner 0 and outer 0 return lowerLower, 1 and 1 return upperUpper, and
        // 0.5 and 0.5 give the average of all four.
        final float inverseInner = 1.0F - inner;
        final float lower = lowerLower * inverseInner + upperLower * inner;
        final float upper = lowerUpper * inverseInner + upperUpper * inner;
        return lower * (1.0F - outer) + upper * outer;
    }

    public float shade(final float ambient, final float directional) {
        // With dimming, ambient 0.5, directional 0.8 and exponent 2 give 0.4 squared, which is
        // 0.16; an exponent of 0 always yields 1.
        return (float) Math.pow(ambient * (this.faceDimming ? directional : 1.0F), this.ambientOcclusion);
    }
}
