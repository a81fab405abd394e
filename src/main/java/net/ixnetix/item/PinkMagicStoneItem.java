/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFF80C0 and adding nothing
 * else.
 */
package net.ixnetix.item;

public class PinkMagicStoneItem extends MagicStoneItem {
	public PinkMagicStoneItem() {
		super(0xFF80C0);
	}
}
