/*
 * Extends the trap-casting Zora into a bodyguard for nearby allies. Two static event handlers feed
 * it. A player hurting an ally makes nearby guards target that player and remember the victim.
 * Incoming direct damage to an ally is redirected onto an armed guard standing close by.
 * protectedTarget links the pieces by resolving which ally an enemy threatens; chooseTrap,
 * counterOrigin and aiStep use it to cast traps around that ally, arm a secret counter, and step
 * between ally and enemy while braced.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverParalysisTrapHandler;
import net.ixnetix.network.CloverSealedCounter;
import net.ixnetix.network.CloverSecretCounterHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "ixnetix")
public class ZoraSpadeRaidEntity extends ZoraIdealeEntity {

	private static final EntityDataAccessor<Boolean> GUARD_STANCE = SynchedEntityData
		.defineId(ZoraSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * When a player who is neither in creative nor spectating deals positive damage, guards act if
	 * they are within 24 blocks, allied with the victim but not the attacker, and see both. Each
	 * such guard targets the attacker and records the victim.
	 */
	@SubscribeEvent
	public static void noticePlayerAttack(LivingDamageEvent.Post event) {
		if (!(event.getSource().getEntity() instanceof Player attacker) || attacker.isCreative()
			|| attacker.isSpectator() || event.getNewDamage() <= 0.0F) return;
		LivingEntity ally = event.getEntity();
		if (!(ally.level() instanceof ServerLevel level) || !ally.isAlive()) return;
		for (ZoraSpadeRaidEntity zora : level.getEntitiesOfClass(ZoraSpadeRaidEntity.class,
			ally.getBoundingBox().inflate(24.0), z -> !z.isNoAi() && z.isAlive() && z != ally
			&& z.isAlliedTo(ally) && !z.isAlliedTo(attacker)
			&& z.hasLineOfSight(ally) && z.hasLineOfSight(attacker))) {
			zora.recentlyAttackedAlly = ally;
			zora.setTarget(attacker);
		}
	}

	/**
	 * Game time after which SECRET may be cast again. It is an absolute tick, so it is saved to
	 * NBT.
	 */
	private long secretReadyAt;
	/**
	 * Set while a guard is absorbing a redirected hit, so guardAlly does not redirect that same
	 * hit again.
	 */
	private boolean takingGuardHit;
	/**
	 * Last ally seen hurt by a player, kept only while that hurt is under 100 ticks old.
	 */
	private LivingEntity recentlyAttackedAlly;

	public ZoraSpadeRaidEntity(EntityType<ZoraSpadeRaidEntity> type, Level level) {
		super(type, level);
		xpReward = 40;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(GUARD_STANCE, false);
	}

	public boolean guardStance() {
		return entityData.get(GUARD_STANCE);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Highest-priority target: any non-allied mob, checked at a random interval of 5, that
		// currently threatens an ally this guard can protect.
		targetSelector.addGoal(0, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false,
			enemy -> !isAlliedTo(enemy) && protectedTarget(enemy) != null));
	}

	/**
	 * Resolves the ally an enemy threatens: the enemy mob's own target, or else the remembered
	 * ally if the enemy hurt it within the last 100 ticks. The result must be an alive,
	 * non-spectator ally in the same level, other than this guard, within 24 blocks and in sight;
	 * otherwise it is null.
	 */
	private LivingEntity protectedTarget(LivingEntity enemy) {
		LivingEntity ally = enemy instanceof Mob mob ? mob.getTarget() : null;
		if (ally == null && recentlyAttackedAlly != null && recentlyAttackedAlly.getLastHurtByMob() == enemy
			&& recentlyAttackedAlly.tickCount - recentlyAttackedAlly.getLastHurtByMobTimestamp() < 100)
			ally = recentlyAttackedAlly;
		return ally != null && ally.level() == level() && ally != this
			&& ally.isAlive() && !ally.isSpectator() && isAlliedTo(ally)
			&& distanceToSqr(ally) <= 24.0 * 24.0 && hasLineOfSight(ally) ? ally : null;
	}

	/**
	 * Also allies with four further entity types, subject to the same assigned-opponent exception
	 * as the base.
	 */
	@Override
	public boolean isAlliedTo(Entity entity) {
		return super.isAlliedTo(entity)
			|| (!CloverCharacterCombat.assignedOpponent(this, entity)
			&& (entity instanceof SecreSwallowtailEntity || entity instanceof NachtFaustEntity
			|| entity instanceof NachtFinalArcEntity || entity instanceof FinralRoulacaseEntity));
	}

	@Override
	protected Trap chooseTrap(LivingEntity enemy, int mana) {
		LivingEntity ally = protectedTarget(enemy);
		// gap is the enemy's squared distance to the ally, or to this guard when there is none. An
		// enemy 5 blocks from the ally gives 25, inside the 49 limit for SECRET if 650 mana is
		// available and the cooldown is over.
		double gap = enemy.distanceToSqr(ally == null ? this : ally);
		if (gap <= 49.0 && mana >= Trap.SECRET.cost && level().getGameTime() >= secretReadyAt)
			return Trap.SECRET;
		// With an ally to protect, the base rule is bypassed: COUNTER beyond 6 blocks, PARALYSIS
		// nearer, and plantedCounter is ignored.
		if (ally != null) return gap > 36.0 ? Trap.COUNTER : Trap.PARALYSIS;
		return super.chooseTrap(enemy, mana);
	}

	/**
	 * Counter traps start at the ally's eyes, so the 2.5-block push in placeTrap sets them out
	 * from the ally toward the enemy.
	 */
	@Override
	protected Vec3 counterOrigin(LivingEntity enemy) {
		LivingEntity ally = protectedTarget(enemy);
		return ally == null ? super.counterOrigin(enemy) : ally.getEyePosition();
	}

	/**
	 * SECRET spawns no entity. It arms the secret counter and starts a 600-tick cooldown, and
	 * returning true makes the base aiStep charge 650 mana and wait 85 ticks.
	 */
	@Override
	protected boolean placeTrap(ServerLevel level, LivingEntity target, Trap trap) {
		if (trap != Trap.SECRET) return super.placeTrap(level, target, trap);
		CloverSecretCounterHandler.arm(this);
		secretReadyAt = level.getGameTime() + 600L;
		return true;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (level().isClientSide()) return;
		// Forgets the remembered ally once it dies, is removed, changes level, or its last hurt is
		// 100 or more ticks old.
		if (recentlyAttackedAlly != null && (!recentlyAttackedAlly.isAlive()
			|| recentlyAttackedAlly.isRemoved() || recentlyAttackedAlly.level() != level()
			|| recentlyAttackedAlly.tickCount - recentlyAttackedAlly.getLastHurtByMobTimestamp() >= 100))
			recentlyAttackedAlly = null;
		// A committed sealed counter keeps the guard stance on and skips repositioning.
		if (CloverSealedCounter.committed(this)) {
			entityData.set(GUARD_STANCE, true);
			return;
		}
		// Braced means armed with a target and not paralyzed; the synced flag exposes this to
		// clients through guardStance.
		boolean braced = !isNoAi() && getTarget() != null
			&& CloverSecretCounterHandler.armed(this) && !CloverParalysisTrapHandler.paralyzed(this);
		entityData.set(GUARD_STANCE, braced);
		// Once the counter has stored any damage, the guard stops repositioning.
		if (!braced || CloverSecretCounterHandler.stored(this) > 0.0F) return;
		// Step between the protected ally and the attacker
		LivingEntity ally = protectedTarget(getTarget());
		if (ally != null && tickCount % 5 == 0) {
			// Every 5 ticks the guard walks to a point 1.2 blocks from the ally toward the
			// attacker, at speed 1.35. With the ally at x=0 and the attacker at x=10, the guard
			// point is x=1.2.
			Vec3 between = getTarget().position().subtract(ally.position()).normalize();
			Vec3 guard = ally.position().add(between.scale(1.2));
			getNavigation().moveTo(guard.x, guard.y, guard.z, 1.35);
		}
	}

	/**
	 * Lowest priority makes this handler run after the other handlers for the event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void guardAlly(LivingIncomingDamageEvent event) {
		LivingEntity ally = event.getEntity();
		// Skips hits whose source entity is not the direct entity, such as projectiles. Also skips
		// hits from a mob that is targeting someone else, and hits on a guard already taking a
		// redirected hit, which stops the redirect from recursing.
		if (!(ally.level() instanceof ServerLevel level) || !(event.getSource().getEntity() instanceof LivingEntity attacker)
			|| event.getSource().getDirectEntity() != attacker
			|| attacker instanceof Mob mob && mob.getTarget() != ally
			|| ally instanceof ZoraSpadeRaidEntity other && other.takingGuardHit) return;
		// Candidate guards are within 3 blocks, target this attacker, protect this ally, can act
		// and see the attacker, and are armed with nothing stored yet.
		List<ZoraSpadeRaidEntity> guards = level.getEntitiesOfClass(ZoraSpadeRaidEntity.class,
			ally.getBoundingBox().inflate(3.0), z -> z != ally && z.getTarget() == attacker
			&& z.protectedTarget(attacker) == ally && !z.isNoAi()
			&& !CloverParalysisTrapHandler.paralyzed(z) && z.hasLineOfSight(attacker)
			&& z.distanceToSqr(ally) <= 9.0 && CloverSecretCounterHandler.armed(z)
			&& CloverSecretCounterHandler.stored(z) == 0.0F);
		guards.sort(Comparator.comparingDouble(z -> z.distanceToSqr(ally)));
		// The nearest guard that actually takes the hit absorbs it for the ally
		for (ZoraSpadeRaidEntity guard : guards) {
			// The flag is set before hurt because hurt raises this event again with the guard as
			// the victim.
			guard.takingGuardHit = true;
			try {
				// If a guard rejects the damage, the next nearest is tried. The first one that
				// accepts cancels the ally's damage, and if none accepts, the ally is hurt
				// normally.
				if (!guard.hurt(event.getSource(), event.getAmount())) continue;
				event.setCanceled(true);
				return;
			} finally {
				guard.takingGuardHit = false;
			}
		}
	}

	/**
	 * This class saves only secretReadyAt; recentlyAttackedAlly and takingGuardHit start empty
	 * after loading.
	 */
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putLong("ZoraSecretReadyAt", secretReadyAt);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		secretReadyAt = tag.getLong("ZoraSecretReadyAt");
	}

	/**
	 * Allows spawning for any reason other than natural spawning or chunk generation, subject to
	 * the standard mob spawn rules.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.ZORA_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			(type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
				&& reason != MobSpawnType.CHUNK_GENERATION && Mob.checkMobSpawnRules(type, level, reason, pos, random),
			RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Builds on the base Zora attributes with higher health, armor, damage and speed.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return ZoraIdealeEntity.createAttributes().add(Attributes.MAX_HEALTH, 185.0)
			.add(Attributes.ARMOR, 7.0).add(Attributes.ATTACK_DAMAGE, 9.0)
			.add(Attributes.MOVEMENT_SPEED, 0.33);
	}
}
