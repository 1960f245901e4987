/*
 * Holds the level name, difficulty, rain and lightning levels, day cycle stop time and chunk tick
 * range as one immutable value kept on the connection.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;

public record JoinGameStorage(String levelName, Difficulty difficulty, float rainLevel, float lightningLevel,
                              int dayCycleStopTime, int chunkTickRange) implements StorableObject {
}
