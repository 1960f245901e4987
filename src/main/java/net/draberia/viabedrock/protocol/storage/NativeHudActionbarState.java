/*
 * Decides for each title packet whether actionbar text is drawn by a resolved native HUD scene,
 * and remembers whether such a scene is showing. When resolution fails after a native actionbar
 * was shown, one hide message is returned; non-actionbar types and empty text return null and
 * leave the flag unchanged.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import net.draberia.viabedrock.api.model.NativeHudMessage;
import net.draberia.viabedrock.api.resourcepack.ui.HudActionbarUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;

public final class NativeHudActionbarState implements StorableObject {

    private boolean nativeActionbar;

    public NativeHudMessage update(
        final SetTitlePacket_TitleType type,
        final String text,
        final ResourcePackStorage resources
    ) {
        if (type != SetTitlePacket_TitleType.Actionbar && type != SetTitlePacket_TitleType.ActionbarTextObject) return null;
        if (text.isEmpty()) return null;
        final JsonObject scene = new HudActionbarUi(text).resolve(resources.getJsonUiProgram());
        if (scene == null) {
            // The hide message is sent once; later failures return null until a scene is shown
            // again.
            if (!this.nativeActionbar) return null;
            this.nativeActionbar = false;
            return new NativeHudMessage("", false, 0);
        }
        this.nativeActionbar = true;
        return new NativeHudMessage(scene.toString(), true, -1);
    }
}
