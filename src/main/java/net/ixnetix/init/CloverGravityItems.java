/*
 * Collects five single-entry item registrations in one deferred item register: a plain bone guard
 * and four swords that use their own item classes. Nothing here attaches REGISTRY to an event bus
 * or places these items in a creative tab.
 */
package net.ixnetix.init;

import net.ixnetix.item.BoneSwordItem;
import net.ixnetix.item.GladiatorSwordItem;
import net.ixnetix.item.LemielLightSwordItem;
import net.ixnetix.item.RegaliaSwordItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CloverGravityItems {
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");
	/**
	 * The bone guard has no class of its own. It is a plain item limited to a stack of 1.
	 */
	public static final DeferredItem<Item> BONE_GUARD =
			REGISTRY.register("bone_guard", () -> new Item(new Item.Properties().stacksTo(1)));
	public static final DeferredItem<Item> BONE_SWORD =
			REGISTRY.register("bone_sword", BoneSwordItem::new);
	public static final DeferredItem<Item> REGALIA_SWORD =
			REGISTRY.register("regalia_sword", RegaliaSwordItem::new);
	public static final DeferredItem<Item> LEMIEL_LIGHT_SWORD =
			REGISTRY.register("lemiel_light_sword", LemielLightSwordItem::new);
	/**
	 * The field is named GLADIATOR, but the item is registered under the id gladiator_sword.
	 */
	public static final DeferredItem<Item> GLADIATOR =
			REGISTRY.register("gladiator_sword", GladiatorSwordItem::new);
}
