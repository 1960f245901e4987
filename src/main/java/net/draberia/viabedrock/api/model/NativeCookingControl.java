package net.draberia.viabedrock.api.model;

/**
 * The identity a native cooking control refers to: the published message's menu, sequences and
 * revisions, and what the control does.
 */
public record NativeCookingControl(
    int menuId,
    long sequence,
    long updateSequence,
    long menuRevision,
    long inventoryRevision,
    long cursorRevision,
    Mode mode
) {

    public enum Mode {
        ACTIVATE
    }

    public static NativeCookingControl forMessage(final NativeCookingMessage message, final Mode mode) {
        return new NativeCookingControl(message.menuId(), message.sequence(), message.updateSequence(),
            message.menuRevision(), message.inventoryRevision(), message.cursorRevision(), mode);
    }

}
