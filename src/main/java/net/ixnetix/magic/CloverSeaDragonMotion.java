package net.ixnetix.magic;

import net.minecraft.world.phys.Vec3;

/** Offset of the sea dragon's body centerline at a point along its length. */
public final class CloverSeaDragonMotion {
	/**
	 * At travel 0 the envelope is sin(0), so there is no sideways or vertical sway. Depth falls
	 * from -2.6 as travel grows.
	 */
	public static Vec3 centerline(double travel, double length, double riderAge) {
		double envelope = Math.sin(travel * Math.PI * .88D);
		double phase = travel * 11.0D - riderAge * .34D;
		double x = Math.sin(phase) * envelope * 2.65D;
		double height = Math.sin(phase * .7D - .8D) * envelope * .75D;
		return new Vec3(x, height, -2.6D - travel * length);
	}
}
