/*
 * Reports the state of one slot: its slot bytes, item amount and net id, names and durability.
 */
package net.draberia.viabedrock.protocol.model.inventory;

public record ItemStackResponseSlotInfo(byte requestedSlot, byte slot, byte amount, int itemNetId, String customName, String filteredCustomName, int durability) {
}
