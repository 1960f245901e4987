package net.draberia.viabedrock.protocol.data.enums.java;

/**
 * Java edition animate actions; ordinal() follows this declaration order.
 */
public enum AnimateAction {
    WAKE_UP,

    CRITICAL_HIT,

    MAGIC_CRITICAL_HIT
}
