/*
 * Keeps on-screen sound captions with their remaining time. admits filters incoming sounds, and
 * direction picks a side marker from the listener's orientation. refresh adds or restarts a
 * caption, advance ages all captions by the time since its previous call, and visible returns
 * those still unexpired.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class SoundCaptions {

    public enum Direction {NONE, LEFT, RIGHT}

    public record Caption(String text, Direction direction, boolean ownSound, float seconds) {
        /**
         * fade is 1 minus the remaining seconds, clamped to [0,1], and opacity is 1 - fade^4. So
         * 0.5 s left gives 0.9375, and 1 s or more gives full opacity.
         */
        public float opacity() {
            final float fade = Math.max(0, Math.min(1, 1 - seconds));
            return 1 - fade * fade * fade * fade;
        }
    }

    private final List<Caption> captions = new ArrayList<>();
    private Long updatedAt;

    /**
     * event is dereferenced, so it must be non-null. With hideAmbient, subtitle keys starting with
     * subtitles.ambient. or subtitles.weather. are refused.
     */
    public static boolean admits(final String event, final String subtitle, final float suppliedVolume, final boolean enabled, final boolean hideAmbient) {
        return enabled && suppliedVolume > 0 && !event.isEmpty() && subtitle != null && !subtitle.isEmpty()
            && (!hideAmbient || !subtitle.startsWith("subtitles.ambient.") && !subtitle.startsWith("subtitles.weather."));
    }

    public static Direction direction(final Position3f source, final Position3f player, final Position3f forward, final Position3f up, final boolean ownSound) {
        if (ownSound) return Direction.NONE;
        // right is the cross product forward × up; forward (0,0,1) and up (0,1,0) give (-1,0,0).
        float rightZ = forward.x() * up.y() - forward.y() * up.x();
        float rightY = up.x() * forward.z() - forward.x() * up.z();
        float rightX = up.z() * forward.y() - up.y() * forward.z();
        final float rightLength = (float) Math.sqrt(rightZ * rightZ + rightY * rightY + rightX * rightX);
        final float relativeX = source.x() - player.x();
        final float relativeY = source.y() - player.y();
        final float relativeZ = source.z() - player.z();
        final float length = (float) Math.sqrt(relativeZ * relativeZ + relativeY * relativeY + relativeX * relativeX);
        final float normalizedZ = length >= 0.0001f ? relativeZ / length : 0;
        final float normalizedY = length >= 0.0001f ? relativeY / length : 0;
        final float normalizedX = length < 0.0001f ? 0 : relativeX / length;
        final float front = forward.z() * normalizedZ + forward.y() * normalizedY + forward.x() * normalizedX;
        // A front above 0.5, or NaN, returns NONE, so a source straight ahead at relative (0,0,5)
        // gets no marker.
        if (!(front <= 0.5f)) return Direction.NONE;
        rightZ = rightLength >= 0.0001f ? rightZ / rightLength : 0;
        rightY = rightLength >= 0.0001f ? rightY / rightLength : 0;
        rightX = rightLength < 0.0001f ? 0 : rightX / rightLength;
        final float side = rightZ * normalizedZ + rightY * normalizedY + rightX * normalizedX;
        // A side product of exactly 0, as for a source at the listener's own position, falls to
        // LEFT.
        return side > 0 ? Direction.RIGHT : Direction.LEFT;
    }

    /**
     * Nanoseconds become seconds: 500,000,000 ns between calls removes 0.5 from every caption. The
     * first call after construction or clear only records the time.
     */
    public void advance(final long nowNanos) {
        if (updatedAt != null) {
            final float elapsed = (nowNanos - updatedAt) / 1_000_000_000f;
            captions.replaceAll(caption -> new Caption(caption.text(), caption.direction(), caption.ownSound(), caption.seconds() - elapsed));
        }
        updatedAt = nowNanos;
    }

    public void refresh(final String text, final Direction direction, final boolean ownSound, final int durationMillis) {
        // Expired entries are pruned first. A caption with the same text is replaced in place with
        // a restarted timer, so each text appears once; 3000 ms becomes 3.0 s.
        captions.removeIf(caption -> caption.seconds() <= 0);
        final Caption replacement = new Caption(text, direction, ownSound, durationMillis / 1_000f);
        for (int index = 0; index < captions.size(); index++) {
            if (captions.get(index).text().equals(text)) {
                captions.set(index, replacement);
                return;
            }
        }
        captions.add(replacement);
    }

    public List<Caption> visible(final boolean hideOwn) {
        return captions.stream().filter(caption -> caption.seconds() > 0 && (!hideOwn || !caption.ownSound())).toList();
    }

    public void clear() {
        captions.clear();
        updatedAt = null;
    }

}
