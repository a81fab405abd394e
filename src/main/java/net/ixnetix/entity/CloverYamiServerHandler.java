/*
 * Runs the server-side combat AI for the three Yami mob types by listening to entity tick,
 * incoming-damage, post-damage and item-use-finish events. All per-mob state is stored as keys in
 * each mob's persistent NBT data, so the handler itself holds no fields and the state is saved
 * with the entity. Each tick walks a priority chain: doppelganger casting, the final arc's
 * Kikongan transformation, mana pressure against a weak player, a pending dimension-slash dash,
 * target selection, broom travel, sword attacks, mid-range kiting, dashes and finally spell
 * choice. The first stage that claims the tick returns, and the later stages do not run. Spells
 * are spawned by preparing a static spawn context on the projectile class, spawning through its
 * registered entity type, and clearing the context in a finally block.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.magic.CloverSpellCastingSlowdown;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverDoppelganger;
import net.ixnetix.network.CloverManaPressureServerHandler;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverYamiServerHandler {
	/**
	 * Game time before which no new spell may start; possessedCooldown and castPossessed read the
	 * same key.
	 */
	private static final String CAST_UNTIL_KEY = "ixnetix_yami_cast_until";
	/**
	 * Game time before which no basic katana cut starts; setCastCooldown pushes it at least 12
	 * ticks past every cast.
	 */
	private static final String NEXT_MELEE_KEY = "ixnetix_yami_next_melee";
	/**
	 * End time of mana pressure; while it lies in the future, the tick stops at tickManaPressure
	 * and onDamageApplied drops targets.
	 */
	private static final String PRESSURE_UNTIL_KEY = "ixnetix_yami_pressure_until";
	/**
	 * Boolean set once by finishKikongan; it raises spell power for the final arc and switches
	 * tickKikongan to upkeep mode.
	 */
	private static final String KIKONGAN_KEY = "ixnetix_yami_kikongan";
	/**
	 * Game time combat began; a value of 0 or no key means no fight is running, which gates the
	 * ultimate warmup and mana-zone placement.
	 */
	private static final String COMBAT_STARTED_KEY = "ixnetix_yami_combat_started";
	/**
	 * Earliest game time for the next dimension-slash dash; it is first set in beginCombat and
	 * reset after each dash.
	 */
	private static final String NEXT_ULTIMATE_KEY = "ixnetix_yami_next_ultimate";
	/**
	 * When this is above 0, a dimension-slash dash is winding up and fires at this game time.
	 */
	private static final String DIMENSION_CAST_AT_KEY = "ixnetix_yami_dimension_cast_at";
	private static final String DIMENSION_TARGET_KEY = "ixnetix_yami_dimension_target";
	private static final String PRESSURE_TARGET_KEY = "ixnetix_yami_pressure_target";
	/**
	 * UUID of the last player who hit Yami; validTargetType accepts a plain player only when it
	 * matches this value.
	 */
	private static final String PLAYER_AGGRO_TARGET_KEY = "ixnetix_yami_player_aggro_target";
	/**
	 * UUID of the last player put under mana pressure; validTargetType rejects that player as an
	 * aggro target while it is stored.
	 */
	private static final String PRESSURE_DISMISSED_TARGET_KEY = "ixnetix_yami_pressure_dismissed_target";
	private static final String NEXT_PRESSURE_PULSE_KEY = "ixnetix_yami_next_pressure_pulse";
	private static final String NEXT_MOBILITY_KEY = "ixnetix_yami_next_mobility";
	/**
	 * Remaining dash bursts, the next burst time, the stored horizontal direction and the
	 * follow-up flag are written together by startDashSequence and removed together by
	 * clearDashState.
	 */
	private static final String DASH_BURSTS_KEY = "ixnetix_yami_dash_bursts";
	private static final String NEXT_DASH_BURST_KEY = "ixnetix_yami_next_dash_burst";
	private static final String DASH_DIRECTION_X_KEY = "ixnetix_yami_dash_direction_x";
	private static final String DASH_DIRECTION_Z_KEY = "ixnetix_yami_dash_direction_z";
	private static final String DASH_FOLLOWUP_DODGE_KEY = "ixnetix_yami_dash_followup_dodge";
	private static final String NEXT_TARGET_SEARCH_KEY = "ixnetix_yami_next_target_search";
	/**
	 * UUID of the current opponent, refreshed whenever the live target is still valid, so the
	 * fight resumes after the target field is lost.
	 */
	private static final String OPPONENT_KEY = "ixnetix_yami_assigned_opponent";
	/**
	 * One-entry reachability cache: the target UUID, its path result and the time the result
	 * expires, all checked in canReachTarget.
	 */
	private static final String REACHABILITY_TARGET_KEY = "ixnetix_yami_reachability_target";
	private static final String REACHABILITY_RESULT_KEY = "ixnetix_yami_reachability_result";
	private static final String NEXT_REACHABILITY_CHECK_KEY = "ixnetix_yami_next_reachability_check";
	/**
	 * Search and reach radius in blocks; findTarget also compares against the literal 42.0, which
	 * must stay equal to this value.
	 */
	private static final double TARGET_RANGE = 42.0;
	/**
	 * Base gap between target scans; findTarget adds the entity id mod 5 so that several Yamis do
	 * not all scan on the same tick.
	 */
	private static final int TARGET_SEARCH_INTERVAL_TICKS = 12;
	/**
	 * Caps how many sorted candidates get a pathfinding check in one scan.
	 */
	private static final int MAX_REACHABILITY_CANDIDATES = 8;
	/**
	 * Ticks of combat that must pass before ultimates unlock, together with the health-loss rule.
	 */
	private static final int ULTIMATE_WARMUP_TICKS = 220;
	/**
	 * Pressure length in ticks, restarted by every hit from a weak player.
	 */
	private static final int PRESSURE_DURATION_TICKS = 120;
	private static final int PRESSURE_PULSE_INTERVAL_TICKS = 5;
	/**
	 * Packed RGB color handed to the mana pressure effect.
	 */
	private static final int DARK_COLOR = 0x27113D;

	/**
	 * Only static event handlers and helpers live here, so no instance is created.
	 */
	private CloverYamiServerHandler() {
	}

	/**
	 * Per-tick driver: each early return below hands the whole tick to one behaviour, so the order
	 * of the checks sets which behaviour wins.
	 */
	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		// Only living, AI-enabled Yami mobs on the server side are handled; client copies and
		// other mobs pass through.
		if (!(event.getEntity() instanceof Mob yami) || !(yami.level() instanceof ServerLevel level) || !isYami(yami))
			return;
		if (!yami.isAlive() || yami.isNoAi())
			return;
		// While the doppelganger cast runs, Yami stands still and drops any swing in progress.
		if (CloverDoppelganger.casting(yami)) {
			yami.getNavigation().stop();
			if (yami instanceof CloverYamiEntity swordsman)
				swordsman.cancelSwordAttack();
			return;
		}
		// tickKikongan returns true while the Kikongan item is in use, which freezes all other
		// behaviour until the use finishes.
		if (yami instanceof YamiFinalArcEntity finalArc && tickKikongan(finalArc))
			return;

		// Pressure and a pending dimension dash both outrank targeting, and each cancels the
		// current swing so that no cut lands during them.
		if (tickManaPressure(level, yami)) {
			((CloverYamiEntity) yami).cancelSwordAttack();
			return;
		}
		if (tickDimensionSlashDash(level, yami)) {
			((CloverYamiEntity) yami).cancelSwordAttack();
			return;
		}
		// findTarget may return null or may keep the existing target; the result is stored before
		// tickBroom so that riding logic and later stages see the same target.
		var target = findTarget(level, yami);
		yami.setTarget(target);
		if (tickBroom(level, yami, target)) {
			((CloverYamiEntity) yami).cancelSwordAttack();
			return;
		}
		// With no target, the katana is sheathed and all combat timers are wiped, so the next
		// fight restarts the ultimate warmup.
		if (target == null) {
			yami.setTarget(null);
			yami.getNavigation().stop();
			setKatanaDrawn(yami, false);
			clearCombatState(yami);
			return;
		}
		yami.setTarget(target);
		// beginCombat only stamps the start time on the first tick of a fight; later calls return
		// early.
		beginCombat(level, yami);
		boolean fighting = target.isAlive();
		setKatanaDrawn(yami, fighting);
		if (!fighting)
			return;

		// Turns the head toward the target only while swordAction() is 0; the same check later
		// gates the idle spell attempt.
		if (((CloverYamiEntity) yami).swordAction() == 0)
			yami.getLookControl().setLookAt(target, 35.0F, 35.0F);
		int variant = variant(yami);
		// A running sword attack that reports true owns the rest of the tick.
		if (((CloverYamiEntity) yami).tickSwordAttack(level, target))
			return;
		var swordsman = (CloverYamiEntity) yami;
		swordsman.updateCombatRhythm(target);
		// In the mid-range phase, tickMidRange replaces dashing, distance keeping and melee for
		// this tick.
		if (swordsman.midRangePhase()) {
			tickMidRange(level, swordsman, target);
			return;
		}
		if (tickCombatMobility(level, yami, target))
			return;
		manageDistance(yami, target);

		// Inside 2.6 blocks, with both melee and cast cooldowns expired, a 1-in-5 roll tries a
		// spell before the basic cut.
		if (yami.distanceTo(target) <= 2.6 && level.getGameTime() >= yami.getPersistentData().getLong(NEXT_MELEE_KEY)
				&& level.getGameTime() >= yami.getPersistentData().getLong(CAST_UNTIL_KEY) && yami.getRandom().nextInt(5) == 0) {
			castSmartly(level, yami, target, variant);
			return;
		}
		performBasicKatanaAttack(level, yami, target);
		// If the basic cut started a swing, no spell is tried; otherwise every fifth tick tries
		// castSmartly.
		if (((CloverYamiEntity) yami).swordAction() != 0)
			return;
		if (yami.tickCount % 5 == 0)
			castSmartly(level, yami, target, variant);
	}

	@SubscribeEvent
	public static void onAttacked(LivingIncomingDamageEvent event) {
		if (event.getEntity() instanceof LivingEntity victim) {
			// The level is passed as null on the client, and yamiSpellOwner then returns null.
			var spellOwner = yamiSpellOwner(victim.level() instanceof ServerLevel level ? level : null,
					event.getSource().getDirectEntity());
			if (spellOwner != null) {
				makeRetaliate(victim, spellOwner);
				return;
			}
		}
		if (!(event.getEntity() instanceof Mob yami) || !isYami(yami) || !(yami.level() instanceof ServerLevel level))
			return;
		// Only living attackers count; self-damage and sourceless damage are ignored.
		if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == yami)
			return;
		// A weak survival player who hits Yami gets mana pressure instead of a fight; the aggro
		// UUID is not recorded for that hit.
		if (attacker instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator() && isVeryWeak(player)) {
			startManaPressure(level, yami, player);
			return;
		}
		// Remember the attacking player so Yami may retaliate against them.
		if (attacker instanceof ServerPlayer player)
			yami.getPersistentData().putUUID(PLAYER_AGGRO_TARGET_KEY, player.getUUID());
		// This rejects attackers such as a dismissed pressured player, a creative player or a
		// non-bandit mob that is not an assigned opponent; the target is only cleared when it is
		// that attacker.
		if (!validTargetType(yami, attacker)) {
			if (yami.getTarget() == attacker)
				yami.setTarget(null);
			return;
		}
		// A valid attacker becomes the target at once and the katana is drawn without waiting for
		// the next tick.
		yami.setTarget(attacker);
		setKatanaDrawn(yami, true);
	}

	@SubscribeEvent
	public static void onDamageApplied(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof Mob yami) || !isYami(yami) || !(yami.level() instanceof ServerLevel level))
			return;
		if (yami.getPersistentData().getLong(PRESSURE_UNTIL_KEY) <= level.getGameTime())
			return;
		// While mana pressure is active, drop any target the damage path selected.
		yami.setTarget(null);
		// Clearing the last attacker as well keeps the hit from feeding a revenge target back in
		// on the next tick.
		yami.setLastHurtByMob(null);
	}

	/**
	 * Starts a normal katana cut when the target is within 2.6 blocks, no more than 1.2 blocks
	 * above, in clear sight and the melee cooldown has expired.
	 */
	private static void performBasicKatanaAttack(ServerLevel level, Mob yami, LivingEntity target) {
		if (yami.distanceTo(target) > 2.6 || target.getY() - yami.getY() > 1.2)
			return;
		if (!hasClearSpellShot(level, yami, target))
			return;
		long gameTime = level.getGameTime();
		if (yami.getPersistentData().getLong(NEXT_MELEE_KEY) > gameTime)
			return;
		var swordsman = (CloverYamiEntity) yami;
		int action = swordsman.nextSwordCut();
		// Cut 5 only reaches 2.05 blocks, so beyond that cut 2 is used; for example, at 2.3 blocks
		// a rolled 5 becomes 2 at full damage.
		if (action == 5 && yami.distanceTo(target) > 2.05)
			action = 2;
		// The blunt strike deals three quarters of normal melee damage.
		swordsman.beginSwordAttack(action, target,
				meleeDamage(yami) * (action == 5 ? 0.75F : 1.0F));
	}

	/**
	 * Points a victim of Yami's projectile back at Yami through its last attacker, and also
	 * through its AI target when it is a Mob.
	 */
	private static void makeRetaliate(LivingEntity victim, Mob yami) {
		victim.setLastHurtByMob(yami);
		if (victim instanceof Mob mob)
			mob.setTarget(yami);
	}

	/**
	 * Computes Yami's own attack damage without the held weapon: the attribute is copied into a
	 * detached instance with a no-op change callback, and the standard weapon attack-damage
	 * modifier is removed. For example, a base of 6 with a +4 katana modifier gives 6. The result
	 * is clamped at 0.
	 */
	private static float meleeDamage(Mob yami) {
		AttributeInstance calculation = new AttributeInstance(Attributes.ATTACK_DAMAGE, ignored -> {
		});
		calculation.replaceFrom(yami.getAttribute(Attributes.ATTACK_DAMAGE));
		calculation.removeModifier(Item.BASE_ATTACK_DAMAGE_ID);
		return (float) Math.max(0.0, calculation.getValue());
	}

	/**
	 * Resolves the owner of the four Yami projectile types from its stored UUID; it returns a mob
	 * only when that owner is loaded in this level and is a Yami.
	 */
	private static Mob yamiSpellOwner(ServerLevel level, Entity source) {
		if (level == null || source == null)
			return null;
		Optional<UUID> owner = source instanceof BlackBladeEntity blade ? blade.ownerUuid()
				: source instanceof LightlessSlashEntity slash ? slash.ownerUuid()
				: source instanceof DimensionSlashEntity dimensionSlash ? dimensionSlash.ownerUuid()
				: source instanceof DeathThrustEntity thrust ? thrust.ownerUuid() : Optional.empty();
		Entity migratedOwner = owner.map(level::getEntity).orElse(null);
		return migratedOwner instanceof Mob mob && isYami(mob) ? mob : null;
	}

	/**
	 * Ticks left on the spell cooldown, clamped at 0; for example, a cast-until value of 1100 at
	 * game time 1040 returns 60.
	 */
	public static int possessedCooldown(Mob yami) {
		return Math.max(0, (int) (yami.getPersistentData().getLong(CAST_UNTIL_KEY) - yami.level().getGameTime()));
	}

	/**
	 * Casts a spell picked from outside, by index 0 to 7. It returns false without a cooldown when
	 * a cooldown is still running, when the index is unknown, or when spell 6 or 7 is asked of the
	 * base variant. Spells 5 and up then lock casting for 300 ticks and the others for 100.
	 */
	public static boolean castPossessed(Mob yami, LivingEntity target, int spell) {
		if (!(yami.level() instanceof ServerLevel level) || yami.getPersistentData().getLong(CAST_UNTIL_KEY) > level.getGameTime())
			return false;
		int v = variant(yami);
		float power = v == 0 ? 3.4F : 3.8F;
		switch (spell) {
			case 0 -> spawnLightlessSlash(level, yami, target, power);
			case 1 -> spawnBlackBlade(level, yami, target, power, false);
			case 2 -> spawnLightlessStorm(level, yami, target, power);
			case 3 -> {
				// Aims the black hole at the first block hit within 20 blocks along the look
				// direction; when nothing is hit, the clip result's location is the 20-block end
				// point.
				var look = yami.level().clip(new ClipContext(yami.getEyePosition(),
						yami.getEyePosition().add(yami.getLookAngle().scale(20.0)), ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, yami)).getLocation();
				CloverBlackHoleServerHandler.spawnForMob(yami, look);
			}
			case 4 -> CloverBlackCocoonServerHandler.spawnForMob(yami);
			case 5 -> spawnDimensionSlash(level, yami, target, power, false);
			case 6 -> {
				if (v < 1)
					return false;
				spawnDeathThrust(level, yami, target, power);
			}
			case 7 -> {
				if (v < 1)
					return false;
				CloverBlackHoleServerHandler.spawnBlackMoonForMob(yami);
			}
			default -> {
				return false;
			}
		}
		setCastCooldown(yami, level.getGameTime(), spell >= 5 ? 300 : 100);
		return true;
	}

	/**
	 * Picks and casts one spell by distance, health and a single random roll; every branch sets
	 * its own cooldown through setCastCooldown.
	 */
	private static void castSmartly(ServerLevel level, Mob yami, LivingEntity target, int variant) {
		long gameTime = level.getGameTime();
		if (yami.getPersistentData().getLong(CAST_UNTIL_KEY) > gameTime)
			return;
		if (((CloverYamiEntity) yami).swordAction() != 0)
			return;
		if (gameTime < yami.getPersistentData().getLong(NEXT_MELEE_KEY))
			return;
		// A blocked line costs a short 12-tick cooldown instead of a cast, so the shot is retried
		// soon.
		if (!hasClearSpellShot(level, yami, target)) {
			setCastCooldown(yami, gameTime, 12);
			return;
		}
		double distance = yami.distanceTo(target);
		// Power rises by form: 3.4 for the base form, 3.8 for the dark triad, and 4.0 for the
		// final arc, or 4.5 once Kikongan is active.
		float power = variant == 0 ? 3.4F : variant == 1 ? 3.8F : yami.getPersistentData().getBoolean(KIKONGAN_KEY) ? 4.5F : 4.0F;
		// One roll from 0 to 99 feeds every threshold, so the thresholds stack; for example, mid
		// range with ultimates unlocked gives a black hole below 16, a dark triad black blade
		// below 48, a storm below 78, and otherwise a lightless slash.
		int choice = yami.getRandom().nextInt(100);
		boolean battleHasSettled = gameTime - yami.getPersistentData().getLong(COMBAT_STARTED_KEY) >= ULTIMATE_WARMUP_TICKS;
		// Ultimates need both 220 ticks since combat began and at least 50 health lost.
		boolean canUseUltimates = battleHasSettled && hasLostUltimateHealth(yami);

		// Below 42% health, the black cocoon fires on rolls under 12.
		if (canUseUltimates && yami.getHealth() / yami.getMaxHealth() < 0.42F && choice < 12) {
			CloverSpellCastingSlowdown.apply(yami, 750, 30);
			CloverBlackCocoonServerHandler.spawnForMob(yami);
			setCastCooldown(yami, gameTime, 220);
		} else if (canUseUltimates && variant >= 1 && yami.getHealth() / yami.getMaxHealth() < 0.72F && choice < 16) {
			CloverSpellCastingSlowdown.apply(yami, 1500, 50);
			CloverBlackHoleServerHandler.spawnBlackMoonForMob(yami);
			setCastCooldown(yami, gameTime, 300);
		} else if (canUseUltimates && distance > 6.0 && gameTime >= yami.getPersistentData().getLong(NEXT_ULTIMATE_KEY)) {
			beginDimensionSlashDash(yami, target, gameTime);
		} else if (distance > 16.0 && (variant >= 1 || choice < 18)) {
			if (canUseUltimates && variant >= 1 && choice < 48) {
				spawnDeathThrust(level, yami, target, power);
			} else if (canUseUltimates && choice < 78) {
				spawnLightlessStorm(level, yami, target, power);
			} else {
				spawnLightlessSlash(level, yami, target, power);
			}
			setCastCooldown(yami, gameTime, 120);
		} else if (distance > 5.0 || target.getY() - yami.getY() > 1.2 || ((CloverYamiEntity) yami).midRangePhase()) {
			if (canUseUltimates && choice < 16) {
				CloverSpellCastingSlowdown.apply(yami, 250, 5);
				CloverBlackHoleServerHandler.spawnForMob(yami, target.getEyePosition());
				setCastCooldown(yami, gameTime, 160);
			} else if (canUseUltimates && variant >= 1 && choice < 48) {
				spawnBlackBlade(level, yami, target, power, true);
				setCastCooldown(yami, gameTime, 72);
			} else if (canUseUltimates && choice < 78) {
				spawnLightlessStorm(level, yami, target, power);
				setCastCooldown(yami, gameTime, 90);
			} else if (choice < 45) {
				spawnBlackBlade(level, yami, target, power * 0.65F, false);
				// The cooldown shrinks by 3 per variant: 36, 33 or 30 ticks.
				setCastCooldown(yami, gameTime, 36 - variant * 3);
			} else {
				spawnLightlessSlash(level, yami, target, power);
				setCastCooldown(yami, gameTime, variant == 0 ? 32 : variant == 1 ? 28 : 46);
			}
		} else {
			// Close range: iai slash or blunt strike first, otherwise a black blade.
			power *= variant == 0 ? 0.4F : variant == 1 ? 0.42F : 0.85F;
			// The iai slash needs 4.5 blocks or less and a roll under 30 for the base form, or
			// under 45 otherwise; the blunt strike needs 2.6 blocks and a roll under 62, and it is
			// a finisher below 32.
			if (distance <= 4.5 && choice < (variant == 0 ? 30 : 45)) {
				performIaiSlash(level, yami, target, power);
				setCastCooldown(yami, gameTime, 70);
			} else if (distance <= 2.6 && choice < 62) {
				performBluntStrike(level, yami, target, power, choice < 32);
				setCastCooldown(yami, gameTime, 42);
			} else {
				spawnBlackBlade(level, yami, target, power, false);
				setCastCooldown(yami, gameTime, 52);
			}
		}
	}

	private static boolean hasLostUltimateHealth(Mob yami) {
		// Ultimates unlock once at least 50 health has been lost.
		return yami.getMaxHealth() - yami.getHealth() >= 50.0F;
	}

	/**
	 * Runs only once per fight: the first ultimate is scheduled 240 to 300 ticks after the start,
	 * for example between 1240 and 1300 for a start at 1000.
	 */
	private static void beginCombat(ServerLevel level, Mob yami) {
		var data = yami.getPersistentData();
		long gameTime = level.getGameTime();
		if (data.getLong(COMBAT_STARTED_KEY) > 0L)
			return;
		data.putLong(COMBAT_STARTED_KEY, gameTime);
		data.putLong(NEXT_ULTIMATE_KEY, gameTime + ULTIMATE_WARMUP_TICKS + 20 + yami.getRandom().nextInt(61));
	}

	/**
	 * Resets everything tied to one fight; the mana pressure keys and aggro keys are left as they
	 * are.
	 */
	private static void clearCombatState(Mob yami) {
		((CloverYamiEntity) yami).cancelSwordAttack();
		((CloverYamiEntity) yami).resetCombatRhythm();
		var data = yami.getPersistentData();
		data.remove(COMBAT_STARTED_KEY);
		data.remove(NEXT_ULTIMATE_KEY);
		clearDashState(data);
		clearDimensionSlashDash(data);
	}

	/**
	 * Two-phase ultimate: until castAt, Yami backs away under heavy slowdown; on or after castAt,
	 * the slash fires. A lost, invalid or blocked target aborts the cast with a 20-tick cooldown.
	 * Every outcome while the dash is pending returns true and takes the tick.
	 */
	private static boolean tickDimensionSlashDash(ServerLevel level, Mob yami) {
		var data = yami.getPersistentData();
		long castAt = data.getLong(DIMENSION_CAST_AT_KEY);
		if (castAt <= 0L)
			return false;
		var targetEntity = data.hasUUID(DIMENSION_TARGET_KEY)
				? level.getEntity(data.getUUID(DIMENSION_TARGET_KEY)) : null;
		if (!(targetEntity instanceof LivingEntity target) || !validTargetType(yami, target)
				|| !hasClearSpellShot(level, yami, target)) {
			clearDimensionSlashDash(data);
			setCastCooldown(yami, level.getGameTime(), 20);
			return true;
		}
		yami.setTarget(target);
		yami.getNavigation().stop();
		yami.getLookControl().setLookAt(target, 35.0F, 35.0F);
		long gameTime = level.getGameTime();
		if (gameTime < castAt) {
			CloverSpellCastingSlowdown.apply(yami, 1500, 50);
			// Back away from the target until the slash is cast.
			Vec3 away = yami.position().subtract(target.position());
			away = new Vec3(away.x, 0.0, away.z);
			// When standing exactly on the target horizontally, Yami backs up opposite to his look
			// direction instead.
			if (away.lengthSqr() < 1.0E-6)
				away = yami.getLookAngle().scale(-1.0);
			moveYami(level, yami, away, 0.56, true);
			return true;
		}
		int variant = variant(yami);
		// Dash power is 2.0, 2.5 or 3.0 by form, and 3.4 for the final arc with Kikongan.
		float power = variant == 0 ? 2.0F : variant == 1 ? 2.5F
				: yami.getPersistentData().getBoolean(KIKONGAN_KEY) ? 3.4F : 3.0F;
		// The final arc always casts Equinox; the dark triad form does so half the time.
		boolean equinox = variant == 2 || variant == 1 && yami.getRandom().nextBoolean();
		spawnDimensionSlash(level, yami, target, power, equinox);
		clearDimensionSlashDash(data);
		// The next dash is rescheduled 260 to 360 ticks out.
		data.putLong(NEXT_ULTIMATE_KEY, gameTime + 260 + yami.getRandom().nextInt(101));
		setCastCooldown(yami, gameTime, 190);
		return true;
	}

	/**
	 * Arms the dash to fire 18 ticks later; the 190-tick cast cooldown set now also blocks
	 * castSmartly during the wind-up.
	 */
	private static void beginDimensionSlashDash(Mob yami, LivingEntity target, long gameTime) {
		var data = yami.getPersistentData();
		data.putUUID(DIMENSION_TARGET_KEY, target.getUUID());
		data.putLong(DIMENSION_CAST_AT_KEY, gameTime + 18);
		setCastCooldown(yami, gameTime, 190);
	}

	private static void clearDimensionSlashDash(CompoundTag data) {
		data.remove(DIMENSION_CAST_AT_KEY);
		data.remove(DIMENSION_TARGET_KEY);
	}

	/**
	 * Holds Yami in place facing the pressured player and emits a pressure pulse every 5 ticks; it
	 * returns true to take the tick. A missing, dead, creative or spectator player ends pressure
	 * early and removes its keys.
	 */
	private static boolean tickManaPressure(ServerLevel level, Mob yami) {
		var data = yami.getPersistentData();
		long gameTime = level.getGameTime();
		if (data.getLong(PRESSURE_UNTIL_KEY) <= gameTime)
			return false;
		var targetEntity = data.hasUUID(PRESSURE_TARGET_KEY)
				? level.getEntity(data.getUUID(PRESSURE_TARGET_KEY)) : null;
		if (!(targetEntity instanceof ServerPlayer player) || !player.isAlive()
				|| player.isCreative() || player.isSpectator()) {
			data.remove(PRESSURE_UNTIL_KEY);
			data.remove(PRESSURE_TARGET_KEY);
			data.remove(NEXT_PRESSURE_PULSE_KEY);
			return false;
		}
		yami.setTarget(null);
		yami.setLastHurtByMob(null);
		yami.getNavigation().stop();
		yami.getLookControl().setLookAt(player, 35.0F, 35.0F);
		setKatanaDrawn(yami, true);
		if (gameTime >= data.getLong(NEXT_PRESSURE_PULSE_KEY)) {
			// The pulse strength comes from manaPresence and the mob's current living mana, with a
			// radius of 22.0.
			CloverManaPressureServerHandler.unleashMobPressure(yami, manaPresence(yami), DARK_COLOR,
					22.0, yamiMana(yami));
			data.putLong(NEXT_PRESSURE_PULSE_KEY, gameTime + PRESSURE_PULSE_INTERVAL_TICKS);
		}
		return true;
	}

	/**
	 * Starts or refreshes pressure on a weak player. For example, a hit at time 500 lasts until
	 * 620, and a second hit at 560 extends it to 680 without repeating the chat message, which is
	 * shown only for a new or different player.
	 */
	private static void startManaPressure(ServerLevel level, Mob yami, ServerPlayer player) {
		var data = yami.getPersistentData();
		// Drop the assigned opponent while pressuring a weak player.
		data.remove(OPPONENT_KEY);
		long gameTime = level.getGameTime();
		boolean starting = data.getLong(PRESSURE_UNTIL_KEY) <= gameTime
				|| !data.hasUUID(PRESSURE_TARGET_KEY)
				|| !data.getUUID(PRESSURE_TARGET_KEY).equals(player.getUUID());
		// Marking the player as dismissed makes validTargetType refuse them as an aggro target
		// afterwards.
		data.putUUID(PRESSURE_TARGET_KEY, player.getUUID());
		data.putUUID(PRESSURE_DISMISSED_TARGET_KEY, player.getUUID());
		// The pressured player no longer counts as a player Yami retaliates against.
		if (data.hasUUID(PLAYER_AGGRO_TARGET_KEY)
				&& data.getUUID(PLAYER_AGGRO_TARGET_KEY).equals(player.getUUID()))
			data.remove(PLAYER_AGGRO_TARGET_KEY);
		data.putLong(PRESSURE_UNTIL_KEY, gameTime + PRESSURE_DURATION_TICKS);
		data.putLong(NEXT_PRESSURE_PULSE_KEY, gameTime + PRESSURE_PULSE_INTERVAL_TICKS);
		// Pressure cancels any pending dimension dash, and the first pulse fires at once instead
		// of waiting 5 ticks.
		clearDimensionSlashDash(data);
		yami.setTarget(null);
		yami.setLastHurtByMob(null);
		yami.getNavigation().stop();
		CloverManaPressureServerHandler.unleashMobPressure(yami, manaPresence(yami), DARK_COLOR,
				22.0, yamiMana(yami));
		if (starting)
			player.displayClientMessage(Component.literal("Yami's Mana Pressure crushes your intent."), true);
	}

	/**
	 * Before Kikongan, it starts using the Kikongan item at 25% health or less while the target is
	 * alive, and returns true while that use lasts. After Kikongan, it keeps the demon form armor
	 * worn and renews the buffs every 50 ticks, or sooner when strength has run out, but only
	 * while there is a target.
	 */
	private static boolean tickKikongan(YamiFinalArcEntity yami) {
		var data = yami.getPersistentData();
		if (data.getBoolean(KIKONGAN_KEY)) {
			equipFormPiece(yami, EquipmentSlot.HEAD, IxnetixModItems.YAMI_DEMON_FORM_HELMET.get());
			equipFormPiece(yami, EquipmentSlot.CHEST, IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
			if (yami.getTarget() != null && (yami.tickCount % 50 == 0 || !yami.hasEffect(MobEffects.DAMAGE_BOOST)))
				maintainKikongan(yami);
			return false;
		}
		if (yami.isUsingItem())
			return yami.getUseItem().is(IxnetixModItems.KIKONGAN.get());
		if (yami.getTarget() == null || !yami.getTarget().isAlive() || yami.getHealth() > yami.getMaxHealth() * 0.25F)
			return false;
		// An empty offhand receives the item; any other offhand item blocks the transformation.
		if (yami.getOffhandItem().isEmpty())
			yami.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(IxnetixModItems.KIKONGAN.get()));
		if (!yami.getOffhandItem().is(IxnetixModItems.KIKONGAN.get()))
			return false;
		yami.cancelSwordAttack();
		yami.getNavigation().stop();
		yami.startUsingItem(InteractionHand.OFF_HAND);
		return true;
	}

	/**
	 * Only fills an empty slot, so other armor is never replaced, and the piece is given a drop
	 * chance of 0.
	 */
	private static void equipFormPiece(Mob yami, EquipmentSlot slot, Item item) {
		if (!yami.getItemBySlot(slot).isEmpty())
			return;
		yami.setItemSlot(slot, new ItemStack(item));
		yami.setDropChance(slot, 0.0F);
	}

	@SubscribeEvent
	public static void finishKikongan(LivingEntityUseItemEvent.Finish event) {
		if (!(event.getEntity() instanceof YamiFinalArcEntity yami) || yami.level().isClientSide()
				|| !event.getItem().is(IxnetixModItems.KIKONGAN.get())
				|| yami.getPersistentData().getBoolean(KIKONGAN_KEY))
			return;
		yami.getPersistentData().putBoolean(KIKONGAN_KEY, true);
		yami.setHealth(yami.getMaxHealth() * 0.5F);
		yami.setGlowingTag(true);
		yami.setCustomName(Component.literal("Yami (Final Arc) - Kikongan"));
		yami.setCustomNameVisible(false);
		yami.level().playSound(null, yami.blockPosition(), SoundEvents.WARDEN_ROAR,
				SoundSource.HOSTILE, 2.2F, 0.45F);
	}

	/**
	 * Each buff lasts 60 ticks at amplifier 0, flagged ambient, without particles and with an
	 * icon; the 50-tick refresh in tickKikongan overlaps this duration.
	 */
	private static void maintainKikongan(Mob yami) {
		yami.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false, true));
		yami.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false, true));
		yami.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false, true));
		yami.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false, true));
	}

	/**
	 * Swaps the main hand only when the state differs; sheathing clears the hand only if it holds
	 * the katana, so other items stay.
	 */
	private static void setKatanaDrawn(Mob yami, boolean drawn) {
		var hand = yami.getMainHandItem();
		if (drawn && !hand.is(IxnetixModItems.KATANA.get())) {
			yami.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.KATANA.get()));
		} else if (!drawn && hand.is(IxnetixModItems.KATANA.get())) {
			yami.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		}
	}

	/**
	 * Keeps the current target while it is valid within 42 blocks, then falls back to the
	 * remembered opponent, and only then runs a throttled scan. The first two checks use
	 * CloverCharacterCombat.valid rather than validTargetType. For example, entity id 17 scans
	 * every 12 + 2 = 14 ticks.
	 */
	private static LivingEntity findTarget(ServerLevel level, Mob yami) {
		var existing = yami.getTarget();
		if (CloverCharacterCombat.valid(yami, existing) && yami.distanceToSqr(existing) <= 42.0 * 42.0) {
			yami.getPersistentData().putUUID(OPPONENT_KEY, existing.getUUID());
			return existing;
		}
		var remembered = yami.getPersistentData();
		if (remembered.hasUUID(OPPONENT_KEY)) {
			var assigned = level.getEntity(remembered.getUUID(OPPONENT_KEY));
			if (CloverCharacterCombat.valid(yami, assigned) && yami.distanceToSqr(assigned) <= 42.0 * 42.0)
				return (LivingEntity) assigned;
			remembered.remove(OPPONENT_KEY);
		}
		// A stale target is cleared even when the scan is still on cooldown this tick.
		if (existing != null)
			yami.setTarget(null);
		long now = level.getGameTime();
		var data = yami.getPersistentData();
		if (now < data.getLong(NEXT_TARGET_SEARCH_KEY))
			return null;
		data.putLong(NEXT_TARGET_SEARCH_KEY, now + TARGET_SEARCH_INTERVAL_TICKS + Math.floorMod(yami.getId(), 5));
		var candidates = level.getEntitiesOfClass(LivingEntity.class, yami.getBoundingBox().inflate(TARGET_RANGE),
				candidate -> validTargetType(yami, candidate));
		// Pathfinding is expensive, so only the nearest few candidates are checked.
		candidates.sort(Comparator.comparingDouble(yami::distanceToSqr));
		int checked = 0;
		// The nearest reachable candidate wins; after 8 failed checks the scan gives up until the
		// next interval.
		for (var candidate : candidates) {
			if (canReachTarget(yami, candidate))
				return candidate;
			if (++checked >= MAX_REACHABILITY_CANDIDATES)
				return null;
		}
		return null;
	}

	private static boolean validAssignedTarget(Mob yami, LivingEntity target) {
		return validTargetType(yami, target) && canReachTarget(yami, target);
	}

	/**
	 * A valid target must pass CloverCharacterCombat.valid and must not be a creative or spectator
	 * player. Players then qualify only as the recorded, undismissed attacker, other entities only
	 * as bandits, and assigned opponents always qualify.
	 */
	private static boolean validTargetType(Mob yami, LivingEntity target) {
		if (!CloverCharacterCombat.valid(yami, target))
			return false;
		if (target instanceof ServerPlayer player && (player.isCreative() || player.isSpectator()))
			return false;
		// An assigned opponent is always a valid target.
		if (CloverCharacterCombat.assignedOpponent(yami, target))
			return true;
		// Otherwise, Yami may react only to a player who actually assaulted him.
		// His broad automatic-target search must not select every player in range.
		if (target instanceof Player player) {
			var data = yami.getPersistentData();
			return data.hasUUID(PLAYER_AGGRO_TARGET_KEY)
					&& data.getUUID(PLAYER_AGGRO_TARGET_KEY).equals(player.getUUID())
					&& (!data.hasUUID(PRESSURE_DISMISSED_TARGET_KEY)
							|| !data.getUUID(PRESSURE_DISMISSED_TARGET_KEY).equals(player.getUUID()));
		}
		return target instanceof BanditEntity;
	}

	/**
	 * Reachability requires a valid type, 42 blocks or less, and line of sight; within 3 blocks it
	 * is assumed. Otherwise one target's path result is cached for 20 ticks, and a target that
	 * needs the broom counts as reachable even without a full path.
	 */
	private static boolean canReachTarget(Mob yami, LivingEntity target) {
		if (!validTargetType(yami, target) || yami.distanceToSqr(target) > TARGET_RANGE * TARGET_RANGE
				|| !yami.hasLineOfSight(target))
			return false;
		// Within three blocks the target counts as reachable without pathfinding.
		if (yami.distanceToSqr(target) <= 9.0)
			return true;
		var data = yami.getPersistentData();
		long now = yami.level().getGameTime();
		if (data.hasUUID(REACHABILITY_TARGET_KEY)
				&& data.getUUID(REACHABILITY_TARGET_KEY).equals(target.getUUID())
				&& now < data.getLong(NEXT_REACHABILITY_CHECK_KEY))
			return data.getBoolean(REACHABILITY_RESULT_KEY);
		var path = yami.getNavigation().createPath(target, 0);
		boolean reachable = path != null && path.canReach() || needsBroom(yami, target);
		data.putUUID(REACHABILITY_TARGET_KEY, target.getUUID());
		data.putBoolean(REACHABILITY_RESULT_KEY, reachable);
		data.putLong(NEXT_REACHABILITY_CHECK_KEY, now + 20);
		return reachable;
	}

	/**
	 * A broom is needed when the target is more than 5 blocks higher, or when it is more than 14
	 * blocks away and moving horizontally faster than 0.4 blocks per tick.
	 */
	public static boolean needsBroom(Mob yami, LivingEntity target) {
		return target != null && target.isAlive()
				&& (target.getY() - yami.getY() > 5.0
				|| yami.distanceToSqr(target) > 14.0 * 14.0
						&& target.getDeltaMovement().horizontalDistanceSqr() > 0.16);
	}

	/**
	 * While riding a broom marked for Yami, it returns true and keeps the katana sheathed until
	 * landing; it returns false after landing so that the rest of the tick runs. When not riding,
	 * it may summon a broom, which returns true on success.
	 */
	private static boolean tickBroom(ServerLevel level, Mob yami, LivingEntity target) {
		if (yami.getVehicle() instanceof BroomEntityEntity broom
				&& broom.getPersistentData().getBoolean("ixnetix_yami_broom")) {
			// Landing starts once the flight time has passed, the target is gone, or the broom is
			// within 4 blocks of the target, and it also needs a sturdy block under the broom.
			boolean landing = level.getGameTime() >= broom.getPersistentData().getLong("ixnetix_yami_broom_until")
					|| target == null || broom.distanceToSqr(target) <= 16.0;
			if (landing && level.getBlockState(broom.blockPosition().below()).isFaceSturdy(level,
					broom.blockPosition().below(), Direction.UP)) {
				var landedPosition = new Vec3(broom.getX(), broom.getY() + 0.1, broom.getZ());
				if (!level.noCollision(yami, yami.getBoundingBox().move(landedPosition.subtract(yami.position())))) {
					// Keep riding while the landing spot is obstructed.
					yami.getNavigation().stop();
					setKatanaDrawn(yami, false);
					return true;
				}
				yami.stopRiding();
				yami.setPos(landedPosition);
				yami.setDeltaMovement(Vec3.ZERO);
				broom.discard();
				return false;
			}
			yami.getNavigation().stop();
			setKatanaDrawn(yami, false);
			return true;
		}
		// A broom is considered every 20 ticks with a 1-in-20 roll; it flies for 160 ticks and
		// sets a 1200-tick cooldown before the next summon.
		if (!yami.isPassenger() && needsBroom(yami, target) && yami.tickCount % 20 == 0) {
			long now = level.getGameTime();
			var data = yami.getPersistentData();
			if (now < data.getLong("ixnetix_yami_broom_ready") || yami.getRandom().nextInt(20) != 0)
				return false;
			var broom = IxnetixModEntities.BROOM_ENTITY.get().create(level);
			if (broom == null)
				return false;
			broom.setPos(yami.position());
			broom.setOwner(yami);
			broom.getPersistentData().putBoolean("ixnetix_yami_broom", true);
			broom.getPersistentData().putLong("ixnetix_yami_broom_until", now + 160);
			// The broom is only added when its box is free, and it is discarded again if Yami
			// cannot mount it.
			if (!level.noCollision(broom, broom.getBoundingBox()) || !level.addFreshEntity(broom))
				return false;
			if (!yami.startRiding(broom)) {
				broom.discard();
				return false;
			}
			data.putLong("ixnetix_yami_broom_ready", now + 1_200);
			setKatanaDrawn(yami, false);
			return true;
		}
		return false;
	}

	/**
	 * Holds position when within 2.4 blocks with line of sight, and otherwise paths in at speed
	 * 1.28, or 1.34 beyond 6.5 blocks.
	 */
	private static void manageDistance(Mob yami, LivingEntity target) {
		double distance = yami.distanceTo(target);
		if (distance <= 2.4 && yami.hasLineOfSight(target))
			yami.getNavigation().stop();
		else if (distance < 6.5)
			approachTarget(yami, target, 1.28);
		else
			approachTarget(yami, target, 1.34);
	}

	/**
	 * Mid-range kiting: Yami closes in when blocked or more than 11 blocks away, backs off when
	 * closer than 7.5 blocks on the ground, and otherwise holds. He casts on every third tick once
	 * the shot is clear and he is 6 blocks or more away or the phase has run 25 ticks.
	 */
	private static void tickMidRange(ServerLevel level, CloverYamiEntity yami, LivingEntity target) {
		double distance = yami.distanceTo(target);
		boolean clear = hasClearSpellShot(level, yami, target);
		if (!clear || distance > 11.0) {
			approachTarget(yami, target, 1.2);
		} else if (distance < 7.5 && yami.onGround()) {
			var away = pathsite(yami.position().subtract(target.position()),
					yami.getLookAngle().scale(-1.0));
			// Retreat faster early in the phase, then at a tier-scaled pace; sidestep when blocked.
			double step = yami.phaseTime() < 12 ? 0.50 : 0.30 + yami.swordTier() * 0.025;
			if (!moveYami(level, yami, away, step, false)) {
				var side = new Vec3(-away.z, 0.0, away.x);
				// Id parity fixes the first sidestep side for each mob, and the opposite side is
				// tried if that one is blocked too.
				if ((yami.getId() & 1) == 0)
					side = side.scale(-1.0);
				if (!moveYami(level, yami, side, 0.25, false))
					moveYami(level, yami, side.scale(-1.0), 0.25, false);
			}
		} else {
			yami.getNavigation().stop();
		}
		if (clear && (distance >= 6.0 || yami.phaseTime() >= 25) && yami.tickCount % 3 == 0) {
			// swordTier() is passed as the variant here, so tier sets power and cooldowns for
			// these casts.
			castSmartly(level, yami, target, yami.swordTier());
		}
	}

	/**
	 * For a target more than 1.5 blocks higher, it scans down up to 24 blocks from the target's
	 * block for an empty block above a sturdy one. It paths there if it can, and otherwise paths
	 * to the target itself.
	 */
	private static void approachTarget(Mob yami, LivingEntity target, double speed) {
		// When the target stands higher up, path to the nearest standable block
		// below it instead of straight at the target.
		if (target.getY() - yami.getY() > 1.5) {
			var below = target.blockPosition();
			for (int depth = 0; depth < 24 && below.getY() > yami.level().getMinBuildHeight() + 1; ++depth, below = below.below()) {
				if (yami.level().getBlockState(below.below()).isFaceSturdy(yami.level(), below.below(), Direction.UP)
						&& yami.level().getBlockState(below).getCollisionShape(yami.level(), below).isEmpty()) {
					if (yami.getNavigation().moveTo(below.getX() + 0.5, below.getY(), below.getZ() + 0.5, speed))
						return;
					break;
				}
			}
		}
		yami.getNavigation().moveTo(target, speed);
	}

	/**
	 * Returns true when dashing or dodging owns the tick. An active sequence fires one 1.32-block
	 * lunge per burst, 5 ticks apart; a blocked lunge ends it. Otherwise it reacts to close
	 * threats, or sometimes dashes in from 5 to 12 blocks.
	 */
	private static boolean tickCombatMobility(ServerLevel level, Mob yami, LivingEntity target) {
		var data = yami.getPersistentData();
		long now = level.getGameTime();
		int remainingBursts = data.getInt(DASH_BURSTS_KEY);
		if (remainingBursts > 0) {
			yami.getNavigation().stop();
			if (now < data.getLong(NEXT_DASH_BURST_KEY))
				return true;
			var direction = new Vec3(data.getDouble(DASH_DIRECTION_X_KEY), 0.0, data.getDouble(DASH_DIRECTION_Z_KEY));
			if (!applyMobilityImpulse(level, yami, direction, 1.32, true)) {
				clearDashState(data);
				data.putLong(NEXT_MOBILITY_KEY, now + mobilityCooldown(yami));
				return false;
			}
			remainingBursts--;
			if (remainingBursts > 0) {
				data.putInt(DASH_BURSTS_KEY, remainingBursts);
				data.putLong(NEXT_DASH_BURST_KEY, now + 5);
				return true;
			}
			boolean dodgeAfterDash = data.getBoolean(DASH_FOLLOWUP_DODGE_KEY);
			clearDashState(data);
			if (dodgeAfterDash)
				performSideDodge(level, yami, target);
			data.putLong(NEXT_MOBILITY_KEY, now + mobilityCooldown(yami));
			return true;
		}
		if (now < data.getLong(NEXT_MOBILITY_KEY))
			return false;
		double distance = yami.distanceTo(target);
		// A threat means the target is within 4.5 blocks and is swinging, or Yami was just hurt.
		if (distance <= 4.5 && (target.swinging || yami.hurtTime > 0)) {
			var away = pathsite(yami.position().subtract(target.position()), yami.getLookAngle().scale(-1.0));
			// Yami should not dash backward as his default urgent answer. A sidestep
			// preserves the close-combat orbit; only low health occasionally
			// becomes an escape burst.
			if (yami.getHealth() < yami.getMaxHealth() * 0.35F && yami.getRandom().nextFloat() < 0.35F)
				startDashSequence(yami, away, 1, false, now);
			else
				performSideDodge(level, yami, target);
			data.putLong(NEXT_MOBILITY_KEY, now + mobilityCooldown(yami));
			return true;
		}
		// The per-tick gap-closer chance is 1.2% plus 0.4% per variant, so 2.0% for the final arc.
		if (distance > 5.0 && distance < 12.0 && yami.getRandom().nextFloat() < 0.012F + variant(yami) * 0.004F) {
			startDashSequence(yami, pathsite(target.position().subtract(yami.position()), yami.getLookAngle()), 1, false, now);
			data.putLong(NEXT_MOBILITY_KEY, now + mobilityCooldown(yami));
			return true;
		}
		return false;
	}

	/**
	 * Only the horizontal direction is stored; the burst count is raised to at least 1, and the
	 * first burst is due immediately.
	 */
	private static void startDashSequence(Mob yami, Vec3 direction, int bursts, boolean dodgeAfterDash, long now) {
		var data = yami.getPersistentData();
		data.putDouble(DASH_DIRECTION_X_KEY, direction.x);
		data.putDouble(DASH_DIRECTION_Z_KEY, direction.z);
		data.putInt(DASH_BURSTS_KEY, Math.max(1, bursts));
		data.putLong(NEXT_DASH_BURST_KEY, now);
		data.putBoolean(DASH_FOLLOWUP_DODGE_KEY, dodgeAfterDash);
	}

	private static void clearDashState(CompoundTag data) {
		data.remove(DASH_BURSTS_KEY);
		data.remove(NEXT_DASH_BURST_KEY);
		data.remove(DASH_DIRECTION_X_KEY);
		data.remove(DASH_DIRECTION_Z_KEY);
		data.remove(DASH_FOLLOWUP_DODGE_KEY);
	}

	/**
	 * Sidesteps 1.12 blocks perpendicular to the line toward the target, on a random side; a
	 * blocked step is dropped silently.
	 */
	private static void performSideDodge(ServerLevel level, Mob yami, LivingEntity target) {
		var toward = pathsite(target.position().subtract(yami.position()), yami.getLookAngle());
		var side = new Vec3(-toward.z, 0.0, toward.x);
		if (yami.getRandom().nextBoolean())
			side = side.scale(-1.0);
		applyMobilityImpulse(level, yami, side, 1.12, false);
	}

	/**
	 * Particles and sound play only when the move succeeded; assault moves get more particles and
	 * a lower, louder burst sound.
	 */
	private static boolean applyMobilityImpulse(ServerLevel level, Mob yami, Vec3 direction, double horizontalSpeed, boolean assault) {
		if (!moveYami(level, yami, direction, horizontalSpeed, assault))
			return false;
		level.sendParticles(ParticleTypes.CLOUD, yami.getX(), yami.getY() + 0.18, yami.getZ(),
				assault ? 12 : 8, 0.26, 0.08, 0.26, assault ? 0.05 : 0.03);
		level.playSound(null, yami.getX(), yami.getY(), yami.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST,
				SoundSource.HOSTILE, assault ? 0.95F : 0.75F, assault ? 1.08F : 1.35F);
		return true;
	}

	// Moves Yami horizontally by the given distance; fails when blocked or when
	// the step would leave the ground over a drop.
	static boolean moveYami(ServerLevel level, Mob yami, Vec3 direction, double distance, boolean lunge) {
		// Flattening and normalizing here makes distance an exact horizontal length in blocks.
		direction = pathsite(direction, yami.getLookAngle());
		var displacement = direction.scale(distance);
		if (!level.noCollision(yami, yami.getBoundingBox().move(displacement)))
			return false;
		// Refuse to step off a ledge deeper than 1.1 blocks while on the ground.
		if (yami.onGround()
				&& level.noCollision(yami, yami.getBoundingBox().move(displacement).move(0.0, -1.1, 0.0)))
			return false;
		yami.getNavigation().stop();
		yami.setDeltaMovement(Vec3.ZERO);
		// The small downward component keeps a grounded mob in contact with the floor after the
		// move.
		yami.move(MoverType.SELF,
				new Vec3(displacement.x, yami.onGround() ? -0.04 : 0, displacement.z));
		yami.setDeltaMovement(Vec3.ZERO);
		// Setting hasImpulse and hurtMarked makes the server push the new position and motion to
		// clients, and resetting fallDistance stops the jump from counting as a fall.
		yami.hasImpulse = true;
		yami.hurtMarked = true;
		yami.fallDistance = 0.0F;
		return true;
	}

	/**
	 * Returns a horizontal unit vector: the candidate flattened, else the fallback flattened, else
	 * +Z. For example, (3, 5, 4) becomes (0.6, 0, 0.8).
	 */
	private static Vec3 pathsite(Vec3 candidate, Vec3 fallback) {
		var horizontal = new Vec3(candidate.x, 0.0, candidate.z);
		if (horizontal.lengthSqr() < 1.0E-6)
			horizontal = new Vec3(fallback.x, 0.0, fallback.z);
		return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
	}

	/**
	 * For example, the base form gets 96 to 130 ticks, the dark triad 82 to 116, and the final arc
	 * 68 to 102; the floor of 44 never binds for these three values.
	 */
	private static long mobilityCooldown(Mob yami) {
		return Math.max(44, 96 - variant(yami) * 14) + yami.getRandom().nextInt(35);
	}

	/**
	 * Needs both vanilla line of sight and an eye-to-eye block raycast that hits nothing; fluids
	 * are ignored.
	 */
	private static boolean hasClearSpellShot(ServerLevel level, Mob yami, LivingEntity target) {
		if (!yami.hasLineOfSight(target))
			return false;
		var result = level.clip(new ClipContext(yami.getEyePosition(), target.getEyePosition(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, yami));
		return result.getType() == HitResult.Type.MISS;
	}

	/**
	 * Returns NONE out of combat and during the first 40 ticks of a fight; otherwise it asks for a
	 * mana-zone placement and shows portal particles at its origin when there is one.
	 */
	private static CloverManaZoneProjectilePlacement manaZonePlacement(ServerLevel level, Mob yami, LivingEntity target) {
		long started = yami.getPersistentData().getLong(COMBAT_STARTED_KEY);
		if (started <= 0L || level.getGameTime() - started < 40L)
			return CloverManaZoneProjectilePlacement.NONE;
		var placement = CloverManaZoneProjectilePlacement.forMob(yami, target, 20 + variant(yami) * 6);
		placement.origin().ifPresent(position -> level.sendParticles(ParticleTypes.PORTAL,
				position.x, position.y, position.z, 16, 0.35, 0.35, 0.35, 0.02));
		return placement;
	}

	/**
	 * Prepares the static spawn context, then spawns; the finally block clears the context even if
	 * spawning throws, so it cannot leak into a later spawn. The isekai flag lengthens the
	 * slowdown and raises the last multiplier.
	 */
	static void spawnBlackBlade(ServerLevel level, Mob yami, LivingEntity target, float power, boolean isekai) {
		if (yami instanceof CloverYamiEntity swordsman)
			swordsman.showSpellCast();
		CloverSpellCastingSlowdown.apply(yami, isekai ? 1000 : 100, isekai ? 30 : 5);
		var placement = manaZonePlacement(level, yami, target);
		var direction = placement.directionOr(directionTo(yami, target));
		var origin = placement.originOr(yami.getEyePosition().add(direction.scale(1.1)));
		BlackBladeEntity.prepareTrapReflection(yami.getUUID(), origin, direction, power,
				isekai, 1.25F, isekai ? 1.28F : 1.0F);
		try {
			IxnetixModEntities.BLACK_BLADE.get().spawn(level, BlockPos.containing(yami.position()),
					MobSpawnType.MOB_SUMMONED);
		} finally {
			BlackBladeEntity.clearSpawnContext();
		}
	}

	static void spawnLightlessSlash(ServerLevel level, Mob yami, LivingEntity target, float power) {
		if (yami instanceof CloverYamiEntity swordsman)
			swordsman.showSpellCast();
		CloverSpellCastingSlowdown.apply(yami, 50, 5);
		var placement = manaZonePlacement(level, yami, target);
		var direction = placement.directionOr(directionTo(yami, target));
		var origin = placement.originOr(yami.getEyePosition().add(direction.scale(1.1)));
		LightlessSlashEntity.prepareTrapReflection(yami.getUUID(), origin, direction, power,
				1.32F, 1.0F, false, false);
		try {
			IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, BlockPos.containing(yami.position()),
					MobSpawnType.MOB_SUMMONED);
		} finally {
			LightlessSlashEntity.clearSpawnContext();
		}
	}

	/**
	 * Each of the five slashes gets its own prepare, spawn and clear cycle, because the context
	 * holds one projectile at a time.
	 */
	private static void spawnLightlessStorm(ServerLevel level, Mob yami, LivingEntity target, float power) {
		((CloverYamiEntity) yami).showSpellCast();
		CloverSpellCastingSlowdown.apply(yami, 750, 30);
		var base = directionTo(yami, target);
		// Five weaker slashes spread around the aim direction.
		for (int i = 0; i < 5; ++i) {
			// The aim is jittered by up to 0.17 horizontally and 0.11 vertically before
			// normalizing.
			var direction = base.add((yami.getRandom().nextDouble() - 0.5) * 0.34,
					(yami.getRandom().nextDouble() - 0.5) * 0.22,
					(yami.getRandom().nextDouble() - 0.5) * 0.34).normalize();
			LightlessSlashEntity.prepareTrapReflection(yami.getUUID(),
					yami.getEyePosition().add(direction.scale(1.1)), direction, power * 0.72F,
					1.15F, 0.9F, true, false);
			try {
				IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, BlockPos.containing(yami.position()),
						MobSpawnType.MOB_SUMMONED);
			} finally {
				LightlessSlashEntity.clearSpawnContext();
			}
		}
	}

	private static void spawnDimensionSlash(ServerLevel level, Mob yami, LivingEntity target, float power, boolean equinox) {
		((CloverYamiEntity) yami).showSpellCast();
		CloverSpellCastingSlowdown.apply(yami, equinox ? 2000 : 1500, equinox ? 100 : 50);
		var direction = directionTo(yami, target);
		// The slash starts 3 blocks in front of Yami's eyes along the aimed direction.
		DimensionSlashEntity.prepareTrapReflection(yami.getUUID(), yami.getEyePosition().add(direction.scale(3.0)),
				direction, power, equinox, false, false, 1.18F, equinox ? 1.32F : 1.0F);
		try {
			IxnetixModEntities.DIMENSION_SLASH.get().spawn(level, BlockPos.containing(yami.position()),
					MobSpawnType.MOB_SUMMONED);
		} finally {
			DimensionSlashEntity.clearSpawnContext();
		}
	}

	private static void spawnDeathThrust(ServerLevel level, Mob yami, LivingEntity target, float power) {
		((CloverYamiEntity) yami).showSpellCast();
		CloverSpellCastingSlowdown.apply(yami, 2500, 20);
		var direction = directionTo(yami, target);
		// The thrust starts 0.8 blocks ahead of the eyes.
		DeathThrustEntity.prepareTrapReflection(yami.getUUID(), yami.getEyePosition().add(direction.scale(0.8)),
				direction, power, 1.25F, 1.15F);
		try {
			IxnetixModEntities.DEATH_THRUST.get().spawn(level, BlockPos.containing(yami.position()),
					MobSpawnType.MOB_SUMMONED);
		} finally {
			DeathThrustEntity.clearSpawnContext();
		}
	}

	/**
	 * Sword action 4 is used; for example, power 1.36 with melee 8 gives min(13.6, 10) = 10.
	 */
	private static void performIaiSlash(ServerLevel level, Mob yami, LivingEntity target, float power) {
		// Capped at a quarter above normal melee damage.
		((CloverYamiEntity) yami).beginSwordAttack(4, target,
				Math.min(10.0F * power, meleeDamage(yami) * 1.25F));
	}

	/**
	 * For example, power 1.36 with melee 8 gives a finisher of min(10.88, 8) = 8 and a plain
	 * strike of min(8.16, 6) = 6.
	 */
	private static void performBluntStrike(ServerLevel level, Mob yami, LivingEntity target, float power, boolean finisher) {
		// The finisher scales from 8 per power and full melee damage, the plain strike
		// from 6 per power and three quarters of melee damage.
		((CloverYamiEntity) yami).beginSwordAttack(5, target,
				Math.min((finisher ? 8.0F : 6.0F) * power, meleeDamage(yami) * (finisher ? 1.0F : 0.75F)));
	}

	/**
	 * Leads the target by its velocity times min(4, distance / 1.5); for example, at 3 blocks away
	 * it aims 2 ticks ahead. If blocks cover the lead point it aims at the eyes, and a possessed
	 * Yami or a missing target uses the look direction.
	 */
	private static Vec3 directionTo(Mob yami, LivingEntity target) {
		if (target != null && !CloverPuppetBloodflow.possessed(yami)) {
			var player = target.getEyePosition()
					.add(target.getDeltaMovement().scale(Math.min(4.0, yami.distanceTo(target) / 1.5)));
			if (yami.level().clip(new ClipContext(yami.getEyePosition(), player, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, yami)).getType() != HitResult.Type.MISS)
				player = target.getEyePosition();
			var projectileDirection = player.subtract(yami.getEyePosition());
			return projectileDirection.lengthSqr() < 1.0E-6 ? yami.getLookAngle() : projectileDirection.normalize();
		}
		return yami.getLookAngle();
	}

	/**
	 * Sets the spell lock and makes sure melee waits at least 12 ticks, never shortening a later
	 * melee time that is already set.
	 */
	private static void setCastCooldown(Mob yami, long gameTime, int ticks) {
		yami.getPersistentData().putLong(CAST_UNTIL_KEY, gameTime + ticks);
		yami.getPersistentData().putLong(NEXT_MELEE_KEY,
				Math.max(yami.getPersistentData().getLong(NEXT_MELEE_KEY), gameTime + 12));
	}

	/**
	 * The final arc is checked first and returns 2, the dark triad returns 1, and any other type
	 * returns 0.
	 */
	private static int variant(Mob yami) {
		if (yami instanceof YamiFinalArcEntity)
			return 2;
		return yami instanceof YamiDarkTriadEntity ? 1 : 0;
	}

	public static boolean isYami(Entity entity) {
		return entity instanceof YamiEntity || entity instanceof YamiDarkTriadEntity
				|| entity instanceof YamiFinalArcEntity;
	}

	/**
	 * A player counts as very weak at progression level 6 or below, or with max mana under 220.
	 */
	private static boolean isVeryWeak(Player player) {
		return CloverProgressionData.level(player) <= 6 || CloverProgressionData.maxMana(player) < 220;
	}

	/**
	 * For example, 300 max health, 10 armor and variant 1 give 1500 + 80 + 1200 = 2780.
	 */
	private static double manaPresence(Mob yami) {
		return yami.getMaxHealth() * 5.0 + yami.getArmorValue() * 8.0 + variant(yami) * 1200.0;
	}

	/**
	 * Reads the mob's current living mana, capped by its max mana from the mob mana data.
	 */
	private static int yamiMana(Mob yami) {
		return CloverLivingMana.current(yami, CloverMobManaData.maxMana(yami));
	}
}
