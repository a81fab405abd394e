/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFFFF55 and adding nothing
 * else.
 */
package net.ixnetix.item;

public class YellowMagicStoneItem extends MagicStoneItem {
	public YellowMagicStoneItem() {
		super(0xFFFF55);
	}
}
