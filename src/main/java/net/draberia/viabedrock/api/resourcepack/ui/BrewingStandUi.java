/*
 * Turns the three brewing stand counters (brew ticks, remaining fuel and total fuel) into three
 * fill ratios between 0 and 1, keyed by the names the UI program binds to. Each ratio is computed
 * from a whole-pixel length out of a full bar of 29, 28 or 22.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

final class BrewingStandUi {
    private static final int[] BUBBLES = {29, 24, 20, 16, 11, 6, 0};

    private BrewingStandUi() {
    }

    static Map<String, JsonElement> bindings(final List<Integer> data) {
        ContainerUi.Kind.BREWING_STAND.validateData(data);
        final int ticks = data.get(0);
        final int fuel = data.get(1);
        final int totalFuel = data.get(2);
        if (ticks < 0 || fuel < 0 || totalFuel < 0) {
            throw new IllegalArgumentException("Unsupported negative brewing counters");
        }
        // Bubbles advance one frame every two ticks and cycle through seven heights. For example,
        // ticks 5 gives index 2 and frame 20, so the ratio is (29-20)/29. Zero ticks always shows
        // frame 0.
        final int bubbleFrame = ticks == 0 ? 0 : BUBBLES[(ticks / 2) % BUBBLES.length];
        final float arrowExact = (1.0F - ticks / 400.0F) * 28.0F;
        final int arrowTruncated = truncated(arrowExact);
        // This floors the arrow length. For example, ticks 200 gives exactly 14, so the ratio is
        // 0.5.
        final int arrowFloor = ticks == 0 ? 0 : arrowTruncated - (arrowExact < arrowTruncated ? 1 : 0);
        final float fuelExact = fuel * 22.0F / totalFuel;
        final int fuelTruncated = truncated(fuelExact);
        // This is a ceiling, so any fuel left shows at least one pixel. For example, 1 of 20 gives
        // 1.1, which rounds up to 2. Zero fuel skips the division entirely.
        final int fuelCeiling = fuel == 0 ? 0 : fuelTruncated + (fuelTruncated < fuelExact ? 1 : 0);
        return Map.of(
            "#brewing_bubbles_ratio", new JsonPrimitive((29 - bubbleFrame) / 29.0F),
            "#brewing_arrow_ratio", new JsonPrimitive((28 - arrowFloor) / 28.0F),
            "#brewing_fuel_ratio", new JsonPrimitive((22 - fuelCeiling) / 22.0F)
        );
    }

    // Values that do not fit into an int map to Integer.MIN_VALUE
    private static int truncated(final float value) {
        return Float.isFinite(value) && value < 2_147_483_648.0F && value >= -2_147_483_648.0F ? (int) value : Integer.MIN_VALUE;
    }
}
