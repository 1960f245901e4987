package net.draberia.viabedrock;

import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * What the host that loads the plug-in provides to it.
 */
public interface ViaBedrockPlatform {

    Logger getLogger();

    /**
     * The folder where the plug-in keeps its files (the downloaded Bedrock packs).
     */
    Path getDataFolder();

    /**
     * Makes the Java resource pack (zip bytes) downloadable by the Java client and returns its URL.
     */
    String serveResourcePack(UUID packId, byte[] pack) throws Exception;

}
