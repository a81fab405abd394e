/*
 * Defines a beneficial mob effect with a fixed colour and no behaviour of its own.
 */
package net.ixnetix.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class AntiMagicMobEffect extends MobEffect {
	public AntiMagicMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -16777216);
	}
}
