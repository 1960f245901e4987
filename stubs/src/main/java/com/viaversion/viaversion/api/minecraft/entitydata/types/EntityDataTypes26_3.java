// Stand-in for the translation host's API: see stubs/README.md.
package com.viaversion.viaversion.api.minecraft.entitydata.types;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;

import java.util.UUID;

/** The Java 26.3 entity data serializers the plug-in writes; ids follow the 1.21.x serializer registry. */
public final class EntityDataTypes26_3 {

    public final EntityDataType byteType = new DataType(0, "Byte", Types.BYTE);
    public final EntityDataType varIntType = new DataType(1, "VarInt", Types.VAR_INT);
    public final EntityDataType floatType = new DataType(3, "Float", Types.FLOAT);
    /** A text component (network NBT) after a presence boolean. */
    public final EntityDataType optionalComponentType = new DataType(6, "OptionalComponent", optional(Tag.class, Types.TAG));
    public final EntityDataType booleanType = new DataType(8, "Boolean", Types.BOOLEAN);
    public final EntityDataType optionalUUIDType = new DataType(13, "OptionalUUID", optional(UUID.class, Types.UUID));
    public final EntityDataType poseType = new DataType(20, "Pose", Types.VAR_INT);

    public final EntityDataType itemType;

    private final EntityDataType[] types;

    public EntityDataTypes26_3(final Type<Item> item) {
        this.itemType = new DataType(7, "Item", item);
        this.types = new EntityDataType[]{this.byteType, this.varIntType, this.floatType, this.itemType, this.booleanType, this.optionalUUIDType, this.optionalComponentType, this.poseType};
    }

    /** The serializer with a network id, or null when the stand-in does not know it. */
    public EntityDataType byId(final int typeId) {
        for (final EntityDataType type : this.types) {
            if (type.typeId() == typeId) {
                return type;
            }
        }
        return null;
    }

    /** A value after a presence boolean; absent reads as null. */
    private static <T> Type<T> optional(final Class<T> valueClass, final Type<T> value) {
        return new Type<T>(valueClass) {
            @Override
            public T read(final ByteBuf buffer) {
                return buffer.readBoolean() ? value.read(buffer) : null;
            }

            @Override
            public void write(final ByteBuf buffer, final T object) {
                buffer.writeBoolean(object != null);
                if (object != null) {
                    value.write(buffer, object);
                }
            }
        };
    }

    private record DataType(int typeId, String name, Type<?> type) implements EntityDataType {

        @Override
        public String toString() {
            return this.name;
        }
    }
}
