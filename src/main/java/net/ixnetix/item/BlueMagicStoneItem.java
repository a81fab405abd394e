/*
 * Passes the fixed color 0x5555FF to the MagicStoneItem constructor.
 */
package net.ixnetix.item;

public class BlueMagicStoneItem extends MagicStoneItem {
	public BlueMagicStoneItem() {
		super(0x5555FF);
	}
}
