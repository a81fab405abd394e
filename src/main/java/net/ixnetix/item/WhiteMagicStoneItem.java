/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFFFFFF and adding nothing
 * else.
 */
package net.ixnetix.item;

public class WhiteMagicStoneItem extends MagicStoneItem {
	public WhiteMagicStoneItem() {
		super(0xFFFFFF);
	}
}
