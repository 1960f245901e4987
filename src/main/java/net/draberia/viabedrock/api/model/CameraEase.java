/*
 * Maps an animation progress value to an eased factor for each named curve. Sine-based curves use
 * a 65536-entry lookup table, and powers and roots use Math. fromName never fails. Only SPRING
 * clamps its input, so progress outside 0 to 1 extrapolates the other formulas.
 */
package net.draberia.viabedrock.api.model;

public enum CameraEase {

    LINEAR,
    SPRING,
    IN_QUAD,
    OUT_QUAD,
    IN_OUT_QUAD,
    IN_CUBIC,
    OUT_CUBIC,
    IN_OUT_CUBIC,
    IN_QUART,
    OUT_QUART,
    IN_OUT_QUART,
    IN_QUINT,
    OUT_QUINT,
    IN_OUT_QUINT,
    IN_SINE,
    OUT_SINE,
    IN_OUT_SINE,
    IN_EXPO,
    OUT_EXPO,
    IN_OUT_EXPO,
    IN_CIRC,
    OUT_CIRC,
    IN_OUT_CIRC,
    IN_BOUNCE,
    OUT_BOUNCE,
    IN_OUT_BOUNCE,
    IN_BACK,
    OUT_BACK,
    IN_OUT_BACK,
    IN_ELASTIC,
    OUT_ELASTIC,
    IN_OUT_ELASTIC;

    private static final float PI = (float) Math.PI;
    private static final float HALF_PI = PI / 2;
    /**
     * Table slots per radian, so one full turn of 2π spans all 65536 entries.
     */
    private static final float SINE_INDEX = 65536.0f / (2.0f * PI);
    private static final float[] SINE = new float[65536];

    static {
        for (int i = 0; i < SINE.length; i++) {
            SINE[i] = (float) Math.sin((float) i / SINE_INDEX);
        }
    }

    /**
     * Null or unknown names fall back to LINEAR, since equalsIgnoreCase returns false for null.
     */
    public static CameraEase fromName(final String name) {
        for (final CameraEase ease : values()) {
            if (ease.name().equalsIgnoreCase(name)) {
                return ease;
            }
        }
        return LINEAR;
    }

    public float factor(final float progress) {
        final float t = progress;
        // d, tm1 and dm2 are twice the progress, progress minus one, and twice the progress minus
        // two. The in-out cases use them to rescale each half.
        final float d = t + t;
        final float tm1 = t - 1.0f;
        final float dm2 = d - 2.0f;

        return switch (this) {
            case LINEAR -> t;
            // Adds a decaying sine wobble to the clamped progress and scales it by an amplitude
            // falling from 2.2 to 1. At 0 the result is 0; at 1 the bias is 0, so the result is
            // exactly 1.
            case SPRING -> {
                final float value = Math.clamp(t, 0.0f, 1.0f);
                final float coefficient = 1.0f - value;
                final float spring = (2.5f * value * value * value + 0.2f) * PI;
                final float displacement = sine(spring * value);
                final float bias = power(coefficient, 2.2f);
                final float amplitude = coefficient * 1.2f + 1.0f;
                yield amplitude * (bias * displacement + value);
            }
            case IN_QUAD -> t * t;
            case OUT_QUAD -> -t * (t - 2.0f);
            // Example: t = 0.75 gives d = 1.5 and takes the second branch: -((0.5)(-1.5) - 1) *
            // 0.5 = 0.875.
            case IN_OUT_QUAD -> d < 1.0f
                    ? d * d * 0.5f
                    : -((d - 1.0f) * (d - 3.0f) - 1.0f) * 0.5f;
            case IN_CUBIC -> t * t * t;
            case OUT_CUBIC -> tm1 * tm1 * tm1 + 1.0f;
            case IN_OUT_CUBIC -> (d < 1.0f
                    ? d * d * d
                    : dm2 * dm2 * dm2 + 2.0f) * 0.5f;
            case IN_QUART -> t * t * t * t;
            case OUT_QUART -> -(tm1 * tm1 * tm1 * tm1 - 1.0f);
            case IN_OUT_QUART -> d < 1.0f
                    ? d * d * d * d * 0.5f
                    : -(dm2 * dm2 * dm2 * dm2 - 2.0f) * 0.5f;
            case IN_QUINT -> t * t * t * t * t;
            case OUT_QUINT -> tm1 * tm1 * tm1 * tm1 * tm1 + 1.0f;
            case IN_OUT_QUINT -> (d < 1.0f
                    ? d * d * d * d * d
                    : dm2 * dm2 * dm2 * dm2 * dm2 + 2.0f) * 0.5f;
            case IN_SINE -> 1.0f - cosine(t * HALF_PI);
            case OUT_SINE -> sine(t * HALF_PI);
            case IN_OUT_SINE -> (cosine(t * PI) - 1.0f) * -0.5f;
            // At t = 0 this gives 2^-10 rather than exactly 0.
            case IN_EXPO -> exp2(tm1 * 10.0f);
            case OUT_EXPO -> 1.0f - exp2(t * -10.0f);
            case IN_OUT_EXPO -> d < 1.0f
                    ? exp2((d - 1.0f) * 10.0f) * 0.5f
                    : (2.0f - exp2((d - 1.0f) * -10.0f)) * 0.5f;
            case IN_CIRC -> -(squareRoot(1.0f - t * t) - 1.0f);
            case OUT_CIRC -> squareRoot(1.0f - tm1 * tm1);
            case IN_OUT_CIRC -> d < 1.0f
                    ? -(squareRoot(1.0f - d * d) - 1.0f) * 0.5f
                    : (squareRoot(1.0f - dm2 * dm2) + 1.0f) * 0.5f;
            case IN_BOUNCE -> 1.0f - bounce(1.0f - t);
            case OUT_BOUNCE -> bounce(t);
            // Splits at t = 0.5, which is the same point as d = 1 in the other in-out cases.
            case IN_OUT_BOUNCE -> t < 0.5f
                    ? (1.0f - bounce(1.0f - d)) * 0.5f
                    : 0.5f + bounce(d - 1.0f) * 0.5f;
            // Equals 2.70158·t³ - 1.70158·t²; the in-out form uses 2.5949094 in place of 1.70158.
            case IN_BACK -> (t * 2.70158f - 1.70158f) * t * t;
            case OUT_BACK -> (tm1 * 2.70158f + 1.70158f) * tm1 * tm1 + 1.0f;
            case IN_OUT_BACK -> (d < 1.0f
                    ? (d * 3.5949094f - 2.5949094f) * d * d
                    : (dm2 * 3.5949094f + 2.5949094f) * dm2 * dm2 + 2.0f) * 0.5f;
            // Endpoints are returned exactly. In between, an exponential envelope multiplies a
            // sine with period 0.3, shifted by 0.075.
            case IN_ELASTIC -> t == 0.0f || t == 1.0f
                    ? t
                    : -exp2(tm1 * 10.0f) * elasticSine(tm1);
            case OUT_ELASTIC -> t == 0.0f || t == 1.0f
                    ? t
                    : exp2(t * -10.0f) * elasticSine(t) + 1.0f;
            case IN_OUT_ELASTIC -> {
                if (t == 0.0f || t == 1.0f) {
                    yield t;
                }
                final float value = d - 1.0f;
                yield d < 1.0f
                        ? exp2(value * 10.0f) * elasticSine(value) * -0.5f
                        : exp2(value * -10.0f) * elasticSine(value) * 0.5f + 1.0f;
            }
        };
    }

    private static float sine(final float radians) {
        // Truncates toward zero and masks to 16 bits, so negative angles wrap. For example, -π/2
        // reads slot 49152, which holds sin(3π/2) = -1.
        return SINE[(int) (radians * SINE_INDEX) & 65535];
    }

    private static float cosine(final float radians) {
        // Reads 16384 slots (a quarter turn) ahead, using cos(x) = sin(x + π/2).
        return SINE[(int) (radians * SINE_INDEX + 16384.0f) & 65535];
    }

    private static float elasticSine(final float progress) {
        return sine((progress - 0.075f) * (2.0f * PI) / 0.3f);
    }

    private static float power(final float base, final float exponent) {
        return (float) Math.pow(base, exponent);
    }

    private static float exp2(final float exponent) {
        return power(2.0f, exponent);
    }

    private static float squareRoot(final float value) {
        return (float) Math.sqrt(value);
    }

    /**
     * Piecewise parabola 7.5625·v² + offset. The segment bounds are 4/11, 8/11 and 10/11, with the
     * later segments centered on 6/11, 9/11 and 21/22. For example, progress 1 gives 7.5625 *
     * (1/22)² + 0.984375 = 1.
     */
    private static float bounce(final float progress) {
        final float offset;
        final float value;
        if (progress >= 0.909090909090909090909090909091f) {
            value = progress - 0.954545454545454545454545454545f;
            offset = 0.984375f;
        } else if (progress >= 0.727272727272727272727272727273f) {
            value = progress - 0.818181818181818181818181818182f;
            offset = 0.9375f;
        } else if (progress >= 0.363636363636363636363636363636f) {
            value = progress - 0.545454545454545454545454545455f;
            offset = 0.75f;
        } else {
            value = progress;
            offset = 0.0f;
        }
        return 7.5625f * value * value + offset;
    }

}
