package net.draberia.viabedrock;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The example's server pack (src/test/resources/ui_pack): a HUD with its own title and actionbar,
 * server forms, the NPC screen and a sidebar whose title "Coins" is an image.
 */
public final class UiTestPacks {

    public static final List<String> FILES = List.of("ui/hud_screen.json", "ui/server_form.json", "ui/npc_interact_screen.json", "ui/scoreboards.json", "textures/ui/coins.png", "textures/ui/logo.png");

    /**
     * Puts the pack on the connection's stack as the server's only pack.
     */
    public static void load(final UserConnection user) {
        final InMemoryContent content = new InMemoryContent();
        for (final String file : FILES) {
            try (InputStream in = UiTestPacks.class.getResourceAsStream("/ui_pack/" + file)) {
                if (in != null) content.put(file, in.readAllBytes());
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        user.get(ResourcePackStorage.class).setPackStack(List.of(new ResourcePack(new ResourcePack.Key(new UUID(1, 2)), "1.0.0", content)), List.of());
    }

    private UiTestPacks() {
    }

}
