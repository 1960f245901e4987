/*
 * Holds the fields of an emote packet and rejects null ids or strings, a length outside 0 to
 * 0xFFFFFFFF, and flags outside 0 to 255.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.UUID;

public record EmoteData(long runtimeId, UUID emoteId, long lengthTicks, String xuid, String platformId, int flags) {

    public EmoteData {
        if (emoteId == null || xuid == null || platformId == null || lengthTicks < 0 || lengthTicks > 0xFFFFFFFFL || flags < 0 || flags > 255) {
            throw new IllegalArgumentException("Invalid emote packet fields");
        }
    }

}
