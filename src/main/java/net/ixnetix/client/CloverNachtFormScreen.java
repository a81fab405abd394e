/*
 * Radial screen for switching four Nacht devil forms, whose on/off state is a four-bit mask sent
 * by the server. Opening sends a -1 request and shows "Loading..." until receive supplies the
 * mask, and each toggle sends its index and blocks further toggles until the next receive. Ring
 * clicks or keys 1-4 pick a form, Tab switches to the transformation wheel, and the screen closes
 * itself once shadow magic is no longer unlocked.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverNachtFormPayload;
import net.ixnetix.transformation.CloverNachtFormData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverNachtFormScreen extends CloverWheelScreen {
	/**
	 * Bit i set means form i is active; it is written only by receive, after sanitize.
	 */
	private int mask;
	private int hovered = -1;
	/**
	 * False between sending a request and getting its reply, so no toggle is sent while one is
	 * pending.
	 */
	private boolean ready;

	public CloverNachtFormScreen() { super(Component.literal("Nacht Devil Forms"), 72); }
	@Override protected void init() { super.init(); ready = false; PacketDistributor.sendToServer(new CloverNachtFormPayload(-1)); }
	@Override protected boolean continuousRing() { return true; }
	@Override protected int optionCount() { return 4; }
	/**
	 * Returns 0 when nothing is hovered, so callers asking for the selection get the first form.
	 */
	@Override protected int selectedIndex() { return Math.max(0, hovered); }
	@Override protected void setSelectedIndex(int index) { hovered = index; }
	@Override protected void clearHoveredSelection() { hovered = -1; }
	@Override protected boolean hasSelectedIndex() { return hovered >= 0; }
	@Override protected String optionName(int index) { return CloverNachtFormData.NAMES[index]; }
	@Override protected String optionShortName(int index) { return new String[]{"CANIS", "EQUUS", "FELIS", "GALLUS"}[index]; }
	@Override protected boolean isActive(int index) { return (mask & (1 << index)) != 0; }
	@Override protected String iconStatusText(int index) { return isActive(index) ? "ON" : ""; }
	@Override protected String centerName() { return !ready ? "Loading..." : hovered < 0 ? "Nacht Devil Forms" : optionName(hovered); }
	@Override protected String centerSubtitle() {
		// With nothing hovered it counts set bits; mask 0b0101 shows "2 active".
		return hovered < 0 ? Integer.bitCount(mask) + " active" : CloverNachtFormData.ABILITIES[hovered] + (isActive(hovered) ? " - Active" : " - Inactive");
	}

	private void toggle(int index) {
		if (!ready || index < 0 || index >= 4) return;
		ready = false;
		PacketDistributor.sendToServer(new CloverNachtFormPayload(index));
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
		double dx = mouseX - width / 2.0, dy = mouseY - height / 2.0, distance = dx * dx + dy * dy;
		// Left-clicks off the ring, closer than 92 or farther than 172, are swallowed without
		// toggling.
		if (distance < 92 * 92 || distance > 172 * 172) return true;
		// Adding pi/2 makes straight up angle 0, so forms run clockwise from the top in 90-degree
		// quadrants; a click right of centre gives 0 + pi/2, index 1. min(3) guards an angle of
		// exactly 2 pi.
		double angle = Math.atan2(dy, dx) + Math.PI / 2.0; if (angle < 0) angle += Math.PI * 2.0;
		hovered = Math.min(3, (int)(angle / (Math.PI / 2.0))); toggle(hovered); return true;
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// In GLFW, key 258 is Tab and keys 49 to 52 are the digits 1 to 4.
		if (key == 258) { minecraft.setScreen(new CloverTransformationWheelScreen()); return true; }
		if (key >= 49 && key <= 52) { hovered = key - 49; toggle(hovered); return true; }
		return super.keyPressed(key, scan, modifiers);
	}

	public static void receive(int mask) {
		if (Minecraft.getInstance().screen instanceof CloverNachtFormScreen screen) {
			screen.mask = CloverNachtFormData.sanitize(mask); screen.ready = true;
		}
	}

	@Override public void render(GuiGraphics g, int x, int y, float partial) {
		super.render(g, x, y, partial);
		g.pose().pushPose(); g.pose().translate(0, 0, 500);
		g.drawCenteredString(font, "Click / 1-4: toggle", width / 2, height / 2 + 32, 0xFF86DFFF);
		g.drawCenteredString(font, CloverNachtKeys.CROW.getTranslatedKeyMessage().getString() + ": Flight in-game | Esc: close", width / 2, height / 2 + 44, 0xFF86DFFF);
		g.drawCenteredString(font, "Tab - Transformations", width / 2, 8, 0xFFB9A3EA);
		CloverTransformationStats.Stats stats = CloverNachtFormData.stats(mask);
		// Multipliers show as percent gains; 1.25 gives "+25%".
		g.drawCenteredString(font, "Magic +" + Math.round((stats.magicDamageMultiplier() - 1) * 100) + "% | Melee +" + Math.round((stats.physicalDamageMultiplier() - 1) * 100) + "%", width / 2, height / 2 + 56, 0xFFB9A3EA);
		g.pose().popPose();
		if (hovered >= 0) g.renderTooltip(font, font.split(Component.literal(CloverNachtFormData.DESCRIPTIONS[hovered] + " Each form costs 100 mana to activate; combined upkeep increases with each devil."), 220), x, y);
	}

	@Override protected void onTickWhileOpen() { if (!CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("shadow"))) onClose(); }
}
