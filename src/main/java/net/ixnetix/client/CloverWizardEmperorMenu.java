/*
 * Provides a key, O by default, that opens a small screen for switching Wizard Emperor on or off.
 * The key is registered only if menuAvailable accepts the session user's name. Each client tick
 * drains the key's clicks and opens the screen only when no screen is open, a player exists and
 * menuAvailable accepts the profile name. Both toggle buttons send a CloverWizardEmperorAction and
 * close the screen.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverWizardEmperorAction;
import net.ixnetix.network.CloverWizardEmperorServerHandler;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverWizardEmperorMenu extends Screen {
	private static final KeyMapping OPEN_MENU = new KeyMapping("key.ixnetix.wizard_emperor", GLFW.GLFW_KEY_O, "key.categories.ixnetix");

	private CloverWizardEmperorMenu() {
		super(Component.literal("Wizard Emperor"));
	}

	/**
	 * Key mappings are registered on the mod bus, apart from the game-bus tick handler below.
	 */
	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class KeyRegistration {
		@SubscribeEvent
		public static void register(RegisterKeyMappingsEvent event) {
			if (CloverWizardEmperorServerHandler.menuAvailable(Minecraft.getInstance().getUser().getName()))
				event.register(OPEN_MENU);
		}
	}

	@SubscribeEvent
	public static void key(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Draining every click queued since the last tick keeps extra presses from reopening the
		// screen on later ticks.
		while (OPEN_MENU.consumeClick()) {
			if (mc.screen == null && mc.player != null && CloverWizardEmperorServerHandler.menuAvailable(mc.player.getGameProfile().getName()))
				mc.setScreen(new CloverWizardEmperorMenu());
		}
	}

	@Override
	protected void init() {
		// The toggles are disabled unless the player has permission level 2, which render reports
		// as the operator requirement.
		boolean allowed = minecraft.player != null && minecraft.player.hasPermissions(2);
		// The buttons are 220 wide and centered at width/2 - 110. Activate sits 26 above center,
		// deactivate at center, and Done 40 below.
		Button enable = addRenderableWidget(Button.builder(Component.literal("Activate Wizard Emperor"), b -> send(true)).bounds(width / 2 - 110, height / 2 - 26, 220, 20).build());
		enable.active = allowed;
		Button disable = addRenderableWidget(Button.builder(Component.literal("Deactivate Wizard Emperor"), b -> send(false)).bounds(width / 2 - 110, height / 2, 220, 20).build());
		disable.active = allowed;
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 110, height / 2 + 40, 220, 20).build());
	}

	private void send(boolean enabled) {
		PacketDistributor.sendToServer(new CloverWizardEmperorAction(enabled));
		onClose();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		super.render(g, mouseX, mouseY, partial);
		g.drawCenteredString(font, title, width / 2, height / 2 - 64, 0xF3D776);
		// The notice at 25 below center fits between the deactivate button, which ends at 20, and
		// Done at 40.
		if (minecraft.player != null && !minecraft.player.hasPermissions(2))
			g.drawCenteredString(font, "Requires server operator permission", width / 2, height / 2 + 25, 0xCCCCCC);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
