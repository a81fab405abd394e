/*
 * Subclasses MagicStoneItem, fixing its int constructor argument to 0xFF00FF and adding nothing
 * else.
 */
package net.ixnetix.item;

public class MagentaMagicStoneItem extends MagicStoneItem {
	public MagentaMagicStoneItem() {
		super(0xFF00FF);
	}
}
