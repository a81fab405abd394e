package net.ixnetix.client;

import java.util.Locale;

import net.ixnetix.network.CloverSpellCastSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The local player's spell cast as the server reports it. A cast stays active until the server
 * ends it; between syncs the remaining ticks count down once per client tick.
 */
public final class CloverSpellCastClientState {
	private static boolean active;
	private static int remainingTicks;
	private static int totalTicks;

	private CloverSpellCastClientState() {}

	public static void update(CloverSpellCastSyncPayload payload) {
		active = payload.active();
		remainingTicks = Math.max(0, payload.remainingTicks());
		totalTicks = Math.max(0, payload.totalTicks());
	}

	public static boolean active() {
		return active;
	}

	public static void tick() {
		if (active && remainingTicks > 0)
			remainingTicks--;
	}

	public static void clear() {
		active = false;
		remainingTicks = 0;
		totalTicks = 0;
	}

	public static void render(GuiGraphics graphics, Minecraft minecraft) {
		if (!active || minecraft.player == null)
			return;
		renderCharge(graphics, minecraft, totalTicks - remainingTicks, totalTicks);
	}

	/**
	 * Draws the cast bar below the crosshair, filled by elapsed / total, with the seconds left
	 * under it. A total of 0 or less draws nothing.
	 */
	public static void renderCharge(GuiGraphics graphics, Minecraft minecraft, int elapsed, int total) {
		if (total <= 0)
			return;
		int width = 80;
		int height = 5;
		int x = graphics.guiWidth() / 2 - width / 2;
		int y = graphics.guiHeight() / 2 + 18;
		CloverResourceBarRenderer.drawHorizontal(graphics, x, y, width, height, Mth.clamp(elapsed / (float) total, 0.0F, 1.0F));
		// 20 ticks make one second, so 30 ticks left read as 1.5s.
		int left = Math.max(0, total - elapsed);
		graphics.drawCenteredString(minecraft.font, String.format(Locale.ROOT, "Casting %.1fs", left / 20.0F),
				graphics.guiWidth() / 2, y + height + 4, 0xFFE8FBFF);
	}
}
