/*
 * Binds the action-bar text, with 0.6 background alpha, into the HUD action-bar text factory.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudActionbarUi extends HudFactoryUi {
    public HudActionbarUi(final String text) {
        super("hud_actionbar_text_factory", "hud_actionbar_text", Map.of("$actionbar_text", new JsonPrimitive(text), "$actionbar_text_background_alpha", new JsonPrimitive(0.6)));
    }
}
