/*
 * Computes the damage that dark-magic projectiles carry and deals it out per target. strength
 * turns caster stats, spell mastery, charge output, transformation state and field effects into
 * one multiplier. useProjectileProcedure multiplies a per-spell base by that multiplier and runs
 * the spawn inside withProjectileDamage. That parks a Pending in a thread-local, so onSpawn can
 * stamp the matching new entity's persistent data with the damage and an optional anti-magic flag.
 * Later hits draw on that stamped budget through hitAmount, with source picking the damage source,
 * and againstPlayer scales raw damage by the target's defenses and health.
 */
package net.ixnetix.network;

import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.procedures.UseSpellProcedureProcedure;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverRingEquipment;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDarkDamage {
	private static final String POWER = "ixnetix_dark_hit_damage";
	private static final String ANTI = "ixnetix_anti_magic_hit";
	private static final String SPENT = "ixnetix_dark_hit_budget";
	private CloverDarkDamage() {
	}
	
	/**
	 * Resolves the magic type named "dark" and delegates, so callers only supply the spell slot.
	 */
	public static float strength(ServerPlayer caster, int slot, double output) {
		return strength(caster, CloverMagicData.findMagicType("dark"), slot, output);
	}

	static float strength(ServerPlayer caster, int magic, int slot, double output) {
		double stat = Math.clamp(CloverProgressionData.statValue(caster, 10) / 100.0, 0,
				1);
		double bonus = Math.clamp((CloverProgressionData.outgoingMagicDamageMultiplier(caster) - 1 - stat) / 0.55,
				0, 1);
		double mastery = (CloverSpellProgressionData.level(caster, magic, slot) - 1) / 9.0;
		// Worked example: statValue 50 gives stat .5; an outgoing multiplier of 1.5 gives bonus
		// (1.5-1-.5)/.55 = 0; spell level 1 gives mastery 0, so offense is 1.3.
		double offense = 1 + .6 * stat + .2 * mastery + .2 * bonus;
		// Output is clamped to .75..5, so charge ranges from .984375 up to 1.25 (output 5 gives
		// 1+4/16).
		double charge = 1 + (Math.clamp(output, .75, 5) - 1) / 16.0;
		double form = CloverTransformationStats.forPlayer(caster).magicDamageMultiplier();
		boolean rage = CloverTransformationStats.activeTransformation(caster) == 5
				&& CloverTransformationStats.kikonganRage(caster) >= 100;
		if (rage) {
			// With transformation 5 and rage at 100 or more, only the form's excess above 1 is
			// shrunk by this factor, and the flat 1.1 rage factor is applied in the return
			// instead.
			form = 1 + (form - 1) * 0.8108108108108107;
		}
		// formBonus reaches its cap of .5 once form is 1.9375 or more.
		double formBonus = .5 * Math.clamp((form - 1) / .9375, 0, 1);
		// An active soul chain replaces both field multipliers with 1.
		double fieldModifier = CloverSoulChainHandler.active(caster) ? 1
				: CloverNeverlandServerHandler.magicMultiplier(caster) * CloverManaPressureServerHandler.outgoingDamageMultiplier(caster);
		return (float) (offense * charge * (1 + formBonus) * (rage ? 1.1 : 1) * fieldModifier);
	}

	/**
	 * Set only while a spawn runnable runs on this thread, so onSpawn can tell which joining
	 * entity belongs to the cast.
	 */
	private static final ThreadLocal<Pending> CAST = new ThreadLocal<>();
	private record Pending(
			EntityType<?> type,
			float damage,
			boolean antiMagic
	) {
	}

	static void useProjectileProcedure(ServerPlayer player, int slot, double output, EntityType<?> type) {
		String name = CloverMagicData.spellName(CloverMagicData.findMagicType("dark"), slot);
		float base = switch (name) {
			case "Dark Cloaked Dimension Slash" -> 22;
			case "Dark Cloaked Dimension Slash: Equinox" -> 36;
			case "Dark Cloaked Lightless Slash" -> 4;
			case "Death Thrust" -> 32;
			case "Dark Cloaked Deep Black Blade" -> 10;
			case "Dark Cloaked Black Blade" -> 7;
			case "Dark Cloaked Lightless Blade Storm" -> 2;
			default -> 0;
		};
		withProjectileDamage(type, base * strength(player, slot, output), false,
				() -> UseSpellProcedureProcedure.execute(player.level(), player.getX(), player.getY(),
						player.getZ(), player));
	}

	static void withProjectileDamage(EntityType<?> type, float damage, boolean antiMagic, Runnable spawn) {
		// The previous value is restored in finally, so nested casts and exceptions thrown by
		// spawn leave the outer pending damage intact.
		Pending previous = CAST.get();
		CAST.set(new Pending(type, damage, antiMagic));
		try {
			spawn.run();
		} finally {
			if (previous == null)
				CAST.remove();
			else
				CAST.set(previous);
		}
	}

	@SubscribeEvent
	public static void onSpawn(EntityJoinLevelEvent event) {
		Pending pending = CAST.get();
		// Any entity of exactly the pending type that joins during the spawn is stamped, not just
		// the first.
		if (pending == null || event.getEntity().getType() != pending.type())
			return;
		event.getEntity().getPersistentData().putFloat(POWER, pending.damage());
		if (pending.antiMagic())
			event.getEntity().getPersistentData().putBoolean(ANTI, true);
	}

	/**
	 * Only hits built by source without the anti-magic path are wrapped in SpellSource, so only
	 * those return true.
	 */
	public static boolean creditsOwnXp(DamageSource source) {
		return source instanceof SpellSource;
	}

	static void markSpell(Entity projectile, float damage) {
		projectile.getPersistentData().putFloat(POWER, damage);
	}

	static void markAntiCut(Entity projectile, float damage) {
		projectile.getPersistentData().putFloat(POWER, damage);
		projectile.getPersistentData().putBoolean(ANTI, true);
	}

	public static boolean marked(Entity projectile) {
		return projectile != null && projectile.getPersistentData().contains(POWER);
	}
	public record ProjectilePower(float damage, boolean antiMagic) {
		public void apply(Entity projectile, float multiplier) {
			projectile.getPersistentData().putFloat(POWER, damage * multiplier);
			if (antiMagic)
				projectile.getPersistentData().putBoolean(ANTI, true);
		}
	}
	public static ProjectilePower remainingPower(Entity projectile) {
		if (!marked(projectile))
			return null;
		return new ProjectilePower(projectilePower(projectile),
				projectile.getPersistentData().getBoolean(ANTI));
	}
	/**
	 * Black-wind slashes scale by capacity: 40 gives half power, and 80 or more gives full power.
	 */
	private static float projectilePower(Entity projectile) {
		float power = projectile.getPersistentData().getFloat(POWER);
		if (projectile instanceof LightlessSlashEntity slash && slash.isBlackWind())
			power *= Math.clamp(slash.blackWindCapacity() / 80.0F, 0.0F, 1.0F);
		return power;
	}

	public static DamageSource source(Entity direct, Entity caster) {
		// The anti-magic path applies only when the caster is a Player; otherwise an anti-magic
		// projectile still deals wrapped indirect magic.
		if (direct.getPersistentData().getBoolean(ANTI) && caster instanceof Player player)
			return CloverAntiMagicDamage.scaled(direct.damageSources().playerAttack(player));
		return new SpellSource(direct.damageSources().indirectMagic(direct, caster));
	}

	static final class SpellSource extends DamageSource {
		SpellSource(DamageSource source) {
			super(source.typeHolder(), source.getDirectEntity(), source.getEntity(),
					source.getSourcePosition());
		}
	}

	/**
	 * Unmarked projectiles keep the caller's legacy damage, while marked ones spend a per-target
	 * budget keyed by target UUID.
	 */
	public static float hitAmount(Entity projectile, Entity target, float legacyDamage,
			boolean splash) {
		if (!marked(projectile))
			return legacyDamage;
		CompoundTag data = projectile.getPersistentData();
		float budget = projectilePower(projectile);
		if (data.getBoolean(ANTI) && projectile instanceof LightlessSlashEntity slash
				&& slash.copiedMagicColor() >= 0)
			budget *= 1.5F;
		CompoundTag spent = data.getCompound(SPENT);
		String key = target.getStringUUID();
		float used = spent.getFloat(key);
		// Example: with budget 20, a direct hit takes 20 and any later hit on the same target
		// takes 0; splash hits of legacy 5 take 5, 5, 5, 5, then 0.
		float amount = Math.min(Math.max(0, budget - used), splash ? legacyDamage : budget);
		spent.putFloat(key, used + amount);
		// Writing the compound back keeps it when it was created fresh for the first hit.
		data.put(SPENT, spent);
		return amount;
	}

	/**
	 * Defense up to .5 counts fully, anything beyond counts at 40%, and the result is capped at
	 * .7. Example: base .3 and total .9 give .3+.4*.6 = .54; with max health 40 and ring health
	 * 20, effective health is 25, so raw 10 becomes 10*.8*.46*40/25 = 5.888.
	 */
	static float againstPlayer(Player target, DamageSource source, float raw, boolean magical) {
		double base = magical ? CloverProgressionData.magicDefenseReduction(target)
				: CloverProgressionData.physicalDefenseReduction(target);
		double ordinary = Math.clamp(base, 0, 0.5);
		CloverTransformationStats.Stats form = CloverTransformationStats
				.forPlayer(target);
		double total = base + (magical ? form.magicDefenseBonus()
				+ CloverSkillCooldownServerHandler.manaSkinMagicDefenseReduction(target)
				: form.physicalDefenseBonus()
				+ CloverSkillCooldownServerHandler.manaSkinPhysicalDefenseReduction(target));
		total = CloverSoulChainStats.value(target, magical ? "magicDefense" : "physicalDefense",
				total);
		double reduction = Math.clamp(Math.min(ordinary, total) + .4 * Math.max(0, total - ordinary), 0, .7);
		reduction = CloverSlashAdaptation.defense(source, target, reduction, magical);
		double hp = target.getMaxHealth();
		// Ring health is clamped so effective health stays positive before the Math.max guard.
		double accessoryHp = Math.clamp(CloverRingEquipment.bonus(target, "health"),
				0.0, Math.max(0.0, hp - 1.0));
		double effectiveHp = hp - .75 * accessoryHp;
		return (float) (raw * .8 * (1 - reduction) * hp / Math.max(1, effectiveHp));
	}
}
