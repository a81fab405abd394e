/*
 * Shows Liebe's bond screen, built from the client's cached bond entry named Liebe: a panel with a
 * bond percentage bar, a model portrait, status text and stage-specific buttons. Buttons send
 * CloverLiebeBondAction codes to the server: 0 or 1 through a confirmation dialog, 2/3 for
 * visibility, 5/6 for form. The screen rebuilds its widgets when the entry's stage, power status
 * or bargain flag changes, and shows nothing while no entry exists.
 */
package net.ixnetix.client;

import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverLiebeBondAction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverLiebeBondScreen extends Screen {
	private final Screen parent;
	/**
	 * Stage, power status and bargain flag concatenated at init; tick compares against it to
	 * detect a change.
	 */
	private String last = "";
	/**
	 * Cached across screens and recreated only when the client level changes, so the portrait
	 * entity is not rebuilt every frame.
	 */
	private static LiebeEntity portrait;

	public CloverLiebeBondScreen(final Screen parent) {
		super(Component.literal("Liebe | Devil Contract"));
		this.parent = parent;
	}

	private static CloverBondStatusPayload.Entry entry() {
		// Returns null when no entry is named Liebe, which init and render treat as nothing to
		// show.
		return CloverBondClientState.entries().stream().filter(e -> e.name().equals("Liebe")).findFirst().orElse(null);
	}

	public static void portrait(final GuiGraphics g, final int x1, final int y1, final int x2, final int y2,
			final boolean familiar) {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		if (portrait == null || portrait.level() != mc.level) {
			portrait = IxnetixModEntities.LIEBE.get().create(mc.level);
		}
		if (portrait == null) {
			return;
		}
		portrait.setBondMode(familiar ? 2 : 0);
		// Borrowing the player's tick count gives the portrait an advancing age for its
		// animations.
		portrait.tickCount = mc.player == null ? 0 : mc.player.tickCount;
		// For the 157-pixel-tall box used in render, the familiar form gets min(85, 149) = 85 and
		// the base form min(28, 78) = 28.
		final int scale = familiar ? Math.min(85, y2 - y1 - 8) : Math.min(28, (y2 - y1) / 2);
		// A fixed point 18 pixels left of centre is passed as the mouse position, so the model
		// faces that point instead of tracking the cursor.
		InventoryScreen.renderEntityInInventoryFollowsMouse(g, x1, y1, x2, y2, scale, 0.0625F, (x1 + x2) / 2.0F - 18,
				(y1 + y2) / 2.0F, portrait);
	}

	@Override
	protected void init() {
		final CloverBondStatusPayload.Entry e = entry();
		if (e == null) {
			return;
		}
		last = e.stage() + e.powerStatus() + e.devilArmBargain();
		final int cx = this.width / 2;
		// Centres a 260-pixel-tall panel but keeps at least 12 pixels above it; a 300-pixel screen
		// gives y = 20.
		final int y = Math.max(12, (this.height - 260) / 2);
		if (e.stage().equals("victorious")) {
			addRenderableWidget(Button.builder(Component.literal("Equal contract"), b -> confirm(0))
					.bounds(cx + 8, y + 94, 172, 20).build());
			addRenderableWidget(Button.builder(Component.literal("Master-servant contract"), b -> confirm(1))
					.bounds(cx + 8, y + 120, 172, 20).build());
		} else if (e.stage().equals("equal") || e.stage().equals("master")) {
			// Action 3 is sent while the power status starts with visible and 2 otherwise, so the
			// button flips the current state.
			final boolean visible = e.powerStatus().startsWith("visible");
			addRenderableWidget(
					Button.builder(Component.literal(visible ? "Visibility: On" : "Visibility: Off"), b -> PacketDistributor
							.sendToServer(new CloverLiebeBondAction(visible ? 3 : 2)))
							.bounds(cx + 8, y + 94, 172, 20).build());
			// A status ending in _real means base form; only the button for the other form is
			// enabled.
			final boolean battle = e.powerStatus().endsWith("_real");
			final Button familiar = addRenderableWidget(Button
					.builder(Component.literal("Familiar"),
							b -> PacketDistributor
									.sendToServer(new CloverLiebeBondAction(5)))
					.bounds(cx + 8, y + 132, 84, 20).build());
			familiar.active = battle;
			final Button real = addRenderableWidget(Button
					.builder(Component.literal("Base form"),
							b -> PacketDistributor
									.sendToServer(new CloverLiebeBondAction(6)))
					.bounds(cx + 96, y + 132, 84, 20).build());
			real.active = !battle;
		}
		addRenderableWidget(Button.builder(Component.literal("Bond & Union progression"),
				b -> minecraft.setScreen(new CloverBondPowerScreen(this, "Liebe"))).bounds(cx - 180, y + 222, 174, 20)
				.build());
		addRenderableWidget(
				Button.builder(Component.literal("Back"), b -> onClose()).bounds(cx + 6, y + 222, 174, 20).build());
	}

	private void confirm(final int action) {
		minecraft.setScreen(new ConfirmScreen(yes -> {
			// This screen is reopened before sending, so a No answer simply returns here.
			minecraft.setScreen(this);
			if (yes) {
				PacketDistributor.sendToServer(new CloverLiebeBondAction(action));
			}
		}, Component
				.literal(action == 0 ? "Form an equal contract?" : "Form a master-servant contract?"),
				Component.literal(
						"Permanent choice. DU also needs 25% bond; TDU needs 50%. Master DU: 5 victories + 1,000 Anti-Magic spent. Equal: 50 + 10,000, level 25, Black Form. True DU, level 35: Equal 100 victories / 5 combat minutes / 25,000 spent in DU; Master 200 / 10 / 50,000. Unlock nodes with skill points.")));
	}

	@Override
	public void tick() {
		final CloverBondStatusPayload.Entry e = entry();
		// A changed key rebuilds the widgets so button labels and enabled states follow the latest
		// entry.
		if (e != null && !last.equals(e.stage() + e.powerStatus() + e.devilArmBargain())) {
			rebuildWidgets();
		}
	}

	@Override
	public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
		final CloverBondStatusPayload.Entry e = entry();
		if (e == null) {
			return;
		}
		final int cx = this.width / 2;
		final int y = Math.max(12, (this.height - 260) / 2);
		// The backdrop and panel are drawn before super.render so widgets sit on top; the accent
		// stripe and text are drawn after.
		g.fill(0, 0, this.width, this.height, 0xd009070d);
		g.fill(cx - 192, y - 5, cx + 192, y + 212, 0xff17131c);
		super.render(g, mouseX, mouseY, partialTick);
		g.fill(cx - 192, y - 5, cx - 189, y + 212, 0xffbb394b);
		g.drawCenteredString(this.font, Component.literal("Liebe | Bond: " + e.selectedPower() + "%"), cx, y + 8,
				0xfff1e6e8);
		CloverResourceBarRenderer.drawHorizontal(g, cx - 177, y + 24, 354, 6, e.selectedPower() / 100.0F);
		g.fill(cx - 177, y + 35, cx - 12, y + 192, 0xff453c4d);
		g.renderOutline(cx - 177, y + 35, 165, 157, 0xff6d556e);
		// The portrait shows the familiar form unless the power status ends with _real, matching
		// the form buttons.
		portrait(g, cx - 177, y + 35, cx - 12, y + 192, !e.powerStatus().endsWith("_real"));
		int ty = y + 38;
		for (final FormattedCharSequence part : this.font.split(Component.literal(e.status()), 170)) {
			g.drawString(this.font, part, cx + 8, ty, 0xfff1c4cb);
			ty += 12;
		}
		// Any stage other than unbound, victorious or equal falls through to the master-servant
		// line.
		final String progress = e.stage().equals("unbound")
				? e.devilArmBargain()
						? "Your arm bargain is sealed. Face Liebe at Faust House to earn a binding contract."
						: "Liebe may offer an arm bargain when an enemy leaves you near death, before the binding ritual."
				: e.stage().equals("victorious") ? "Your victory is saved. Choose how you will share his power."
						: e.stage().equals("equal") ? "Partners, fighting side by side."
								: "Bound by a master-servant pact.";
		for (final FormattedCharSequence part : this.font.split(Component.literal(progress), 170)) {
			g.drawString(this.font, part, cx + 8, ty + 7, 0xffc6bcc9);
			ty += 12;
		}
		if (e.stage().equals("equal") || e.stage().equals("master")) {
			g.drawString(this.font, "Appearance", cx + 8, y + 119, 0xffc6bcc9);
		}
		final String text = e.stage().equals("unbound")
				? "The arm appearance persists with Anti-Magic; its pre-binding power boost is one-use."
				: e.stage().equals("victorious") ? "The choice is permanent. Both paths allow Devil Union training."
						: "Show or hide Liebe following you. Choose his small familiar or full-size base form.";
		ty = y + 165;
		for (final FormattedCharSequence part : this.font.split(Component.literal(text), 172)) {
			g.drawString(this.font, part, cx + 8, ty, 0xffa99dae);
			ty += 12;
		}
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running while the screen is open.
		return false;
	}
}
