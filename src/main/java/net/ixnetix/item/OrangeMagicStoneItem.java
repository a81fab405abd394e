/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFFAA00 and adding nothing
 * else.
 */
package net.ixnetix.item;

public class OrangeMagicStoneItem extends MagicStoneItem {
	public OrangeMagicStoneItem() {
		super(0xFFAA00);
	}
}
