/*
 * Pairs an animation command with the runtime ids of the actors it targets and codes both. The
 * command comes first through ActorAnimationCommand.TYPE, then an unsigned var-int count, then
 * that many unsigned var-long ids.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record AnimateEntity(ActorAnimationCommand command, List<Long> runtimeIds) {

    public static final Type<AnimateEntity> TYPE = new Type<>(AnimateEntity.class) {
        @Override
        public AnimateEntity read(final ByteBuf buffer) {
            final ActorAnimationCommand command = ActorAnimationCommand.TYPE.read(buffer);
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            // Every var-long takes at least one byte, so a count above the readable bytes can
            // never be satisfied. Rejecting it before allocating stops a bogus count, such as
            // 2,000,000 with 10 bytes left, from sizing a huge list.
            if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Invalid animation target count");
            final List<Long> runtimeIds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) runtimeIds.add(BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(buffer));
            return new AnimateEntity(command, runtimeIds);
        }

        @Override
        public void write(final ByteBuf buffer, final AnimateEntity value) {
            ActorAnimationCommand.TYPE.write(buffer, value.command);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.runtimeIds.size());
            for (final long runtimeId : value.runtimeIds) BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, runtimeId);
        }
    };

    public AnimateEntity {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the record; it throws NullPointerException for a null list or a null id.
        runtimeIds = List.copyOf(runtimeIds);
    }

}
