/*
 * Creates a MagicStoneItem variant by passing one fixed hex constant to its parent constructor.
 */
package net.ixnetix.item;

public class GreenMagicStoneItem extends MagicStoneItem {
    public GreenMagicStoneItem() {
        super(0x55FF55);
    }
}
