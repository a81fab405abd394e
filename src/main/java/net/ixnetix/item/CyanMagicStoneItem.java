/*
 * Creates a MagicStoneItem variant by passing one fixed hex constant to its parent constructor.
 */
package net.ixnetix.item;

public class CyanMagicStoneItem extends MagicStoneItem {
    public CyanMagicStoneItem() {
        super(0x55FFFF);
    }
}
