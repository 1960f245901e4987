// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.api.minecraft.data;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.item.data.BannerPatternLayer;
import com.viaversion.viaversion.api.minecraft.item.data.BlockStateProperties;
import com.viaversion.viaversion.api.minecraft.item.data.DyedColor;
import com.viaversion.viaversion.api.minecraft.item.data.Enchantments;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableComponent;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableString;
import com.viaversion.viaversion.api.minecraft.item.data.FireworkExplosion;
import com.viaversion.viaversion.api.minecraft.item.data.Fireworks;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.api.minecraft.item.data.UseCooldown;
import com.viaversion.viaversion.api.minecraft.item.data.UseEffects;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffect;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffectData;
import com.viaversion.viaversion.api.minecraft.item.data.WritableBook;
import com.viaversion.viaversion.api.minecraft.item.data.WrittenBook;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Wire codecs of the component values. Optional fields are a boolean and the value; lists are a
 * VarInt count and the entries.
 */
final class ItemDataTypes {

    static final Type<CompoundTag> COMPOUND_TAG = codec(CompoundTag.class, buffer -> {
        if (!(Types.TAG.read(buffer) instanceof CompoundTag tag)) {
            throw new IllegalArgumentException("Expected a compound tag");
        }
        return tag;
    }, Types.TAG::write);

    static final Type<Tag[]> TAG_ARRAY = array(Tag[].class, nonNullTag(), Tag[]::new);

    /** A registry id plus one, or 0 and an inline definition as a compound tag. */
    static final Type<Holder<CompoundTag>> COMPOUND_TAG_HOLDER = codec(Holder.class, buffer -> {
        final int id = Types.VAR_INT.readPrimitive(buffer);
        return id == 0 ? Holder.of(COMPOUND_TAG.read(buffer)) : Holder.<CompoundTag>of(id - 1);
    }, (buffer, holder) -> {
        if (holder.isDirect()) {
            Types.VAR_INT.writePrimitive(buffer, 0);
            COMPOUND_TAG.write(buffer, holder.value());
        } else {
            Types.VAR_INT.writePrimitive(buffer, holder.id() + 1);
        }
    });

    // The 26.3 layout: the count, then id/level pairs; there is no tooltip flag on the wire.
    static final Type<Enchantments> ENCHANTMENTS = codec(Enchantments.class, buffer -> {
        final int size = Types.VAR_INT.readPrimitive(buffer);
        final Map<Integer, Integer> levels = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            levels.put(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
        }
        final Enchantments enchantments = new Enchantments(true);
        levels.forEach(enchantments::add);
        return enchantments;
    }, (buffer, enchantments) -> {
        Types.VAR_INT.writePrimitive(buffer, enchantments.enchantments().size());
        enchantments.enchantments().forEach((id, level) -> {
            Types.VAR_INT.writePrimitive(buffer, id);
            Types.VAR_INT.writePrimitive(buffer, level);
        });
    });

    static final Type<DyedColor> DYED_COLOR = codec(DyedColor.class, buffer -> new DyedColor(buffer.readInt()), (buffer, color) -> buffer.writeInt(color.rgb()));

    static final Type<PotionEffectData> POTION_EFFECT_DATA = new Type<>(PotionEffectData.class) {
        @Override
        public PotionEffectData read(final ByteBuf buffer) {
            final int amplifier = Types.VAR_INT.readPrimitive(buffer);
            final int duration = Types.VAR_INT.readPrimitive(buffer);
            final boolean ambient = buffer.readBoolean();
            final boolean showParticles = buffer.readBoolean();
            final boolean showIcon = buffer.readBoolean();
            return new PotionEffectData(amplifier, duration, ambient, showParticles, showIcon, buffer.readBoolean() ? this.read(buffer) : null);
        }

        @Override
        public void write(final ByteBuf buffer, final PotionEffectData value) {
            Types.VAR_INT.writePrimitive(buffer, value.amplifier());
            Types.VAR_INT.writePrimitive(buffer, value.duration());
            buffer.writeBoolean(value.ambient());
            buffer.writeBoolean(value.showParticles());
            buffer.writeBoolean(value.showIcon());
            buffer.writeBoolean(value.hiddenEffect() != null);
            if (value.hiddenEffect() != null) {
                this.write(buffer, value.hiddenEffect());
            }
        }
    };

    static final Type<PotionEffect> POTION_EFFECT = codec(PotionEffect.class,
        buffer -> new PotionEffect(Types.VAR_INT.readPrimitive(buffer), POTION_EFFECT_DATA.read(buffer)),
        (buffer, effect) -> {
            Types.VAR_INT.writePrimitive(buffer, effect.effect());
            POTION_EFFECT_DATA.write(buffer, effect.effectData());
        });

    static final Type<PotionContents> POTION_CONTENTS = codec(PotionContents.class, buffer -> {
        final Integer potion = optional(Types.VAR_INT).read(buffer);
        final Integer customColor = optional(Types.INT).read(buffer);
        final PotionEffect[] effects = array(PotionEffect[].class, POTION_EFFECT, PotionEffect[]::new).read(buffer);
        return new PotionContents(potion, customColor, effects, optional(Types.STRING).read(buffer));
    }, (buffer, contents) -> {
        optional(Types.VAR_INT).write(buffer, contents.potion());
        optional(Types.INT).write(buffer, contents.customColor());
        array(PotionEffect[].class, POTION_EFFECT, PotionEffect[]::new).write(buffer, contents.customEffects());
        optional(Types.STRING).write(buffer, contents.customName());
    });

    static final Type<FilterableString> FILTERABLE_STRING = codec(FilterableString.class,
        buffer -> new FilterableString(Types.STRING.read(buffer), optional(Types.STRING).read(buffer)),
        (buffer, string) -> {
            Types.STRING.write(buffer, string.raw());
            optional(Types.STRING).write(buffer, string.filtered());
        });

    static final Type<FilterableComponent> FILTERABLE_COMPONENT = codec(FilterableComponent.class,
        buffer -> new FilterableComponent(nonNullTag().read(buffer), optional(nonNullTag()).read(buffer)),
        (buffer, component) -> {
            nonNullTag().write(buffer, component.raw());
            optional(nonNullTag()).write(buffer, component.filtered());
        });

    static final Type<WritableBook> WRITABLE_BOOK = codec(WritableBook.class,
        buffer -> new WritableBook(array(FilterableString[].class, FILTERABLE_STRING, FilterableString[]::new).read(buffer)),
        (buffer, book) -> array(FilterableString[].class, FILTERABLE_STRING, FilterableString[]::new).write(buffer, book.pages()));

    static final Type<WrittenBook> WRITTEN_BOOK = codec(WrittenBook.class, buffer -> {
        final FilterableString title = FILTERABLE_STRING.read(buffer);
        final String author = Types.STRING.read(buffer);
        final int generation = Types.VAR_INT.readPrimitive(buffer);
        final FilterableComponent[] pages = array(FilterableComponent[].class, FILTERABLE_COMPONENT, FilterableComponent[]::new).read(buffer);
        return new WrittenBook(title, author, generation, pages, buffer.readBoolean());
    }, (buffer, book) -> {
        FILTERABLE_STRING.write(buffer, book.title());
        Types.STRING.write(buffer, book.author());
        Types.VAR_INT.writePrimitive(buffer, book.generation());
        array(FilterableComponent[].class, FILTERABLE_COMPONENT, FilterableComponent[]::new).write(buffer, book.pages());
        buffer.writeBoolean(book.resolved());
    });

    static final Type<int[]> INT_ARRAY = codec(int[].class, buffer -> {
        final int[] values = new int[Types.VAR_INT.readPrimitive(buffer)];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.readInt();
        }
        return values;
    }, (buffer, values) -> {
        Types.VAR_INT.writePrimitive(buffer, values.length);
        for (final int value : values) {
            buffer.writeInt(value);
        }
    });

    static final Type<FireworkExplosion> FIREWORK_EXPLOSION = codec(FireworkExplosion.class, buffer -> {
        final int shape = Types.VAR_INT.readPrimitive(buffer);
        final int[] colors = INT_ARRAY.read(buffer);
        final int[] fadeColors = INT_ARRAY.read(buffer);
        return new FireworkExplosion(shape, colors, fadeColors, buffer.readBoolean(), buffer.readBoolean());
    }, (buffer, explosion) -> {
        Types.VAR_INT.writePrimitive(buffer, explosion.shape());
        INT_ARRAY.write(buffer, explosion.colors());
        INT_ARRAY.write(buffer, explosion.fadeColors());
        buffer.writeBoolean(explosion.hasTrail());
        buffer.writeBoolean(explosion.hasTwinkle());
    });

    static final Type<Fireworks> FIREWORKS = codec(Fireworks.class,
        buffer -> new Fireworks(Types.VAR_INT.readPrimitive(buffer), array(FireworkExplosion[].class, FIREWORK_EXPLOSION, FireworkExplosion[]::new).read(buffer)),
        (buffer, fireworks) -> {
            Types.VAR_INT.writePrimitive(buffer, fireworks.flightDuration());
            array(FireworkExplosion[].class, FIREWORK_EXPLOSION, FireworkExplosion[]::new).write(buffer, fireworks.explosions());
        });

    static final Type<BannerPatternLayer> BANNER_PATTERN_LAYER = codec(BannerPatternLayer.class,
        buffer -> new BannerPatternLayer(COMPOUND_TAG_HOLDER.read(buffer), Types.VAR_INT.readPrimitive(buffer)),
        (buffer, layer) -> {
            COMPOUND_TAG_HOLDER.write(buffer, layer.pattern());
            Types.VAR_INT.writePrimitive(buffer, layer.dyeColor());
        });

    static final Type<BannerPatternLayer[]> BANNER_PATTERNS = array(BannerPatternLayer[].class, BANNER_PATTERN_LAYER, BannerPatternLayer[]::new);

    static final Type<BlockStateProperties> BLOCK_STATE = codec(BlockStateProperties.class, buffer -> {
        final int size = Types.VAR_INT.readPrimitive(buffer);
        final Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            properties.put(Types.STRING.read(buffer), Types.STRING.read(buffer));
        }
        return new BlockStateProperties(properties);
    }, (buffer, state) -> {
        Types.VAR_INT.writePrimitive(buffer, state.properties().size());
        state.properties().forEach((name, value) -> {
            Types.STRING.write(buffer, name);
            Types.STRING.write(buffer, value);
        });
    });

    static final Type<Tag> TAG = nonNullTag();

    /** Float seconds, then an optional cooldown group identifier. */
    static final Type<UseCooldown> USE_COOLDOWN = codec(UseCooldown.class,
        buffer -> new UseCooldown(buffer.readFloat(), optional(Types.STRING).read(buffer)),
        (buffer, cooldown) -> {
            buffer.writeFloat(cooldown.seconds());
            optional(Types.STRING).write(buffer, cooldown.cooldownGroup());
        });

    static final Type<UseEffects> USE_EFFECTS = codec(UseEffects.class,
        buffer -> new UseEffects(buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat()),
        (buffer, effects) -> {
            buffer.writeBoolean(effects.canSprint());
            buffer.writeBoolean(effects.interactVibrations());
            buffer.writeFloat(effects.speedMultiplier());
        });

    private ItemDataTypes() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Type<T> codec(final Class<?> outputClass, final Function<ByteBuf, T> reader, final BiConsumer<ByteBuf, T> writer) {
        return new Type<>((Class<? super T>) outputClass) {
            @Override
            public T read(final ByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void write(final ByteBuf buffer, final T value) {
                writer.accept(buffer, value);
            }
        };
    }

    /** A boolean, then the value when true; null is absent. */
    private static <T> Type<T> optional(final Type<T> type) {
        return codec(type.getOutputClass(), buffer -> buffer.readBoolean() ? type.read(buffer) : null, (buffer, value) -> {
            buffer.writeBoolean(value != null);
            if (value != null) {
                type.write(buffer, value);
            }
        });
    }

    private static <T> Type<T[]> array(final Class<T[]> outputClass, final Type<T> type, final IntFunction<T[]> factory) {
        return codec(outputClass, buffer -> {
            final T[] values = factory.apply(Types.VAR_INT.readPrimitive(buffer));
            for (int i = 0; i < values.length; i++) {
                values[i] = type.read(buffer);
            }
            return values;
        }, (buffer, values) -> {
            Types.VAR_INT.writePrimitive(buffer, values.length);
            for (final T value : values) {
                type.write(buffer, value);
            }
        });
    }

    /** Network NBT where the end tag (no value) is not allowed. */
    private static Type<Tag> nonNullTag() {
        return codec(Tag.class, buffer -> {
            final Tag tag = Types.TAG.read(buffer);
            if (tag == null) {
                throw new IllegalArgumentException("Expected a tag");
            }
            return tag;
        }, (buffer, tag) -> {
            if (tag == null) {
                throw new IllegalArgumentException("Expected a tag");
            }
            Types.TAG.write(buffer, tag);
        });
    }
}
