/*
 * Defines how resource packs are checked, loaded and saved by key and version string; loadAny
 * takes a pack by key alone, and save writes a pack under a directory name.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.platform.providers.Provider;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

public abstract class ResourcePackProvider implements Provider {

    public abstract boolean has(ResourcePack.Key key, String version);

    public abstract ResourcePack loadAny(ResourcePack.Key key) throws Exception;

    public abstract ResourcePack load(ResourcePack.Key key, String version) throws Exception;

    public abstract void save(ResourcePack resourcePack, String directoryName) throws Exception;

}
