/*
 * Holds one Bedrock actor animation command together with its wire codec, TYPE. The codec reads
 * and writes the six components in declaration order: strings go through BedrockTypes.STRING, the
 * stop-expression version is a four-byte little-endian int and the blend-out time is a
 * little-endian float.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record ActorAnimationCommand(String animation, String nextState, String stopExpression, int stopExpressionVersion, String controller, float blendOutTime) {

    public static final Type<ActorAnimationCommand> TYPE = new Type<>(ActorAnimationCommand.class) {
        @Override
        public ActorAnimationCommand read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in exactly the record's component order. write must mirror that order, or
            // every later field is misaligned.
            return new ActorAnimationCommand(
                BedrockTypes.STRING.read(buffer),
                BedrockTypes.STRING.read(buffer),
                BedrockTypes.STRING.read(buffer),
                buffer.readIntLE(),
                BedrockTypes.STRING.read(buffer),
                buffer.readFloatLE()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final ActorAnimationCommand value) {
            BedrockTypes.STRING.write(buffer, value.animation());
            BedrockTypes.STRING.write(buffer, value.nextState());
            BedrockTypes.STRING.write(buffer, value.stopExpression());
            buffer.writeIntLE(value.stopExpressionVersion());
            BedrockTypes.STRING.write(buffer, value.controller());
            buffer.writeFloatLE(value.blendOutTime());
        }
    };

}
