/*
 * Rebuilds one skin transfer at a time from NativeSkinFragment pieces and decodes the finished
 * bytes as SkinData. A fragment at offset 0 starts a fresh transfer and drops any partial one, and
 * each later fragment must continue that transfer exactly. accept returns null until the last byte
 * arrives.
 */
package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class NativeSkinAssembler {

    private UUID player;
    private UUID transfer;
    private boolean localPlayer;
    private int totalLength;
    private ByteArrayOutputStream bytes;

    public SkinData accept(final NativeSkinFragment fragment) {
        if (fragment.offset() == 0) {
            this.clear();
            this.player = fragment.player();
            this.transfer = fragment.transfer();
            this.localPlayer = fragment.localPlayer();
            this.totalLength = fragment.totalLength();
            this.bytes = new ByteArrayOutputStream(Math.min(this.totalLength, NativeSkinFragment.FRAGMENT_BYTES));
        }
        // Rejects a fragment when no transfer is in progress, or when it does not continue the
        // current transfer at the next byte. Each fragment fits the remaining length, so the
        // buffer never grows past totalLength.
        if (this.bytes == null
            || !fragment.player().equals(this.player)
            || !fragment.transfer().equals(this.transfer)
            || fragment.localPlayer() != this.localPlayer
            || fragment.totalLength() != this.totalLength
            || fragment.offset() != this.bytes.size()) {
            this.clear();
            throw new IllegalArgumentException("Out-of-order native skin fragment");
        }

        this.bytes.writeBytes(fragment.data());
        if (this.bytes.size() != this.totalLength) return null;

        final ByteBuf buffer = Unpooled.wrappedBuffer(this.bytes.toByteArray());
        // State is reset before decoding, so a failed decode still leaves the assembler ready for
        // a new transfer.
        this.clear();
        try {
            final SkinData skin = BedrockTypes.SKIN.read(buffer);
            // The decoded skin must use up every assembled byte.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native skin fields");
            return skin;
        } finally {
            buffer.release();
        }
    }

    public void clear() {
        this.player = null;
        this.transfer = null;
        this.totalLength = 0;
        this.bytes = null;
    }
}
