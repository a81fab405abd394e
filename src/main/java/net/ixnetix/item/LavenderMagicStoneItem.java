/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xC080FF and adding nothing
 * else.
 */
package net.ixnetix.item;

public class LavenderMagicStoneItem extends MagicStoneItem {
	public LavenderMagicStoneItem() {
		super(0xC080FF);
	}
}
