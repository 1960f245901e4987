package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import net.draberia.viabedrock.api.resourcepack.ui.FormUi;

/**
 * The server form the companion mod shows; a new form replaces it.
 */
public final class FormStorage implements StorableObject {

    private int formId;
    private FormUi form;

    public void open(final int formId, final FormUi form) {
        this.formId = formId;
        this.form = form;
    }

    /**
     * Null unless the form with that id is open.
     */
    public FormUi form(final int formId) {
        return this.form != null && this.formId == formId ? this.form : null;
    }

    public void close() {
        this.form = null;
    }

}
