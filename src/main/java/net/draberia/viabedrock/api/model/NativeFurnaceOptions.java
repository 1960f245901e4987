/*
 * Holds the furnace-options channel name and a codec that wraps BedrockTypes.FURNACE_OPTIONS with
 * the leading varints 1 and 2193. Reads are capped at 32 bytes and reject any bytes left after the
 * options.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class NativeFurnaceOptions {

    public static final String CHANNEL = "viabedrock:furnace_options";

    public static final Type<FurnaceOptions> TYPE = new Type<>(FurnaceOptions.class) {
        @Override
        public FurnaceOptions read(final ByteBuf buffer) {
            // The size cap is checked before any header byte is consumed.
            if (buffer.readableBytes() > 32
                    || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native furnace preferences");
            }
            final FurnaceOptions options = BedrockTypes.FURNACE_OPTIONS.read(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native furnace preferences");
            }
            return options;
        }

        @Override
        public void write(final ByteBuf buffer, final FurnaceOptions value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            BedrockTypes.FURNACE_OPTIONS.write(buffer, value);
        }
    };

    /**
     * The private constructor leaves this as a static holder for the channel name and codec.
     */
    private NativeFurnaceOptions() {
    }
}
