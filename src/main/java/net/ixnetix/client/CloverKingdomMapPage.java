/*
 * Draws the kingdom map page. The left half is a scaled top-down map of territories, realm
 * colouring, the volcano and forest areas, discovered markers, the skull and online party members.
 * The right half holds selectable buttons and text about your location and destination. render
 * rebuilds the hits list every frame, and click tests that same list, so clicks only respond to
 * areas drawn by the last render. The current choice lives in selected, and the static
 * selectedMarker lets other code request a selection that the next render applies. Data is read
 * from CloverKingdomClientState, CloverExplorationScreen.state and CloverSocialPanel.state.
 */
package net.ixnetix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixnetix.network.CloverExploration;
import net.ixnetix.network.CloverExplorationPayload;
import net.ixnetix.network.CloverKingdomPayload;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverRealms;
import net.ixnetix.worldgen.CloverYultimBiomeSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class CloverKingdomMapPage {
	private static final int INK = 0xFF271B11;
	private static final int MUTED = 0xFF6A4B2A;

	/**
	 * Clickable rectangle in screen pixels, with the left and top edges inclusive and the right
	 * and bottom edges exclusive.
	 */
	private record Hit(int left, int top, int right, int bottom, String id) {
		boolean contains(double x, double y) {
			return x >= left && x < right && y >= top && y < bottom;
		}
	}

	/**
	 * Order matters because click takes the first match: map features are inserted at index 0 so
	 * they win over the territory boxes beneath them.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private String selected = "clover";
	/**
	 * A pending selection handed in from outside; render copies it into selected and clears it,
	 * and a user click clears it so a stale request cannot override the click.
	 */
	public static String selectedMarker = "";

	/**
	 * Returns true when a hit took the click; the "locations" id opens the exploration screen with
	 * the current screen as its parent, and any other id becomes the selection.
	 */
	public boolean click(double x, double y) {
		for (Hit hit : hits) {
			if (hit.contains(x, y)) {
				if (hit.id.equals("locations")) {
					Minecraft mc = Minecraft.getInstance();
					mc.setScreen(new CloverExplorationScreen(mc.screen));
				} else {
					selected = hit.id;
					selectedMarker = "";
				}
				return true;
			}
		}
		return false;
	}

	public void render(GuiGraphics g, Font font, int left, int top, int center, int right, int bottom) {
		hits.clear();
		if (!selectedMarker.isEmpty()) {
			selected = selectedMarker;
			selectedMarker = "";
		}
		CloverExplorationPayload discoveries = CloverExplorationScreen.state;
		CloverKingdomPayload state = CloverKingdomClientState.state();
		if (state == null) {
			g.drawString(font, "Loading kingdom map...", left + 18, top + 48, INK, false);
			return;
		}
		// Falls back to the clover territory when the selected feature is no longer known, so the
		// page never targets something hidden.
		if (selected.equals("yultim") && !state.yultimKnown()) selected = "clover";
		if (selected.equals("forest") && !state.forestKnown()) selected = "clover";
		if (selected.equals("demon_skull") && !state.skullKnown()) selected = "clover";
		// Starts from the position in the payload, but uses the live block position when both the
		// payload and the player are in the overworld, so the marker moves without waiting for a
		// new payload.
		int px = state.x(), pz = state.z();
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null && state.overworld() && player.level().dimension().equals(Level.OVERWORLD)) {
			px = player.getBlockX();
			pz = player.getBlockZ();
		}

		int x = left + 18, y = top + 48, width = center - x - 18, mapTop = y + 14;
		// Leaves room below the map for the legend lines, plus 10 extra pixels for the skull row.
		// Bounds start at -5500..5500 on X and -5500..2000 on Z and grow to fit every feature plus
		// a margin.
		int mapBottom = bottom - (state.skullPresent() ? 68 : 58), minX = -5500, maxX = 5500, minZ = -5500, maxZ = 2000;
		for (CloverKingdomData.Territory t : state.territories()) {
			minX = Math.min(minX, t.minX() - 500);
			maxX = Math.max(maxX, t.maxX() + 500);
			minZ = Math.min(minZ, t.minZ() - 500);
			maxZ = Math.max(maxZ, t.maxZ() + 500);
		}
		if (state.yultimKnown()) {
			minX = Math.min(minX, state.yultimX() - 2200);
			maxX = Math.max(maxX, state.yultimX() + 2200);
			minZ = Math.min(minZ, state.yultimZ() - 2200);
			maxZ = Math.max(maxZ, state.yultimZ() + 2200);
		}
		if (state.forestKnown()) {
			minX = Math.min(minX, state.forestX() - 950);
			maxX = Math.max(maxX, state.forestX() + 950);
			minZ = Math.min(minZ, state.forestZ() - 950);
			maxZ = Math.max(maxZ, state.forestZ() + 950);
		}
		if (discoveries != null) {
			for (CloverExploration.Marker marker : discoveries.markers()) if (CloverExploration.visible(marker, discoveries.filter())) {
				minX = Math.min(minX, marker.x() - 250);
				maxX = Math.max(maxX, marker.x() + 250);
				minZ = Math.min(minZ, marker.z() - 250);
				maxZ = Math.max(maxZ, marker.z() + 250);
			}
		}
		// Picks the smaller of the horizontal and vertical pixels-per-block so the whole box fits
		// with 6 px padding per side; e.g. a 312×212 map over 11000×7500 blocks gives
		// min(300/11000, 200/7500) = 0.0267.
		double scale = Math.min((width - 12.0) / (maxX - minX), (mapBottom - mapTop - 12.0) / (maxZ - minZ));
		// ox and oz are chosen so that screen = origin + world × scale and the bounds are centred
		// in the box; with symmetric X bounds, world X 0 lands at the box's horizontal centre.
		double ox = x + (width - (maxX - minX) * scale) / 2.0 - minX * scale;
		double oz = mapTop + (mapBottom - mapTop - (maxZ - minZ) * scale) / 2.0 - minZ * scale;
		g.drawString(font, "NORTH (-Z)", x, y, MUTED, false);
		g.fill(x, mapTop, x + width, mapBottom, 0x22634B2E);
		g.renderOutline(x, mapTop, width, mapBottom - mapTop, 0x88634B2E);

		for (CloverKingdomData.Territory t : state.territories()) {
			int a = (int) (ox + t.minX() * scale), b = (int) (oz + t.minZ() * scale);
			int c = (int) (ox + t.maxX() * scale), d = (int) (oz + t.maxZ() * scale);
			g.fill(a, b, c, d, 0x77000000 | (t.color() & 0xFFFFFF));
			if (t.id().equals("clover")) {
				// Paint each row as runs of the same realm colour
				for (int row = b; row < d; row++) {
					int start = a;
					// Converts each pixel centre back to world coordinates to look up its realm,
					// then fills a run whenever the realm changes. The null at col == c is a
					// sentinel that forces the last run of each row to be drawn.
					CloverRealms.Realm realm = CloverRealms.at((a + 0.5 - ox) / scale, (row + 0.5 - oz) / scale);
					for (int col = a + 1; col <= c; col++) {
						CloverRealms.Realm next = col == c ? null : CloverRealms.at((col + 0.5 - ox) / scale, (row + 0.5 - oz) / scale);
						if (next != realm) {
							g.fill(start, row, col, row + 1, realm.color);
							start = col;
							realm = next;
						}
					}
				}
			}
			// The outline is gold for the selected territory and otherwise uses the territory's
			// own colour.
			g.renderOutline(a, b, c - a, d - b, selected.equals(t.id()) ? 0xFFFFDA71 : t.color());
			// The label drops " Kingdom" and is clipped to the box width, with the width kept at
			// least 1 so tiny boxes still get a valid call.
			String label = font.plainSubstrByWidth(t.name().replace(" Kingdom", ""), Math.max(1, c - a - 3));
			int labelY = (b + d - font.lineHeight) / 2;
			// The clover label sits at the top of its box, but moves to the bottom if the skull
			// icon's top edge (markerY - 4) would overlap it.
			if (t.id().equals("clover")) {
				labelY = b + 3;
				if (state.skullKnown()) {
					double markerY = oz + state.skullZ() * scale;
					if (markerY - 4 < labelY + font.lineHeight) labelY = d - font.lineHeight - 3;
				}
			}
			g.drawString(font, label, (a + c - font.width(label)) / 2, labelY, INK, false);
			// A gold square marks the royal capital at world (0, 1500), drawn only when that point
			// lies inside the clover box.
			if (t.id().equals("clover") && t.contains(0, 1500)) {
				int cx = (int) (ox + 0 * scale), cz = (int) (oz + 1500 * scale);
				g.fill(cx - 2, cz - 2, cx + 3, cz + 3, 0xFFFFD45A);
				g.renderOutline(cx - 3, cz - 3, 7, 7, INK);
			}
			hits.add(new Hit(a, b, c, d, t.id()));
		}

		if (state.yultimKnown()) {
			// Tests every pixel in a square covering 2100 blocks, mapping its offset back to world
			// blocks and comparing the distance with the biome source's boundary radius. Pixels
			// within 1.5 pixels (1.5/scale blocks) of the edge form an opaque rim, gold when
			// selected; the interior is translucent.
			int mx = (int) (ox + state.yultimX() * scale), mz = (int) (oz + state.yultimZ() * scale);
			int extent = (int) Math.ceil(2100 * scale);
			for (int dz = -extent; dz <= extent; dz++) for (int dx = -extent; dx <= extent; dx++) {
				double wx = state.yultimX() + dx / scale;
				double wz = state.yultimZ() + dz / scale;
				double boundary = CloverYultimBiomeSource.boundaryRadius(wx, wz, state.yultimX(), state.yultimZ());
				double distance = Math.hypot(dx / scale, dz / scale);
				if (distance <= boundary) {
					g.fill(mx + dx, mz + dz, mx + dx + 1, mz + dz + 1,
							distance > boundary - 1.5 / scale ? selected.equals("yultim") ? 0xFFFFDA71 : 0xFFB95029 : 0x88B95029);
				}
			}
			g.drawString(font, "Yultim", Mth.clamp(mx - 15, x + 3, x + width - font.width("Yultim") - 3), mz, INK, false);
			// Inserted at index 0 with the full square as its area, so clicks here pick the
			// volcano over any territory underneath.
			hits.add(0, new Hit(mx - extent, mz - extent, mx + extent + 1, mz + extent + 1, "yultim"));
		}
		if (state.forestKnown()) {
			int mx = (int) (ox + state.forestX() * scale), mz = (int) (oz + state.forestZ() * scale);
			// Drawn the same way as the volcano. The radius is 800 plus two sine wobbles with 5
			// and 9 lobes, so it never exceeds 800 + 36 + 24 = 860, which is the extent searched.
			int extent = (int) Math.ceil(860 * scale);
			for (int dz = -extent; dz <= extent; dz++) for (int dx = -extent; dx <= extent; dx++) {
				double wx = state.forestX() + dx / scale;
				double wz = state.forestZ() + dz / scale;
				double boundary = 800.0 + 36.0 * Math.sin(Math.atan2(wz - state.forestZ(), wx - state.forestX()) * 5.0)
						+ 24.0 * Math.sin(Math.atan2(wz - state.forestZ(), wx - state.forestX()) * 9.0 + 0.7);
				double distance = Math.hypot(dx / scale, dz / scale);
				if (distance <= boundary) g.fill(mx + dx, mz + dz, mx + dx + 1, mz + dz + 1,
						distance > boundary - 1.5 / scale ? selected.equals("forest") ? 0xFFFFDA71 : 0xFF42734B : 0x8842734B);
			}
			g.drawString(font, "Witches' Forest", Mth.clamp(mx - 15, x + 3, x + width - font.width("Witches' Forest") - 3), mz, INK, false);
			hits.add(0, new Hit(mx - extent, mz - extent, mx + extent + 1, mz + extent + 1, "forest"));
		}
		if (discoveries != null) for (CloverExploration.Marker marker : discoveries.markers()) if (CloverExploration.visible(marker, discoveries.filter())) {
			int mx = (int) (ox + marker.x() * scale), mz = (int) (oz + marker.z() * scale);
			// Marker colour depends on its kind, with a teal default for any other kind.
			int color = marker.kind().equals("gravito_rock") ? 0xFF985DD9 : marker.kind().equals("grimoire_tower") ? 0xFF6450AE : 0xFF2C8171;
			g.fill(mx - 2, mz - 2, mx + 3, mz + 3, color);
			g.renderOutline(mx - 3, mz - 3, 7, 7, selected.equals(marker.id()) ? 0xFFFFD45A : 0xFFFFFFFF);
			// An 11×11 area, larger than the 7×7 icon, to make small markers easier to click.
			hits.add(0, new Hit(mx - 5, mz - 5, mx + 6, mz + 6, marker.id()));
		}
		if (state.skullKnown()) {
			int mx = (int) (ox + state.skullX() * scale), mz = (int) (oz + state.skullZ() * scale);
			// A pixel-art skull: a light cranium, a narrower jaw and two ink eye pixels.
			g.fill(mx - 3, mz - 3, mx + 4, mz + 2, 0xFFEDE2C5);
			g.fill(mx - 2, mz + 2, mx + 3, mz + 4, 0xFFEDE2C5);
			g.fill(mx - 2, mz - 1, mx - 1, mz + 1, INK);
			g.fill(mx + 1, mz - 1, mx + 2, mz + 1, INK);
			// Inserted at index 0 last, so the skull takes priority over every other map feature.
			hits.add(0, new Hit(mx - 4, mz - 4, mx + 5, mz + 5, "demon_skull"));
		}
		// Only online members reported in the overworld are shown. Their dots are clamped inside
		// the map so off-map members pin to the edge, and names are clipped to 50 px and shifted
		// left to stay in the box.
		if (state.overworld() && CloverSocialPanel.state.has("members")) {
			for (JsonElement entry : CloverSocialPanel.state.getAsJsonArray("members")) {
				JsonObject member = entry.getAsJsonObject();
				if (member.get("online").getAsBoolean() && member.get("dimension").getAsString().equals("minecraft:overworld")) {
					int mx = Mth.clamp((int) (ox + member.get("x").getAsInt() * scale), x + 3, x + width - 4);
					int mz = Mth.clamp((int) (oz + member.get("z").getAsInt() * scale), mapTop + 3, mapBottom - 4);
					g.fill(mx - 2, mz - 2, mx + 3, mz + 3, 0xFF35DDA4);
					g.drawString(font, font.plainSubstrByWidth(member.get("name").getAsString(), 50), Math.min(mx + 4, x + width - 51), mz, 0xFF18533F, false);
				}
			}
		}

		// The destination defaults to the player's own position, and each branch below overrides
		// it. A later branch wins, and removed markers are skipped.
		int targetX = px, targetZ = pz;
		String targetName = "";
		boolean inside = false;
		// For a territory, the target is the point given by nearestX/nearestZ for the player's
		// position, and inside reports whether the player is already in it.
		for (CloverKingdomData.Territory t : state.territories()) if (t.id().equals(selected)) {
			targetX = t.nearestX(px);
			targetZ = t.nearestZ(pz);
			targetName = CloverRealms.locationName(t, px, pz);
			inside = t.contains(px, pz);
		}
		if (selected.equals("yultim") && state.yultimKnown()) {
			targetX = state.yultimX();
			targetZ = state.yultimZ();
			targetName = "Yultim Volcano";
		}
		if (selected.equals("forest") && state.forestKnown()) {
			targetX = state.forestX();
			targetZ = state.forestZ();
			targetName = "Witches' Forest";
		}
		if (discoveries != null) for (CloverExploration.Marker marker : discoveries.markers()) if (marker.id().equals(selected) && !marker.removed()) {
			targetX = marker.x();
			targetZ = marker.z();
			targetName = marker.name();
			inside = false;
		}
		if (selected.equals("demon_skull") && state.skullKnown()) {
			targetX = state.skullX();
			targetZ = state.skullZ();
			targetName = "Demon Skull";
			// You count as inside the skull only when the payload's region string equals "Demon
			// Skull".
			inside = state.region().equals(targetName);
		}
		// The target outline and the player dot only make sense with overworld coordinates. The
		// player dot is clamped so it stays visible at the map edge.
		if (state.overworld()) {
			int tx = (int) (ox + targetX * scale), tz = (int) (oz + targetZ * scale);
			g.renderOutline(tx - 3, tz - 3, 7, 7, 0xFFFFD45A);
			int mx = Mth.clamp((int) (ox + px * scale), x + 3, x + width - 4);
			int mz = Mth.clamp((int) (oz + pz * scale), mapTop + 3, mapBottom - 4);
			g.fill(mx - 2, mz - 2, mx + 3, mz + 3, 0xFF20190F);
			g.fill(mx - 1, mz - 1, mx + 2, mz + 2, 0xFFFFFFFF);
		}
		g.drawString(font, "White: you  Gold: destination", x, mapBottom + 8, MUTED, false);
		g.drawString(font, "Green: party | Unshaded: neutral", x, mapBottom + 20, MUTED, false);
		// This row uses the extra 10 px reserved when a skull is present: a button once it is
		// known, or plain text if it is present but undiscovered.
		if (state.skullKnown()) button(g, font, x, mapBottom + 33, width, "demon_skull", "Demon Skull", 0xFFA4916A);
		else if (state.skullPresent()) g.drawString(font, "Demon Skull (undiscovered)", x, mapBottom + 36, MUTED, false);

		int rx = center + 18, rw = right - rx - 18, ry = y;
		String location = state.territory();
		// In the overworld the location is recomputed from the live position, with the last
		// containing territory winning; when none contains the player it stays "Neutral
		// Territory". Elsewhere the payload's territory string is shown.
		if (state.overworld()) {
			location = "Neutral Territory";
			for (CloverKingdomData.Territory t : state.territories()) if (t.contains(px, pz)) location = CloverRealms.locationName(t, px, pz);
		}
		ry = text(g, font, "Location: " + location, rx, ry, rw, INK);
		if (!state.region().isEmpty()) ry = text(g, font, state.region(), rx, ry, rw, MUTED);
		ry = text(g, font, "X: " + px + "  Z: " + pz, rx, ry + 3, rw, MUTED) + 8;
		// Each button is 19 px tall plus a 3 px gap, giving a 22 px step.
		for (CloverKingdomData.Territory t : state.territories()) {
			button(g, font, rx, ry, rw, t.id(), t.name(), t.color());
			ry += 22;
		}
		if (state.yultimKnown()) {
			button(g, font, rx, ry, rw, "yultim", "Yultim Volcano", 0xFFB95029);
			ry += 22;
		}
		if (state.forestKnown()) {
			button(g, font, rx, ry, rw, "forest", "Witches' Forest", 0xFF42734B);
			ry += 22;
		}
		button(g, font, rx, ry, rw, "locations", "Visited locations / filters", 0xFF6450AE);
		ry += 27;
		// The realm legend and the capital coordinates appear only while the clover territory is
		// selected.
		if (selected.equals("clover")) {
			for (CloverRealms.Realm realm : CloverRealms.Realm.values()) {
				g.fill(rx, ry + 2, rx + 7, ry + 9, realm.color);
				g.renderOutline(rx, ry + 2, 7, 7, MUTED);
				ry = text(g, font, realm.label, rx + 12, ry, rw - 12, INK);
			}
			ry = text(g, font, "Royal Capital: X: 0  Z: 1500", rx, ry + 3, rw, MUTED) + 5;
		}
		if (selected.startsWith("gravito_rock:")) {
			int wait = state.gravitoWaitSeconds();
			// The wait is formatted as m:ss, so 125 seconds reads "2:05", and 0 means the raid is
			// open.
			ry = text(g, font, wait == 0 ? "Gravito raid open" : String.format(Locale.ROOT, "Gate reopens in %d:%02d", wait / 60, wait % 60), rx, ry, rw, INK) + 4;
		}
		if (!state.overworld()) text(g, font, "Return to the Overworld to navigate kingdom territory.", rx, ry, rw, INK);
		else if (!targetName.isEmpty()) {
			ry = text(g, font, inside ? "You are inside " + targetName + "." : "Destination: " + targetName, rx, ry, rw, INK);
			if (!inside) {
				ry = text(g, font, "X: " + targetX + "  Z: " + targetZ, rx, ry + 3, rw, MUTED);
				// The cast to double comes before the subtraction, so large coordinates cannot
				// overflow int; e.g. from (0, 0) to (300, 400) the result is 500, rounded up with
				// ceil.
				text(g, font, (long) Math.ceil(Math.hypot((double) targetX - px, (double) targetZ - pz)) + " blocks in a straight line", rx, ry + 3, rw, MUTED);
			}
		}
	}

	/**
	 * Draws a 19 px row that is darker when selected, with a 3 px colour stripe, and appends its
	 * hit area after the map's.
	 */
	private void button(GuiGraphics g, Font f, int x, int y, int width, String id, String label, int color) {
		g.fill(x, y, x + width, y + 19, id.equals(selected) ? 0x445B4325 : 0x185B4325);
		g.fill(x, y, x + 3, y + 19, color);
		g.drawString(f, f.plainSubstrByWidth(label, width - 12), x + 7, y + 5, INK, false);
		hits.add(new Hit(x, y, x + width, y + 19, id));
	}

	/**
	 * Wraps the text to the width, with each line advancing lineHeight + 3, and returns the y just
	 * below the last line so calls can be chained.
	 */
	private int text(GuiGraphics g, Font f, String text, int x, int y, int width, int color) {
		for (FormattedCharSequence line : f.split(Component.literal(text), Math.max(1, width))) {
			g.drawString(f, line, x, y, color, false);
			y += f.lineHeight + 3;
		}
		return y;
	}
}
