package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.Locale;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.DyeColor;
import net.draberia.viabedrock.protocol.model.FireworkData;

/**
 * Bedrock block entities as Java block entity data, for the types whose data the Java client
 * shows or a job uses: signs, hanging signs, banners and the jigsaw. The Java client makes every
 * other block entity (chest, bed, ...) from the block state alone.
 */
public final class BlockEntityRewriter {

    /**
     * Bedrock's default sign text colour (opaque black).
     */
    private static final int DEFAULT_SIGN_COLOR = 0xFF000000;

    /**
     * The Java type id and data of a Bedrock block entity tag, by its "id"; null for a type that
     * the Java client needs no data for or that has no Java type.
     */
    public static JavaBlockEntity toJava(final CompoundTag bedrock) {
        final CompoundTag java = new CompoundTag();
        final String id = bedrock.getString("id", "");
        final String type;
        switch (id) {
            case "Sign", "HangingSign" -> {
                type = id.equals("Sign") ? "minecraft:sign" : "minecraft:hanging_sign";
                java.put("front_text", signText(bedrock.getCompoundTag("FrontText")));
                java.put("back_text", signText(bedrock.getCompoundTag("BackText")));
                java.putBoolean("is_waxed", bedrock.getBoolean("IsWaxed"));
            }
            case "Banner" -> {
                type = "minecraft:banner";
                final ListTag<CompoundTag> patterns = new ListTag<>(CompoundTag.class);
                final ListTag<CompoundTag> layers = bedrock.getListTag("Patterns", CompoundTag.class);
                if (layers != null) {
                    for (final CompoundTag layer : layers) {
                        // Bedrock numbers the colours the other way round; a layer with an
                        // unmapped pattern or colour is dropped on its own.
                        final String pattern = BedrockProtocol.MAPPINGS.getBedrockToJavaBannerPatterns().get(layer.getString("Pattern", ""));
                        final DyeColor color = DyeColor.getByBedrockId(layer.getInt("Color", DyeColor.BLACK.bedrockId()));
                        if (pattern == null || color == null) continue;
                        final CompoundTag javaLayer = new CompoundTag();
                        javaLayer.putString("pattern", pattern);
                        javaLayer.putString("color", color.name().toLowerCase(Locale.ROOT));
                        patterns.add(javaLayer);
                    }
                }
                java.put("patterns", patterns);
            }
            case "JigsawBlock" -> {
                // The reverse of JigsawPackets.writeUpdate: Bedrock's target_pool is Java's pool.
                type = "minecraft:jigsaw";
                java.putString("name", bedrock.getString("name", ""));
                java.putString("target", bedrock.getString("target", ""));
                java.putString("pool", bedrock.getString("target_pool", ""));
                java.putString("final_state", bedrock.getString("final_state", ""));
                java.putString("joint", bedrock.getString("joint", ""));
                java.putInt("selection_priority", bedrock.getInt("selection_priority", 0));
                java.putInt("placement_priority", bedrock.getInt("placement_priority", 0));
            }
            default -> {
                return null;
            }
        }
        final int typeId = BedrockProtocol.MAPPINGS.getJavaBlockEntityTypeId(type);
        return typeId < 0 ? null : new JavaBlockEntity(typeId, java);
    }

    /**
     * One side of a sign: four lines of its text, the colour and whether it glows.
     */
    private static CompoundTag signText(final CompoundTag side) {
        final CompoundTag text = new CompoundTag();
        final String[] lines = (side == null ? "" : side.getString("Text", "")).split("\n", -1);
        final ListTag<StringTag> messages = new ListTag<>(StringTag.class);
        for (int i = 0; i < 4; i++) messages.add(new StringTag(i < lines.length ? lines[i] : ""));
        text.put("messages", messages);
        text.putString("color", nearestDye(side == null ? DEFAULT_SIGN_COLOR : side.getInt("SignTextColor", DEFAULT_SIGN_COLOR)).name().toLowerCase(Locale.ROOT));
        text.putBoolean("has_glowing_text", side != null && side.getBoolean("IgnoreLighting"));
        return text;
    }

    /**
     * A Bedrock sign's text colour is shown as the nearest of the dyes' colours.
     */
    private static DyeColor nearestDye(final int argb) {
        DyeColor nearest = DyeColor.BLACK;
        long best = Long.MAX_VALUE;
        for (final DyeColor dye : DyeColor.values()) {
            final int color = FireworkData.dyeColor(dye.bedrockId());
            final long dr = (argb >> 16 & 0xFF) - (color >> 16 & 0xFF), dg = (argb >> 8 & 0xFF) - (color >> 8 & 0xFF), db = (argb & 0xFF) - (color & 0xFF);
            final long distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                nearest = dye;
            }
        }
        return nearest;
    }

    /**
     * A Java block entity: its type's registry id and its data.
     */
    public record JavaBlockEntity(int type, CompoundTag tag) {
    }

    private BlockEntityRewriter() {
    }

}
