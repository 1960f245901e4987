/*
 * Holds search text whose edits wait in pending until a tick with ready set applies them, so value
 * changes only then. clear drops both unless it is guarded in input mode 2.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.Objects;

public final class CookingSearchText {

    private String value = "";
    private String pending;

    public void edit(final String text) {
        this.pending = Objects.requireNonNull(text);
    }

    public String value() {
        return value;
    }

    public boolean tick(final boolean ready) {
        if (!ready || pending == null) {
            return false;
        }
        value = pending;
        pending = null;
        return true;
    }

    public boolean clear(final boolean guarded, final int inputMode) {
        if (guarded && inputMode == 2) {
            return false;
        }
        value = "";
        pending = null;
        return true;
    }
}
