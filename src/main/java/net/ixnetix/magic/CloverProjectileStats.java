package net.ixnetix.magic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CloverProjectileStats {
	private static final TagKey<Item> DARK_WEAPONS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", "weapons"));
	private static final double DARK_WEAPON_BASELINE_ATTACK_SPEED = 2.0D;

	private CloverProjectileStats() {}

	/**
	 * Only dark magic users holding a weapon in the ixnetix:weapons tag get a multiplier:
	 * attack speed over 2.0, clamped to 0.1–3.0. For example, attack speed 1.6 gives 0.8. Everyone
	 * else gets 1.0.
	 */
	public static double darkWeaponSpeedMultiplier(Player player, int magicType) {
		if (player == null || !"dark".equals(CloverMagicData.magicId(magicType))) return 1.0D;
		ItemStack weapon = player.getMainHandItem();
		if (weapon.isEmpty() || !weapon.is(DARK_WEAPONS)) return 1.0D;
		double attackSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);
		return Math.max(0.1D, Math.min(3.0D, attackSpeed / DARK_WEAPON_BASELINE_ATTACK_SPEED));
	}
}
