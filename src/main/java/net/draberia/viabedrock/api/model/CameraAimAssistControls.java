package net.draberia.viabedrock.api.model;

/** Limits aim-assist interaction to the control schemes and camera presets that allow it. */
public final class CameraAimAssistControls {

    private CameraAimAssistControls() {
    }

    /**
     * A scheme outside 0..4 or a null camera never allows interaction. follow_orbit allows only
     * schemes 1 and 3, and unknown presets allow none.
     */
    public static boolean allowsInteraction(final String cameraIdentifier, final int controlScheme) {
        if (controlScheme < 0 || controlScheme > 4 || cameraIdentifier == null) return false;
        return switch (cameraIdentifier) {
            case "minecraft:free", "minecraft:fixed_boom" -> true;
            case "minecraft:follow_orbit" -> controlScheme == 1 || controlScheme == 3;
            default -> false;
        };
    }
}
