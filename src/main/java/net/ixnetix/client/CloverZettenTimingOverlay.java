/*
 * Shows a timing bar for a two-press skill. update sets the state and restarts a one-second clock;
 * submit freezes the marker at the moment of the second press; pending reports whether that press
 * is still awaited. render draws the bar each GUI frame, hiding result states after 0.7 seconds
 * and everything once there is no player.
 */
package net.ixnetix.client;

import net.ixnetix.init.IxnetixModKeyMappings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverZettenTimingOverlay {
	// 0 = hidden, 1 = waiting for the second press, 2 = perfect, 3 = imperfect, anything else = missed
	private static int state;
	private static long started;
	private static double stoppedAt;
	private static boolean submitted;

	/**
	 * Moving to a result without an earlier submit freezes the marker where the bar currently is.
	 * The clock restarts on every call, which also times how long a result stays shown.
	 */
	public static void update(int value) {
		if (value != 1 && !submitted) {
			stoppedAt = progress();
		}
		state = value;
		submitted = false;
		started = System.nanoTime();
	}

	public static double progress() {
		// Nanoseconds become seconds, clamped to 0–1, so the bar fills over exactly one second.
		return Math.clamp((System.nanoTime() - started) / 1_000_000D / 1000D, 0D, 1D);
	}

	public static boolean pending() {
		return state == 1 && !submitted && progress() < 1D;
	}

	public static void submit() {
		stoppedAt = progress();
		submitted = true;
	}

	public static void clear() {
		state = 0;
		submitted = false;
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			clear();
			return;
		}
		if (state == 0 || mc.options.hideGui) {
			return;
		}
		// Only result states expire here; the waiting state stays until update or clear.
		if (state != 1 && System.nanoTime() - started > 700_000_000L) {
			clear();
			return;
		}

		GuiGraphics g = event.getGuiGraphics();
		int w = Math.min(240, mc.getWindow().getGuiScaledWidth() - 32), x = (mc.getWindow().getGuiScaledWidth() - w) / 2, y = mc.getWindow().getGuiScaledHeight() / 2 + 38;
		g.fill(x - 8, y - 22, x + w + 8, y + 38, 0xDD080B12);
		String key = IxnetixModKeyMappings.USE_SKILL.getTranslatedKeyMessage().getString();
		String text = state == 1 ? "ZETTEN - press " + key + " again" : state == 2 ? "PERFECT ZETTEN" : state == 3 ? "IMPERFECT ZETTEN" : "MISSED";
		g.drawCenteredString(mc.font, text, x + w / 2, y - 16, state == 2 ? 0x67F795 : state == 3 ? 0xFFA84E : 0xFFFFFF);

		g.fill(x - 1, y - 1, x + w + 1, y + 13, 0xFF82899B);
		g.fill(x, y, x + w, y + 12, 0xFF592731);
		// The orange band covers 36–64% and the green band 46–54%; at w 240 they span x+86 to
		// x+153 and x+110 to x+129.
		g.fill(x + (int) (w * .36), y, x + (int) (w * .64), y + 12, 0xFFF49A35);
		g.fill(x + (int) (w * .46), y, x + (int) (w * .54), y + 12, 0xFF36D77A);
		// The marker follows live progress while the press is awaited, otherwise it stays at
		// stoppedAt.
		int marker = x + (int) (w * (state == 1 && !submitted ? progress() : stoppedAt));
		g.fill(marker - 1, y - 4, marker + 2, y + 16, -1);
		g.drawCenteredString(mc.font, state == 1 ? "Orange: weak   |   Green: perfect" : "", x + w / 2, y + 23, 0xC3C8D5);
	}
}
