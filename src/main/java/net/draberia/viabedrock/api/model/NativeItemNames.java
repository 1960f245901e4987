/*
 * Works out the display name of a Bedrock item from its NBT and caller-supplied name and
 * translation functions. customName reads display.Name, falling back to the title for written
 * books; primary returns "" for unregistered items, then the custom name, then ordinary. ordinary
 * takes the supplied base name and, when AppendCustomName is a non-zero byte tag, appends exactly
 * one suffix built from GroupName, BodyID with colour ids, or CustomName, in that order of
 * precedence.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class NativeItemNames {

    private NativeItemNames() {
    }

    public static String customName(final CompoundTag tag, final boolean writtenBook) {
        if (tag == null) return null;
        final CompoundTag display = tag.get("display") instanceof CompoundTag compound ? compound : null;
        // Null means no custom name: neither a display Name entry nor, for a written book, a title
        // is present.
        if ((display == null || !display.contains("Name")) && (!writtenBook || !tag.contains("title"))) return null;
        final String name = string(display, "Name");
        // A written book with no usable Name, for example only title "Notes", gets "Notes"; a Name
        // entry that is not a string tag reads as "" for other items.
        return writtenBook && name.isEmpty() ? string(tag, "title") : name;
    }

    public static String primary(
        final boolean isRegistered,
        final CompoundTag tag,
        final boolean writtenBook,
        final Supplier<String> ordinaryName,
        final Function<String, String> translate,
        final BiFunction<String, List<String>, String> translateWithArgs
    ) {
        // Unregistered items get "" before the tag is looked at.
        if (!isRegistered) return "";
        final String custom = customName(tag, writtenBook);
        if (custom != null) return custom;
        return ordinary(tag, ordinaryName, translate, translateWithArgs);
    }

    public static String ordinary(
        final CompoundTag tag,
        final Supplier<String> ordinaryName,
        final Function<String, String> translate,
        final BiFunction<String, List<String>, String> translateWithArgs
    ) {
        final String name = ordinaryName.get();
        // AppendCustomName must be a byte tag with a non-zero value; any other form leaves the
        // base name unchanged.
        if (tag == null || !(tag.get("AppendCustomName") instanceof ByteTag append) || append.asByte() == 0) return name;
        final String groupName = string(tag, "GroupName");
        if (!groupName.isEmpty()) return name + translate.apply(groupName);

        final String bodyId = string(tag, "BodyID");
        if (!bodyId.isEmpty()) {
            final String colorId = string(tag, "ColorID");
            final String colorId2 = string(tag, "Color2ID");
            // Two colour arguments are passed only when both ids are non-empty; otherwise ColorID
            // alone is translated, even when it is "".
            final List<String> args = !colorId.isEmpty() && !colorId2.isEmpty()
                ? List.of(translate.apply(colorId), translate.apply(colorId2))
                : List.of(translate.apply(colorId));
            return name + translateWithArgs.apply(bodyId, args);
        }

        // With no group or body id the raw CustomName is appended, which adds nothing when it is
        // absent.
        return name + string(tag, "CustomName");
    }

    private static String string(final CompoundTag tag, final String key) {
        // Missing keys, values of other tag types and a null compound all read as "".
        return tag != null && tag.get(key) instanceof StringTag string ? string.getValue() : "";
    }

}
