/*
 * Creates one special ViaVersion protocol version for the targeted Bedrock release, registers it
 * with ViaVersion and adds it to a shared list.
 */
package net.draberia.viabedrock.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.protocol.SpecialProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

public final class BedrockProtocolVersion {

    public static final List<ProtocolVersion> PROTOCOLS = new ArrayList<>();

    /**
     * The anonymous subclass reports null as its base protocol version, so this version names no
     * base version to build on.
     */
    public static final ProtocolVersion BEDROCK_LATEST = new SpecialProtocolVersion(2193, "Bedrock 1.26.51", ProtocolConstants.JAVA_VERSION) {
        @Override
        public ProtocolVersion getBaseProtocolVersion() {
            return null;
        }
    };

    static {
        // The static initializer runs once, when the class is first loaded, so the version is
        // registered and added to the mutable PROTOCOLS list once.
        ProtocolVersion.register(BEDROCK_LATEST);
        PROTOCOLS.add(BEDROCK_LATEST);
    }

    private BedrockProtocolVersion() {
    }

}
