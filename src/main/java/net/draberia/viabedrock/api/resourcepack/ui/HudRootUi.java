/*
 * Resolves the HUD decorations tree without factory pruning, using an empty factory name and no
 * values, and wraps it in a format-1 scene. Oversized results over 1 MiB and runtime failures both
 * give null.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HudRootUi extends HudFactoryUi {
    public HudRootUi() {
        super("", "", Map.of());
    }

    @Override
    public JsonObject resolve(final JsonUiProgram program) {
        try {
            final JsonUiProgram.Resolution resolution = program.resolveHudDecorations(this);
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) return null;
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1024 * 1024 ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }
}
