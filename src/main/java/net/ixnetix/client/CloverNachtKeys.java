/*
 * Registers two Gallus key bindings and, each client tick, turns their presses into form payloads
 * for the server. CROW defaults to J and FLIGHT starts unbound; register runs on the mod bus while
 * the nested Input listens on the game bus.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverNachtFormPayload;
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
public final class CloverNachtKeys {
	public static final KeyMapping CROW = new KeyMapping("key.ixnetix.gallus_crow", GLFW.GLFW_KEY_J, "key.categories.ixnetix");
	public static final KeyMapping FLIGHT = new KeyMapping("key.ixnetix.gallus_flight", -1, "key.categories.ixnetix");

	@SubscribeEvent public static void register(RegisterKeyMappingsEvent e) { e.register(CROW); e.register(FLIGHT); }

	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
	public static final class Input {
		@SubscribeEvent public static void tick(ClientTickEvent.Post e) {
			// Every queued click is consumed even when nothing is sent, so presses made with a
			// screen open or without form bit 8 (the fourth form, GALLUS) are dropped and never
			// fire later; CROW sends 5 and FLIGHT sends 4.
			Minecraft mc = Minecraft.getInstance();
			while (CROW.consumeClick()) if (mc.player != null && mc.screen == null && (CloverNachtDevilClient.localMask() & 8) != 0) PacketDistributor.sendToServer(new CloverNachtFormPayload(5));
			while (FLIGHT.consumeClick()) if (mc.player != null && mc.screen == null && (CloverNachtDevilClient.localMask() & 8) != 0) PacketDistributor.sendToServer(new CloverNachtFormPayload(4));
		}
	}
}
