/*
 * Binds the title and subtitle text, each under both a # and a $ key, into the HUD title text
 * factory; the subtitle starts visible only when it is non-empty.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudTitleUi extends HudFactoryUi {
    /**
     * Timings arrive in ticks and are divided by 20 to give seconds, so a fadeIn of 10 becomes
     * 0.5.
     */
    public HudTitleUi(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        super("hud_title_text_factory", "hud_title_text", Map.ofEntries(
            Map.entry("#hud_title_text_string", new JsonPrimitive(title)),
            Map.entry("#hud_subtitle_text_string", new JsonPrimitive(subtitle)),
            Map.entry("$title_text", new JsonPrimitive(title)),
            Map.entry("$subtitle_text", new JsonPrimitive(subtitle)),
            Map.entry("$subtitle_initially_visible", new JsonPrimitive(!subtitle.isEmpty())),
            Map.entry("$title_alpha", new JsonPrimitive(0.6)),
            Map.entry("$title_shadow", new JsonPrimitive(false)),
            Map.entry("$title_fade_in_time", new JsonPrimitive(fadeIn / 20.0)),
            Map.entry("$title_stay_time", new JsonPrimitive(stay / 20.0)),
            Map.entry("$title_fade_out_time", new JsonPrimitive(fadeOut / 20.0))
        ));
    }
}
