/*
 * Blends the rendered camera from the pose it had when begin was called toward a desired pose that
 * may change every frame. begin must run first, since advance rejects a frame while current is
 * null. Each advance adds delta/duration to progress; below one it moves position, angles and
 * field of view part of the way, and on reaching one it snaps to desired and stops blending.
 */
package net.draberia.viabedrock.api.model;

public final class CameraPoseTimeline {
    /**
     * A duration at or below this, including a zero or negative one, means there is no blend.
     */
    private static final float EPSILON = Math.ulp(1.0F);

    private CameraPose start;
    private CameraPose current;
    /**
     * Kept as angles so each frame interpolates from the last blended angles instead of extracting
     * them again from the quaternion.
     */
    private CameraPose.Vector currentAngles;
    private CameraEase ease;
    private float duration;
    private float progress;
    private float previousFactor;
    private boolean started;
    private CameraPose.Vector previousParent;

    public CameraPose current() {
        return current;
    }

    public boolean blending() {
        return duration > EPSILON;
    }

    public float progress() {
        return progress;
    }

    public void begin(CameraPose rendered, float duration, CameraEase ease) {
        if (rendered == null || !Float.isFinite(duration) || ease == null) throw new IllegalArgumentException("Invalid camera blend");
        this.current = rendered;
        this.start = rendered;
        this.currentAngles = rendered.orientation().angles();
        this.ease = ease;
        this.duration = duration;
        this.progress = 0.0F;
        this.previousFactor = 0.0F;
        this.started = false;
        this.previousParent = null;
    }

    public CameraPose advance(float delta, CameraPose desired, CameraPose.Vector parentDisplacement) {
        if (!Float.isFinite(delta) || delta < 0.0F || desired == null || current == null) throw new IllegalArgumentException("Invalid camera blend frame");
        if (duration > EPSILON) {
            progress += delta / duration;
            if (progress < 1.0F) {
                final float factor = ease.factor(progress);
                float blend = factor;
                CameraPose.Vector fromPosition = start.position();
                CameraPose.Vector fromRotation = start.orientation().angles();
                float fromFov = start.fov();
                // After the first frame the blend restarts from the current pose, so the fraction
                // covers only the eased progress still left: previous factor 0.5 and new factor
                // 0.75 give (0.75-0.5)/(1-0.5) = 0.5, which lands at 0.75 of the path when desired
                // stays still.
                if (started) {
                    final float remaining = 1.0F - previousFactor;
                    blend = (factor - previousFactor) / (Math.abs(remaining) < EPSILON ? EPSILON : remaining);
                    fromPosition = current.position();
                    // Shifts the previous position by how far the parent moved since the last
                    // frame, so the blend moves with it.
                    if (parentDisplacement != null && previousParent != null) fromPosition = fromPosition.add(parentDisplacement.subtract(previousParent));
                    fromRotation = currentAngles;
                    fromFov = current.fov();
                }
                final CameraPose.Vector endRotation = desired.orientation().angles();
                // Shortest turn: going from yaw 3.0 to -3.0, the wrapped step is about +0.28, not
                // -6.0.
                float yaw = (endRotation.y() - fromRotation.y() + CameraPose.PI) % (CameraPose.PI * 2.0F);
                if (yaw < 0.0F) yaw += CameraPose.PI * 2.0F;
                currentAngles = new CameraPose.Vector(
                        CameraPose.mix(fromRotation.x(), endRotation.x(), blend),
                        fromRotation.y() + (yaw - CameraPose.PI) * blend,
                        CameraPose.mix(fromRotation.z(), endRotation.z(), blend)
                );
                // The rendering mode stays that of the pose the blend began from until the blend
                // ends.
                current = new CameraPose(
                        fromPosition.interpolate(desired.position(), blend),
                        CameraPose.Quaternion.fromAngles(currentAngles),
                        CameraPose.mix(fromFov, desired.fov(), blend),
                        current.renderingMode()
                );
                started = true;
                previousFactor = factor;
                previousParent = parentDisplacement;
                return current;
            }
            // Zeroing duration makes blending() false, so later frames return desired directly.
            duration = 0.0F;
        }
        started = false;
        current = desired;
        currentAngles = desired.orientation().angles();
        return desired;
    }
}
