/*
 * Creates a MagicStoneItem variant by passing one fixed hex constant to its parent constructor.
 */
package net.ixnetix.item;

public class GreyMagicStoneItem extends MagicStoneItem {
    public GreyMagicStoneItem() {
        super(0xAAAAAA);
    }
}
