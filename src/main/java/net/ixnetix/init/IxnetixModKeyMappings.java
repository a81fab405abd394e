/*
 * Declares the mod's client key bindings and hands them to the game when it fires
 * RegisterKeyMappingsEvent on the mod bus, so they show up in the controls screen and can be
 * rebound. Each mapping pairs a translation key with a default key code and the shared
 * "key.categories.ixnetix" category. Because the mappings are public static finals, other client
 * code can poll the same instances the game updates.
 */
package net.ixnetix.init;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModKeyMappings {
	/**
	 * The first argument is the translation key for the label, the second the default key code
	 * that players may rebind.
	 */
	public static final KeyMapping USE_SPELL = new KeyMapping("key.ixnetix.use_spell", 90,
			"key.categories.ixnetix");
	public static final KeyMapping SWITCH_SPELL = new KeyMapping("key.ixnetix.switch_spell", 82,
			"key.categories.ixnetix");
	public static final KeyMapping SWITCH_SKILL = new KeyMapping("key.ixnetix.switch_skill", 67,
			"key.categories.ixnetix");
	public static final KeyMapping USE_SKILL = new KeyMapping("key.ixnetix.use_skill", 86,
			"key.categories.ixnetix");
	public static final KeyMapping GRIMOIRE_MENU = new KeyMapping("key.ixnetix.grimoire_menu", 71,
			"key.categories.ixnetix");
	public static final KeyMapping SWITCH_MODE = new KeyMapping("key.ixnetix.switch_mode", 88,
			"key.categories.ixnetix");
	public static final KeyMapping DASH = new KeyMapping("key.ixnetix.dash", 66, "key.categories.ixnetix");
	public static final KeyMapping TRANSFORMATIONS = new KeyMapping("key.ixnetix.transformations", 72,
			"key.categories.ixnetix");

	/**
	 * Each of the eight fields above is registered exactly once; a mapping declared but left out
	 * here would never be known to the game's options.
	 */
	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(USE_SPELL);
		event.register(SWITCH_SPELL);
		event.register(SWITCH_SKILL);
		event.register(USE_SKILL);
		event.register(GRIMOIRE_MENU);
		event.register(SWITCH_MODE);
		event.register(DASH);
		event.register(TRANSFORMATIONS);
	}

	@EventBusSubscriber(Dist.CLIENT)
	public static class KeyEventListener {
		@SubscribeEvent
		public static void onClientTick(ClientTickEvent.Post event) {
			if (Minecraft.getInstance().screen == null) {
			}
		}
	}
}
