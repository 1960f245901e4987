/*
 * Turns a kind and value pair into an item count, given the available amount. Only the low 8 bits
 * of available are used, so 300 acts as 44. Kind 0 clamps value to between 0 and the available
 * count. Kind 1 maps value 0 to all, 1 to half rounded up (7 gives 4), and 2 to one. Kind 2 maps 0
 * to all and 1 to one. Any other kind or value gives 0.
 */
package net.draberia.viabedrock.api.model.container;

public record NativeTransferQuantity(int kind, int value) {

    public static final NativeTransferQuantity ALL = new NativeTransferQuantity(1, 0);
    public static final NativeTransferQuantity HALF = new NativeTransferQuantity(1, 1);
    public static final NativeTransferQuantity ONE = new NativeTransferQuantity(1, 2);

    public int count(final int available) {
        final int count = available & 0xFF;
        return switch (this.kind) {
            case 0 -> Math.max(0, Math.min(count, this.value));
            case 2 -> switch (this.value) {
                case 0 -> count;
                case 1 -> 1;
                default -> 0;
            };
            case 1 -> switch (this.value) {
                case 0 -> count;
                case 1 -> (count + 1) >>> 1;
                case 2 -> 1;
                default -> 0;
            };
            default -> 0;
        };
    }
}
