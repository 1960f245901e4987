/*
 * Tracks the title and subtitle text from Bedrock set-title packets and turns each change into a
 * NativeHudMessage carrying a resolved JSON UI scene. update is the only entry point: it changes
 * the title, subtitle or timing according to the packet type, then rebuilds the scene from the
 * current title, subtitle and active timing using the resource pack's JSON UI program. The
 * nativeTitle flag remembers whether a scene was last sent, so clearing emits one empty message
 * and later clears emit nothing.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import net.draberia.viabedrock.api.model.NativeHudMessage;
import net.draberia.viabedrock.api.resourcepack.ui.HudTitleUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;

public final class NativeHudTitleState implements StorableObject {

    private String title = "";
    private String subtitle = "";
    /**
     * Times packets change only the configured timing; it becomes active when the next title
     * arrives, so a subtitle or clear keeps the timing of the title already shown.
     */
    private Timing configuredTiming = Timing.DEFAULT;
    private Timing activeTiming = Timing.DEFAULT;
    private boolean nativeTitle;

    /**
     * Returns null when nothing needs sending: for Times, for unhandled types, and when no scene
     * resolves while none is shown. restart is passed as true only for title packets.
     */
    public NativeHudMessage update(final SetTitlePacket_TitleType type, final String text, final int fadeIn, final int stay, final int fadeOut, final ResourcePackStorage resources) {
        final boolean restart;
        switch (type) {
            case Title, TitleTextObject -> {
                this.title = text;
                this.activeTiming = this.configuredTiming;
                restart = true;
            }
            case Subtitle, SubtitleTextObject -> {
                this.subtitle = text;
                restart = false;
            }
            case Times -> {
                this.configuredTiming = this.configuredTiming.update(fadeIn, stay, fadeOut);
                return null;
            }
            case Clear, Reset -> {
                this.title = this.subtitle = "";
                // Clear keeps the configured timing; only Reset returns it to the default.
                if (type == SetTitlePacket_TitleType.Reset) this.configuredTiming = Timing.DEFAULT;
                restart = false;
            }
            default -> {
                return null;
            }
        }

        // An empty title yields no scene even when a subtitle is set, so a subtitle that arrives
        // before any title leaves scene null.
        final JsonObject scene = this.title.isEmpty() ? null
                : new HudTitleUi(this.title, this.subtitle, this.activeTiming.fadeIn(), this.activeTiming.stay(), this.activeTiming.fadeOut()).resolve(resources.getJsonUiProgram());
        if (scene == null) {
            // Without a shown scene there is nothing to take down; otherwise one empty message
            // replaces it and the flag is cleared.
            if (!this.nativeTitle) return null;
            this.nativeTitle = false;
            return new NativeHudMessage("", false, 0);
        }
        this.nativeTitle = true;
        return new NativeHudMessage(scene.toString(), restart, this.activeTiming.ticks());
    }

    private record Timing(int fadeIn, int stay, int fadeOut) {
        private static final Timing DEFAULT = new Timing(10, 70, 20);

        /**
         * A negative value keeps the current field and the others are capped at 72_000, e.g.
         * update(-1, 100000, 5) on DEFAULT gives (10, 72000, 5).
         */
        private Timing update(final int fadeIn, final int stay, final int fadeOut) {
            return new Timing(
                fadeIn < 0 ? this.fadeIn : Math.min(fadeIn, 72_000),
                stay < 0 ? this.stay : Math.min(stay, 72_000),
                fadeOut < 0 ? this.fadeOut : Math.min(fadeOut, 72_000)
            );
        }

        /**
         * Total length of the three phases, 100 for the default timing.
         */
        private int ticks() {
            return this.fadeIn + this.stay + this.fadeOut;
        }
    }

}
