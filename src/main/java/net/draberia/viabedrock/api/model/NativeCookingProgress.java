/*
 * Converts native cooking progress to and from a plugin channel payload. TYPE writes two fixed
 * header varints, then the menu id, three varlongs and four varint progress values. read checks
 * the header, reads the fields back in the same order and rejects leftover bytes. The compact
 * constructor validates decoded values and hand-built ones alike.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * The cooking and burning progress of the native cooking menu last published in full; it names
 * that message by menu id, sequence and update sequence.
 */
public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision, CookingUi.Progress progress) {

    public static final String CHANNEL = "viabedrock:native_cooking_progress";
    public static final Type<NativeCookingProgress> TYPE = new Type<>(NativeCookingProgress.class) {
        @Override
        public NativeCookingProgress read(final ByteBuf buffer) {
            // The second header value is read only if the first is 1; both must match what write
            // emits.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported native cooking progress");
            }
            // Argument order is wire order. The progress fields go cooking, burning, burnDuration,
            // storedExperience, as write sends them, and an out-of-range value fails in the
            // constructor.
            final NativeCookingProgress progress = new NativeCookingProgress(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                new CookingUi.Progress(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer)));
            // The payload must be consumed exactly, so a longer layout throws instead of being
            // partly read.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking progress data");
            }
            return progress;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingProgress value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.dataRevision);
            Types.VAR_INT.writePrimitive(buffer, value.progress.cooking());
            Types.VAR_INT.writePrimitive(buffer, value.progress.burning());
            Types.VAR_INT.writePrimitive(buffer, value.progress.burnDuration());
            Types.VAR_INT.writePrimitive(buffer, value.progress.storedExperience());
        }
    };

    public NativeCookingProgress {
        // menuId must be 0 to 255, both sequences at least 1, and dataRevision at least 0; menuId
        // 256 or sequence 0 throws. Rejecting null progress lets write dereference it unchecked.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || updateSequence <= 0 || dataRevision < 0 || progress == null) {
            throw new IllegalArgumentException("Invalid native cooking progress identity");
        }
    }

}
