/*
 * Builds the geometry of a hexagon-tiled screen: tile centres of a pointy-top hex grid with edge
 * EDGE, half extents per tier, and collision strips for each intact panel as it grows. bounds
 * approximates each panel with five stacked axis-aligned strips, trims them along the panel's
 * growth front, then turns them along X or Z and moves them to the payload's base.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CloverHexScreen {
	public static final double EDGE = 1.35;
	/**
	 * Flat-to-flat width of a pointy-top hexagon, about 2.338 for edge 1.35.
	 */
	private static final double WIDTH = Math.sqrt(3.0) * EDGE;

	/**
	 * Half height from the centre to the top tip: for tier 0 there are two rings, so 1.5 × 1.35 ×
	 * 2 + 1.35 = 5.4.
	 */
	public static double height(int tier) {
		return EDGE * (1 + 1.5 * (2 + tier));
	}

	/**
	 * Axial coordinates with |q|, |row| and |q+row| each at most rings give 3r(r+1)+1 tiles: 19
	 * for tier 0.
	 */
	public static List<Vec3> centers(int tier) {
		int rings = 2 + tier;
		List<Vec3> tiles = new ArrayList<>();
		for (int row = -rings; row <= rings; row++)
			for (int q = Math.max(-rings, -row - rings); q <= Math.min(rings, -row + rings); q++)
				tiles.add(new Vec3(WIDTH * (q + row * 0.5), 1.5 * EDGE * row, 0));
		return tiles;
	}

	record Strip(int panel, AABB box, VoxelShape shape) {
		Strip(int panel, AABB box) {
			this(panel, box, Shapes.create(box));
		}
	}

	/**
	 * Half width, reaching half a hexagon past the outermost centre.
	 */
	static double width(int tier) {
		return WIDTH * (2 + tier + 0.5);
	}

	static List<Strip> bounds(CloverVoodooKingdomPayload info, CloverSanctuaryPattern pattern,
			double age, CloverKingdom.Wall wall) {
		ArrayList<Strip> boxes = new ArrayList<>();
		for (CloverSanctuaryPattern.Panel panel : pattern.panels) {
			if (!wall.intact(panel.id()))
				continue;
			Vec3 p = panel.center();
			double growth = panel.growth(age), size, left, right, bottom, top;
			if (growth <= 0)
				continue;
			size = panel == pattern.seed ? growth : 1;
			// Strip 0 spans -0.5..0.5 edge units, strips ±1 span the next 0.25 bands at full
			// width, and strips ±2 span the outer bands to ±1 at half width.
			for (int strip = -2; strip <= 2; strip++) {
				double half = size * WIDTH * 0.5 * (Math.abs(strip) <= 1 ? 1 : 0.5);
				bottom = strip == 0 ? -0.5 : strip < 0 ? -0.5 + 0.25 * strip : 0.25 + 0.25 * strip;
				top = bottom + (strip == 0 ? 1 : 0.25);
				left = p.x - half;
				right = p.x + half;
				bottom = p.y + bottom * EDGE * size;
				top = p.y + top * EDGE * size;
				// While a non-seed panel grows, room is how far its front has passed the strip
				// corner lying furthest behind it; strips not yet reached are skipped and the rest
				// are clipped at the front.
				if (panel != pattern.seed && growth < 1) {
					Vec3 d = panel.frontDirection();
					double seedX = d.x >= 0 ? left : right, seedY = d.y >= 0 ? bottom : top;
					double room = growth - panel.depth(new Vec3(seedX - p.x, seedY - p.y, 0));
					if (room <= 0)
						continue;
					if (d.x > 1e-8)
						right = Math.min(right, left + room / d.x);
					if (d.x < -1e-8)
						left = Math.max(left, right + room / d.x);
					if (d.y > 1e-8)
						top = Math.min(top, bottom + room / d.y);
					if (d.y < -1e-8)
						bottom = Math.max(bottom, top + room / d.y);
				}
				// Strips are 0.24 thick; the Z orientation maps panel x onto negated z.
				AABB box = info.alongX()
						? new AABB(left, bottom, -0.12, right, top, 0.12)
						: new AABB(-0.12, bottom, -right, 0.12, top, -left);
				boxes.add(new Strip(panel.id(), box.move(info.base())));
			}
		}
		return List.copyOf(boxes);
	}
}
