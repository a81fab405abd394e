/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFF5555 and adding nothing
 * else.
 */
package net.ixnetix.item;

public class RedMagicStoneItem extends MagicStoneItem {
	public RedMagicStoneItem() {
		super(0xFF5555);
	}
}
