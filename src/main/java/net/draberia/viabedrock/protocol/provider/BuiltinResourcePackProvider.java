/*
 * Supplies built-in resource packs for a connection; this default returns an empty immutable list,
 * and subclasses can return their own packs.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

public class BuiltinResourcePackProvider implements Provider {

    public List<ResourcePack> load(final UserConnection user) throws Exception {
        return List.of();
    }

}
