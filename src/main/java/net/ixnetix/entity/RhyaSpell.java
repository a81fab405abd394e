/*
 * Defines the spells a Rhya caster can choose from, each identified by a spell type, a page and a
 * display name. The name drives all three decisions: canUse gates a spell on caster health, target
 * distance or binding state, defensive marks the self-protecting ones, and action maps the name to
 * a Cast that calls the matching spell handler with fixed power values. The page picks the variant
 * for the replica, mineral and silver spell groups, while the type goes to the mana-cost lookup
 * and to Magic Bullet. A caller is expected to check canUse and cost, then run the Cast returned
 * by action and read its boolean as whether the cast took effect.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverReplicaItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverBearClawSwipe;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverBloodScaffold;
import net.ixnetix.network.CloverCalidusBrachiumServerHandler;
import net.ixnetix.network.CloverChimerasRoar;
import net.ixnetix.network.CloverClosedSorrow;
import net.ixnetix.network.CloverCrystalMarch;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverDemonPorcupinesStingers;
import net.ixnetix.network.CloverEternalPrison;
import net.ixnetix.network.CloverFaintOmen;
import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverGaleWhiteBowServerHandler;
import net.ixnetix.network.CloverKeraunosServerHandler;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLightSpellServerHandler;
import net.ixnetix.network.CloverLightSwordsJudgementServerHandler;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverReflectRefrain;
import net.ixnetix.network.CloverRegalSpear;
import net.ixnetix.network.CloverSalamanderBreath;
import net.ixnetix.network.CloverSalamanderClaw;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverShadowRestraintHandler;
import net.ixnetix.network.CloverSilverRain;
import net.ixnetix.network.CloverSilverShields;
import net.ixnetix.network.CloverSilverStar;
import net.ixnetix.network.CloverSmokeBinding;
import net.ixnetix.network.CloverSmokeGarden;
import net.ixnetix.network.CloverSmokePrison;
import net.ixnetix.network.CloverSmokeVeil;
import net.ixnetix.network.CloverSpatialDefense;
import net.ixnetix.network.CloverSpatialErasure;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.ixnetix.network.CloverSylphBreathServerHandler;
import net.ixnetix.network.CloverThunderArrow;
import net.ixnetix.network.CloverThunderclapCrumblingOrbServerHandler;
import net.ixnetix.network.CloverTornadoFangServerHandler;
import net.ixnetix.network.CloverToweringTornadoServerHandler;
import net.ixnetix.network.CloverWindBladesShowerServerHandler;
import net.ixnetix.network.CloverWindTridentServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.phys.Vec3;

record RhyaSpell(int type, int page, String name) {
	/**
	 * Ten spell names kept as a fixed immutable list; they must match the case labels below
	 * exactly, since every lookup in this record is by exact string.
	 */
	static final List<String> STARTING = List.of(
			"Dark Cloaked Black Blade", "Dark Cloaked Lightless Slash", "Black Hole", "Black Cocoon", "Dark Binding",
			"Light Swords of Judgement", "Healing Ray of Light", "Bright Judgment Whip", "Heaven-Splitting Flash", "Salamander's Breath");

	/**
	 * Decides whether the spell is worth casting now from the caster's health, the distance to the
	 * target and, for Dark Binding, whether the target is already bound; any name not listed is
	 * always allowed.
	 */
	boolean canUse(RhyaEntity caster, LivingEntity target, double dist) {
		return switch (name) {
			// Heals only below 76 percent of max health, so with a max of 20 the threshold is 15.2
			// and a caster at 15 qualifies while one at 16 does not.
			case "Healing Ray of Light" -> caster.getHealth() < caster.getMaxHealth() * 0.76;
			case "Dark Binding" -> dist <= 15 && !CloverDarkBindingServerHandler.isBound(target);
			// Defensive spells fire when the caster was just hit (hurtTime above zero) or the
			// target is within 7 blocks.
			case "Black Cocoon", "Silver Shields", "Automatic Spatial Defense", "Sea Dragon's Nest" -> caster.hurtTime > 0 || dist < 7;
			case "Bear Claw", "Bright Judgment Whip", "Severing Blades", "Spinning Slash", "Point-Blank Sea Dragon's Roar" -> dist < 10;
			// Kept for range: these need at least 6 blocks between caster and target.
			case "Final Slash", "Salamander's Breath" -> dist >= 6;
			case "Calidus Brachium" -> dist < 5;
			default -> true;
		};
	}

	/**
	 * Mana cost depends only on type and page, not on the name, so spells sharing a type and page
	 * cost the same.
	 */
	int cost() {
		return CloverMagicData.baseSpellManaCost(type, page);
	}

	/**
	 * The five names here are the ones canUse gates on recent damage or health rather than on
	 * range alone, apart from Healing Ray, which is gated on health.
	 */
	boolean defensive() {
		return switch (name) {
			case "Healing Ray of Light", "Black Cocoon", "Silver Shields", "Sea Dragon's Nest", "Automatic Spatial Defense" -> true;
			default -> false;
		};
	}

	/**
	 * Builds a Cast for this spell, or returns null for a name with no case, so callers must check
	 * for null before releasing. Most casts report true unconditionally; those returning a
	 * handler's result can report failure.
	 */
	Cast action() {
		return switch (name) {
			case "Dark Cloaked Black Blade" -> (r, t, a) -> {
				CloverYamiServerHandler.spawnBlackBlade((ServerLevel) r.level(), r, t, 1f, false);
				return true;
			};
			case "Dark Cloaked Lightless Slash" -> (r, t, a) -> {
				CloverYamiServerHandler.spawnLightlessSlash((ServerLevel) r.level(), r, t, 1f);
				return true;
			};
			case "Black Hole" -> (r, t, a) -> {
				CloverBlackHoleServerHandler.spawnForMob(r, t.getBoundingBox().getCenter());
				return true;
			};
			case "Black Cocoon" -> (r, t, a) -> {
				CloverBlackCocoonServerHandler.spawnForMob(r);
				return true;
			};
			// Succeeds only when the binding handler returns a positive count.
			case "Dark Binding" -> (r, t, a) -> CloverDarkBindingServerHandler.bind(r, t, 1) > 0;
			case "Light Swords of Judgement" -> (r, t, a) -> {
				CloverLightSwordsJudgementServerHandler.release(r, 1);
				return true;
			};
			case "Bright Judgment Whip" -> (r, t, a) -> {
				CloverLightSpellServerHandler.castNpcWhip(r, t.getBoundingBox().getCenter());
				return true;
			};
			case "Heaven-Splitting Flash" -> (r, t, a) -> {
				CloverLightSpellServerHandler.castNpcFlash(r, t.getBoundingBox().getCenter(), .65f);
				return true;
			};
			case "Healing Ray of Light" -> (r, t, a) -> {
				CloverLightSpellServerHandler.healPatry(r);
				return true;
			};
			case "Salamander's Breath" -> (r, t, a) -> {
				CloverSalamanderBreath.cast(r, 1f, 1f);
				return true;
			};
			case "Salamander's Claw" -> (r, t, a) -> {
				CloverSalamanderClaw.cast(r, 1f, 1f);
				return true;
			};
			// These five hand the cast to the archetype goal, passing an index from 0 to 4 in the
			// order of the cases.
			case "Severing Blades" -> (r, t, a) -> a.imitate(0);
			case "Death Scythe" -> (r, t, a) -> a.imitate(1);
			case "Death Scythe: Lunatic Slash" -> (r, t, a) -> a.imitate(2);
			case "Spinning Slash" -> (r, t, a) -> a.imitate(3);
			case "Severing Rush" -> (r, t, a) -> a.imitate(4);
			case "Final Slash" -> (r, t, a) -> {
				// The spawn context must be prepared before the entity is spawned, and the finally
				// block clears it even if spawning throws, so it cannot carry over to the next
				// spawn.
				DimensionSlashEntity.prepareNpcFinalSlash(r, 1f, 1f);
				try {
					IxnetixModEntities.DIMENSION_SLASH.get().spawn((ServerLevel) r.level(), r.blockPosition(), MobSpawnType.MOB_SUMMONED);
				} finally {
					DimensionSlashEntity.clearSpawnContext();
				}
				return true;
			};
			case "Replica Demon-Slayer", "Replica Demon-Dweller", "Replica Demon-Destroyer", "Replica Demon-Slasher" -> (r, t, a) -> {
				// The replica blade is thrown as a snowball that shows the replica item for this
				// page, fired along the caster's pitch and yaw at speed 1.8 with no inaccuracy;
				// success is whether the level accepted the new entity.
				Snowball sword = new Snowball((ServerLevel) r.level(), r);
				sword.setItem(CloverReplicaItems.stack(page));
				sword.shootFromRotation(r, r.getXRot(), r.getYRot(), 0, 1.8f, 0);
				return ((ServerLevel) r.level()).addFreshEntity(sword);
			};
			case "Exploding Fireball", "Exploding Buckshot", "Grand Slam" -> (r, t, a) -> {
				// The two flags are set from the name, so Exploding Fireball passes both as false.
				CloverBanditServerHandler.launchFireballs((ServerLevel) r.level(), r, t, t.getBoundingBox().getCenter(),
						name.equals("Exploding Buckshot"), name.equals("Grand Slam"), false);
				return true;
			};
			case "Shadow Restraint" -> (r, t, a) -> CloverShadowRestraintHandler.bind(r, t);
			case "Counter Trap", "Full-Body Counter Trap", "Paralysis Trap" -> (r, t, a) -> {
				// Counter and Paralysis map directly, and any other name reaching this case, here
				// Full-Body Counter Trap, gets BODY.
				var trap = name.equals("Counter Trap") ? ZoraIdealeEntity.Trap.COUNTER : name.equals("Paralysis Trap") ? ZoraIdealeEntity.Trap.PARALYSIS : ZoraIdealeEntity.Trap.BODY;
				return ZoraIdealeEntity.placeTrap((ServerLevel) r.level(), r, t, trap, r.getEyePosition());
			};
			case "Fallen Angel Flapping" -> (r, t, a) -> {
				// Horizontal unit vector from caster to target (y is zeroed before normalizing),
				// so the destination lies 5 blocks past the target on the caster's far side; if
				// both stand at the same x and z, normalize yields zero and the destination is the
				// target's own position.
				Vec3 push = t.position().subtract(r.position()).multiply(1, 0, 1).normalize();
				Vec3 to = t.position().add(push.scale(5));
				// Fails before any charging when the destination is outside the world border or
				// the target's box moved there would collide.
				if (!t.level().getWorldBorder().isWithinBounds(BlockPos.containing(to))
						|| !t.level().noCollision(t, t.getBoundingBox().move(to.subtract(t.position()))))
					return false;
				CloverFinralFlappingHandler.charging(r, 20, to);
				return CloverFinralFlappingHandler.release(r, t, to) > 0;
			};
			case "Calidus Brachium" -> (r, t, a) -> {
				Vec3 source = r.getEyePosition();
				Vec3 target = t.getBoundingBox().getCenter();
				// A hit needs the target to be hittable by this caster and the 13 damage to land;
				// only then is it set on fire for 2 seconds, yet the punch visual plays either way
				// and the cast reports true.
				boolean hit = CloverBlackCocoonServerHandler.canSpellHit(t, r.getUUID())
						&& CloverScaledSpellDamage.hurt(t, r.damageSources().indirectMagic(r, r), 13);
				if (hit)
					t.igniteForSeconds(2);
				CloverCalidusBrachiumServerHandler.mobPunchVisual(
						((ServerLevel) r.level()), source, target, target.subtract(source).normalize(), true, false, hit);
				return true;
			};
			case "Magic Bullet" -> (r, t, a) -> {
				CloverMagicBulletHandler.castNpc(r, type, 1f);
				return true;
			};
			case "Swift White Hawk" -> (r, t, a) -> {
				CloverSwiftWhiteHawkServerHandler.cast(r, 1f, false);
				return true;
			};
			case "Towering Tornado" -> (r, t, a) -> {
				CloverToweringTornadoServerHandler.cast(r, 1f);
				return true;
			};
			case "Wind Blades Shower" -> (r, t, a) -> {
				CloverWindBladesShowerServerHandler.cast(r, 1f);
				return true;
			};
			case "Tornado Fang" -> (r, t, a) -> {
				CloverTornadoFangServerHandler.cast(r, 1f);
				return true;
			};
			case "Gale White Bow" -> (r, t, a) -> {
				CloverGaleWhiteBowServerHandler.release(r, 1f);
				return true;
			};
			case "Wind Trident" -> (r, t, a) -> {
				CloverWindTridentServerHandler.cast(r, 1f);
				return true;
			};
			case "Sylph's Breath" -> (r, t, a) -> {
				CloverSylphBreathServerHandler.cast(r, 1f);
				return true;
			};
			case "Thunderclap Crumbling Orb" -> (r, t, a) -> {
				CloverThunderclapCrumblingOrbServerHandler.spawnOrb(r, 1f, false, true);
				return true;
			};
			case "Thunder Arrow" -> (r, t, a) -> {
				CloverThunderArrow.cast(r, 1f, 1f);
				return true;
			};
			case "Keraunos" -> (r, t, a) -> {
				CloverKeraunosServerHandler.release(r, 1f);
				return true;
			};
			case "Sea Dragon's Nest" -> (r, t, a) -> {
				CloverSeaNestHandler.cast(r, 1f, 1f);
				return true;
			};
			case "Sea Dragon's Roar", "Point-Blank Sea Dragon's Roar" -> (r, t, a) -> {
				CloverSeaDragonHandler.cast(r, 1f, 1f, name.startsWith("Point"));
				return true;
			};
			case "Reflect Ray", "Large Reflect Ray" -> (r, t, a) -> {
				CloverReflectRay.cast(r, 1f, 1f, name.startsWith("Large"));
				return true;
			};
			case "Reflect Refrain", "Double Reflect Refrain", "Large Reflect Refrain" -> (r, t, a) -> {
				CloverReflectRefrain.cast(r, 1f, 1f, name.startsWith("Double"), name.startsWith("Large"));
				return true;
			};
			case "Harpe", "Laevateinn", "Talos Puppet", "Talos Puppet Cluster" -> (r, t, a) -> {
				CloverMineralSpells.cast(r, page, 1f, 1f);
				return true;
			};
			case "Crystal March" -> (r, t, a) -> {
				CloverCrystalMarch.cast(r, 1f, 1f);
				return true;
			};
			case "Silver Rain", "Silver Spear", "Silver Bullet", "Silver Blade" -> (r, t, a) -> {
				CloverSilverRain.cast(r, page, 1f, 1f);
				return true;
			};
			case "Silver Shields" -> (r, t, a) -> {
				CloverSilverShields.cast(r, 1f);
				return true;
			};
			case "Silver Shining Regal Spear" -> (r, t, a) -> {
				CloverRegalSpear.cast(r, 1f, 1f);
				return true;
			};
			case "Silver Star of Execution" -> (r, t, a) -> {
				CloverSilverStar.cast(r, 1f, 1f);
				return true;
			};
			case "Chimera's Roar" -> (r, t, a) -> {
				CloverChimerasRoar.cast(r, 1f, 1f);
				return true;
			};
			case "Demon Porcupine's Stingers" -> (r, t, a) -> {
				CloverDemonPorcupinesStingers.release(r, 1f, 1f);
				return true;
			};
			case "Bear Claw" -> (r, t, a) -> {
				CloverBearClawSwipe.launch(r, 1f);
				return true;
			};
			case "Voodoo Kingdom" -> (r, t, a) -> {
				CloverKingdom.cast(r, 1);
				return true;
			};
			case "Spatial Erasure" -> (r, t, a) -> {
				CloverSpatialErasure.cast(r, 1f, 1f, r.getLookAngle());
				return true;
			};
			case "Automatic Spatial Defense" -> (r, t, a) -> {
				CloverSpatialDefense.cast(r, false);
				return true;
			};
			case "Scaffold of Fresh Blood" -> (r, t, a) -> {
				CloverBloodScaffold.cast(r, 1f);
				return true;
			};
			case "Lamp of Avior" -> (r, t, a) -> {
				CloverLampOfAvior.cast(r, 1f, 1);
				return true;
			};
			case "Leo Palma" -> (r, t, a) -> CloverSmokeBinding.cast(r, t, 1, true);
			case "Binding Cross Prison" -> (r, t, a) -> CloverSmokeBinding.cast(r, t, 1);
			case "Hermit's Thick Smoke" -> (r, t, a) -> {
				CloverSmokeVeil.cast(r, 1);
				return true;
			};
			case "Garden of Plundering Smoke" -> (r, t, a) -> {
				CloverSmokeGarden.cast(r, t.getBoundingBox().getCenter(), 1);
				return true;
			};
			case "Prison of the Fallen King" -> (r, t, a) -> {
				CloverSmokePrison.cast(r, t.getBoundingBox().getCenter(), 1, 1);
				return true;
			};
			case "Eternal Prison" -> (r, t, a) -> CloverEternalPrison.castNpc(r, t);
			case "Closed Sorrow" -> (r, t, a) -> CloverClosedSorrow.castNpc(r, t);
			case "Heavenly Prison: Faint Omen" -> (r, t, a) -> CloverFaintOmen.castNpc(r, t);
			default -> null;
		};
	}

	/**
	 * A prepared spell action; the boolean tells the caller whether the cast took effect.
	 */
	interface Cast {
		boolean release(RhyaEntity wearer, LivingEntity target, JackCombatGoal archetype);
	}
}
