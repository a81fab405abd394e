/*
 * Sorts an incoming shot into light, medium or overwhelming from its type and its damage or size
 * values; in this document, the Asta mobility code dodges only overwhelming shots. Anything that
 * is not a recognised projectile, and any unlisted projectile type, counts as overwhelming.
 */
package net.ixnetix.entity;

import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;

public final class AstaProjectileDefense {
	public enum Strength { LIGHT, MEDIUM, OVERWHELMING }

	private AstaProjectileDefense() {}

	public static Strength strength(Entity shot) {
		if (!CloverProjectileInteractions.projectile(shot) || shot instanceof DeathThrustEntity
				|| shot instanceof LargeFireball || shot instanceof WitherSkull) {
			return Strength.OVERWHELMING;
		}
		if (shot instanceof AbstractArrow arrow) {
			// Arrow damage is base damage times speed, with speed treated as at least 1; for
			// example a base of 2 at speed 3 gives 6, which is light, and at speed 5 gives 10,
			// which is medium.
			double damage = arrow.getBaseDamage() * Math.max(1, arrow.getDeltaMovement().length());
			if (damage > 16) {
				return Strength.OVERWHELMING;
			}
			// Tridents are at least medium even when their damage is 8 or less.
			return !(shot instanceof ThrownTrident) && damage <= 8 ? Strength.LIGHT : Strength.MEDIUM;
		}
		if (shot instanceof Snowball || shot instanceof ThrownEgg || shot instanceof SmallFireball) {
			return Strength.LIGHT;
		}
		if (shot instanceof BlackBladeEntity blade) {
			return blade.baseDamage() * blade.damageMultiplier() <= 35 && blade.visualScale() <= 1.75
					? Strength.MEDIUM : Strength.OVERWHELMING;
		}
		if (shot instanceof LightlessSlashEntity slash) {
			return slash.damageMultiplier() <= 2 && slash.visualScale() <= 1.75
					? Strength.MEDIUM : Strength.OVERWHELMING;
		}
		// These spells store scaling values in persistent data; any key with one of these suffixes
		// whose value is above 2 makes the shot overwhelming.
		if (shot instanceof LightSwordOfJudgementEntity || shot instanceof WindBladesShowerEntity
				|| shot instanceof SwiftWhiteHawkEntity || shot instanceof ThunderclapCrumblingOrbEntity) {
			CompoundTag data = shot.getPersistentData();
			for (String key : data.getAllKeys()) {
				if ((key.endsWith("_damage_multiplier") || key.endsWith("_visual_scale") || key.endsWith("_scale"))
						&& data.getDouble(key) > 2) {
					return Strength.OVERWHELMING;
				}
			}
			return Strength.MEDIUM;
		}
		return Strength.OVERWHELMING;
	}
}
