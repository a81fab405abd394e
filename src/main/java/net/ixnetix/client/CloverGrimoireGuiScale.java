/*
 * Decides which screens take the Grimoire scale and computes that scale. The window is fitted
 * against a 640-wide layout and a minimum height of 420 for the skill-tree screens or 360 for the
 * rest. The result is capped by the client percentage setting and floored at 0.25.
 */
package net.ixnetix.client;

import net.minecraft.client.gui.screens.Screen;

/** Computes the scale of the Grimoire screens from the window size and the client setting. */
public final class CloverGrimoireGuiScale {
	private CloverGrimoireGuiScale() {
	}

	public static boolean applies(Screen screen) {
		return screen instanceof CloverGrimoireScreen
				|| screen instanceof CloverOriginRollScreen
				|| screen instanceof CloverGrimoireMagicChoiceScreen
				|| screen instanceof CloverSkillTreeScreen
				|| screen instanceof CloverSkillTreeHubScreen
				|| screen instanceof CloverSkillBranchesScreen;
	}

	public static double scale(int width, int height) {
		return scale(width, height, 360);
	}

	public static double scale(Screen screen, int width, int height) {
		// The three skill-tree screens need more vertical room, so they fit against 420 rather
		// than 360.
		return scale(width, height, screen instanceof CloverSkillTreeScreen || screen instanceof CloverSkillBranchesScreen || screen instanceof CloverSkillTreeHubScreen ? 420 : 360);
	}

	private static double scale(int width, int height, int minimumHeight) {
		// For a 1280x720 window at minimum height 360, fit is min(2.0, 2.0) = 2.0; at 420 it is
		// about 1.71.
		double fit = Math.min(width / 640.0D, height / (double) minimumHeight);
		// A setting of 100 gives a cap of 2.0 and a setting of 50 gives 1.0. Tiny windows never
		// drop below 0.25.
		return Math.max(0.25D, Math.min(net.ixnetix.client.CloverClientSettings.grimoireGuiScalePercent() / 50.0D, fit));
	}
}
