package net.draberia.viabedrock.protocol.data.enums.java;

/**
 * Java edition animate actions, each with its Java ANIMATE id.
 */
public enum AnimateAction {
    WAKE_UP(2),

    CRITICAL_HIT(4),

    MAGIC_CRITICAL_HIT(5);

    private final int id;

    AnimateAction(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
