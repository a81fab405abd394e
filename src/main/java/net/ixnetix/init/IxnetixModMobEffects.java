/*
 * Registers the mod's mob effects through a DeferredRegister on the vanilla mob effect registry.
 */
package net.ixnetix.init;

import net.ixnetix.potion.AntiMagicMobEffect;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class IxnetixModMobEffects {
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(Registries.MOB_EFFECT,
			"ixnetix");
	/**
	 * The supplier builds the effect once, at registration; other code reaches it through this
	 * holder.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> ANTI_MAGIC = REGISTRY.register("anti_magic",
			() -> new AntiMagicMobEffect());
}
