/*
 * Parses and compares Bedrock base game versions. parse turns "*" into a wildcard, "beta" into
 * 9999.9999.9999, and a dotted numeric string into major, minor and patch, falling back to INVALID
 * when nothing fits. isLowerThan lets a wildcard on either side decide first, then orders by
 * major, minor and patch.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record BaseGameVersion(int major, int minor, int patch, boolean valid, boolean wildcard) {

    public static final BaseGameVersion INVALID = new BaseGameVersion(0, 0, 0, false, false);
    /**
     * Each numeric part has at most five digits and no leading zeros, and minor and patch are
     * optional. A "-" pre-release suffix and "+" build metadata are accepted only after a patch,
     * and are then ignored.
     */
    private static final Pattern VERSION = Pattern.compile(
        "^(0|[1-9]\\d{0,4})(\\.(0|[1-9]\\d{0,4})(\\.(0|[1-9]\\d{0,4})(?:\\-((?:(?:(?:(?:0[0-9]*[A-Za-z-])|[1-9A-Za-z-])[0-9A-Za-z-]*)|0)(?:\\.(?:(?:(?:(?:0[0-9]*[A-Za-z-])|[1-9A-Za-z-])[0-9A-Za-z-]*)|0))*))?(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?)?)?");

    public BaseGameVersion {
        if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF || patch < 0 || patch > 0xFFFF) {
            throw new IllegalArgumentException("Native version components must fit unsigned shorts");
        }
    }

    public static BaseGameVersion parse(final String value) {
        if (value.equals("*")) return new BaseGameVersion(0, 0, 0, true, true);
        if (value.equals("beta")) return new BaseGameVersion(9999, 9999, 9999, true, false);

        final Matcher matcher = VERSION.matcher(value);
        if (!matcher.matches()) return INVALID;
        final int major = Integer.parseInt(matcher.group(1));
        final int minor = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        final int patch = matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5));
        // Five digits allow up to 99999, above 0xFFFF, so "70000.1.0" returns INVALID here instead
        // of making the constructor throw.
        return major <= 0xFFFF && minor <= 0xFFFF && patch <= 0xFFFF
            ? new BaseGameVersion(major, minor, patch, true, false)
            : INVALID;
    }

    public boolean isLowerThan(final BaseGameVersion other) {
        // valid is not consulted, so INVALID compares like 0.0.0.
        if (wildcard) return false;
        if (other.wildcard) return true;
        if (major != other.major) return major < other.major;
        return minor != other.minor ? minor < other.minor : patch < other.patch;
    }

}
