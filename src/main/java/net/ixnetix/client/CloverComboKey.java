/*
 * Adds a rebindable key, Y by default, and sends a combo press to the server each time it is
 * pressed in game. The outer class registers the key mapping on the mod bus, while the nested
 * Input class listens on the game bus and checks the key after every client tick.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverComboSpells;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverComboKey {

	public static final KeyMapping COMBO = new KeyMapping("key.ixnetix.combo", GLFW.GLFW_KEY_Y, "key.categories.ixnetix");

	@SubscribeEvent
	public static void register(RegisterKeyMappingsEvent event) {
		event.register(COMBO);
	}

	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
	public static final class Input {

		@SubscribeEvent
		public static void tick(ClientTickEvent.Post event) {
			Minecraft minecraft = Minecraft.getInstance();
			// Every queued click is drained even when no packet goes out, so presses made in a
			// menu do not fire later once it closes.
			while (COMBO.consumeClick()) {
				if (minecraft.player != null && minecraft.screen == null) {
					PacketDistributor.sendToServer(new CloverComboSpells.Press());
				}
			}
		}
	}
}
