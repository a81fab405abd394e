/*
 * Runs a boss monster that fights players with timed buffs and wind-up attacks, and that goes
 * through a one-time awakening when its health first falls below a quarter. During the awakening
 * it stands still, takes no damage from most sources and heals back to full over 50 ticks. After
 * that it gains a roar and a stinger attack. The awakening counter, the current attack and three
 * buff end-times are synced entity data, so the client can read them. The Brawl goal picks moves
 * and times them on the server, and a static damage handler keeps the boss alive until the
 * awakening starts.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverBearClawSwipe;
import net.ixnetix.network.CloverChimerasRoar;
import net.ixnetix.network.CloverDemonBeastPayload;
import net.ixnetix.network.CloverDemonPorcupinesStingers;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public class VettoEntity extends Monster {
	/**
	 * Boss bar seen by every player tracking the entity; tick updates its progress and name from
	 * health each server tick.
	 */
	private final ServerBossEvent encounterBar = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

	@Override
	public void startSeenByPlayer(ServerPlayer sp) {
		super.startSeenByPlayer(sp);
		encounterBar.addPlayer(sp);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer sp) {
		super.stopSeenByPlayer(sp);
		encounterBar.removePlayer(sp);
	}

	public VettoEntity(EntityType<VettoEntity> type, Level world) {
		super(type, world);
		this.xpReward = 75;
		setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Brawl holds the MOVE and LOOK flags at priority 1, so only FloatGoal outranks it;
		// revenge targeting (3) is checked before the nearest-player search (4).
		this.goalSelector.addGoal(1, new Brawl());
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Player.class, true));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	/**
	 * Awakening counter: 0 before the awakening, 1 to 50 while it runs, and COMPLETE (51) once it
	 * has finished; OPEN_EYE is the step where the second stage begins.
	 */
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(VettoEntity.class, EntityDataSerializers.INT);
	private static final int OPEN_EYE = 11;
	private static final int COMPLETE = 51;
	/**
	 * Each timer holds the game time at which a buff ends, and a buff counts as active while the
	 * current game time is below it; the default 0 reads as expired.
	 */
	private static final EntityDataAccessor<Long> CLAW_END = syncedTime();
	private static final EntityDataAccessor<Long> CHARGE_END = syncedTime();
	private static final EntityDataAccessor<Long> ARMOR_END = syncedTime();
	private static final ResourceLocation RHINO = ResourceLocation.parse("ixnetix:vetto_rhino");

	private static EntityDataAccessor<Long> syncedTime() {
		return SynchedEntityData.defineId(VettoEntity.class, EntityDataSerializers.LONG);
	}

	public boolean bearClaws() {
		return active(CLAW_END);
	}

	public boolean charging() {
		return active(CHARGE_END);
	}

	public boolean armored() {
		return active(ARMOR_END);
	}

	/**
	 * Every buff reads as inactive during the awakening, even if its end time has not passed yet.
	 */
	private boolean active(EntityDataAccessor<Long> timer) {
		return !regenerating() && level().getGameTime() < this.entityData.get(timer);
	}

	/**
	 * For example, activating at game time 1000 for 70 ticks stores 1070, so the buff holds for
	 * ticks 1000 to 1069.
	 */
	private void activate(EntityDataAccessor<Long> timer, int duration) {
		this.entityData.set(timer, level().getGameTime() + duration);
	}

	/**
	 * The client reads the pose by ordinal through ACTION, so this order is what both sides agree
	 * on.
	 */
	public enum Attack {
		NONE,
		ROAR,
		STINGERS,
		JAB,
		HOOK,
		SLAM
	}

	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(VettoEntity.class, EntityDataSerializers.INT);
	/**
	 * Server-side copy of the current attack; releaseAt is the tickCount at which the wind-up ends
	 * and the move lands.
	 */
	private Attack attack = Attack.NONE;
	private int releaseAt;

	public Attack combatPose() {
		return Attack.values()[this.entityData.get(ACTION)];
	}

	private void setAttack(Attack move) {
		this.attack = move;
		this.entityData.set(ACTION, move.ordinal());
	}

	@Override
	public void travel(Vec3 input) {
		// Clears horizontal speed and ignores steering input while the awakening runs or a roar
		// winds up, keeping vertical speed so gravity still applies.
		if (regenerating() || attack == Attack.ROAR) {
			setDeltaMovement(0, getDeltaMovement().y, 0);
			super.travel(Vec3.ZERO);
		} else {
			super.travel(input);
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(PHASE, 0);
		builder.define(ACTION, 0);
		builder.define(CLAW_END, 0L);
		builder.define(CHARGE_END, 0L);
		builder.define(ARMOR_END, 0L);
	}

	public int awakeningTick() {
		return this.entityData.get(PHASE);
	}

	public boolean evilEyeOpen() {
		return awakeningTick() >= OPEN_EYE;
	}

	public boolean regenerating() {
		// True only for counter values 1 to 50.
		return awakeningTick() > 0 && awakeningTick() < COMPLETE;
	}

	/**
	 * Returns 1 outside the awakening, and also before it. During it, the value grows from step 11
	 * over 40 ticks: at step 31 with partialTick 0, (31-11)/40 = 0.5. Earlier steps go negative
	 * and clamp to 0.
	 */
	public float armGrowth(float partialTick) {
		if (!regenerating())
			return 1;
		return Math.clamp((awakeningTick() - OPEN_EYE + partialTick) / 40.0F, 0, 1);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("VettoAwakening", awakeningTick());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Clamps saved values into 0..51; a missing key reads as 0, which means not yet awakened.
		this.entityData.set(PHASE, Math.clamp(tag.getInt("VettoAwakening"), 0, COMPLETE));
	}

	// Keeps Vetto alive at 1 health before the awakening and immune while it runs
	@SubscribeEvent
	public static void protectTransition(LivingDamageEvent.Pre event) {
		// Damage that bypasses invulnerability is left untouched.
		if (!(event.getEntity() instanceof VettoEntity vetto))
			return;
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		// Armor cuts damage to 60% unless the source bypasses effects; this runs before the checks
		// below, so those checks see the reduced amount.
		if (vetto.armored() && !event.getSource().is(DamageTypeTags.BYPASSES_EFFECTS))
			event.setNewDamage(event.getNewDamage() * 0.6F);
		if (vetto.regenerating()) {
			event.setNewDamage(0);
		} else if (vetto.awakeningTick() == 0 && event.getNewDamage() >= vetto.getHealth()) {
			event.setNewDamage(Math.max(0, vetto.getHealth() - 1));
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide()) {
			encounterBar.setProgress(getHealth() / getMaxHealth());
			encounterBar.setName(this.getDisplayName());
		}
		// Everything below runs only on the server.
		if (!(level() instanceof ServerLevel serverLevel))
			return;
		if (!isAlive())
			return;
		// The knockback bonus is removed once the armor timer has run out, or as soon as the
		// awakening starts, since armored() is false then.
		if (!armored() && getAttribute(Attributes.KNOCKBACK_RESISTANCE).hasModifier(RHINO))
			getAttribute(Attributes.KNOCKBACK_RESISTANCE).removeModifier(RHINO);
		int phase = awakeningTick();
		// Starts the awakening only from counter 0; with 210 max health, that means health under
		// 52.5.
		if (phase == 0 && getHealth() < getMaxHealth() * 0.25F) {
			this.entityData.set(PHASE, 1);
			getNavigation().stop();
			playSound(SoundEvents.RAVAGER_HURT, 1, 0.75F);
		} else if (regenerating()) {
			// Advances the counter one step per tick, so steps 1 to 51 take 50 ticks.
			this.entityData.set(PHASE, ++phase);
			// When the counter reaches OPEN_EYE, a 40-tick effect is sent to tracking clients and
			// a sound plays.
			if (phase == OPEN_EYE)
				circle(40);
			if (phase == OPEN_EYE)
				playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1, 0.65F);
			if (phase >= OPEN_EYE) {
				double yaw = Math.toRadians(this.yBodyRot);
				double growth = armGrowth(0);
				// Particles sit behind the body, turned by body yaw, and drop 0.55 blocks as the
				// arm grows.
				serverLevel.sendParticles(ParticleTypes.WITCH, getX() - 0.48 * Math.cos(yaw), getY() + 1.42 - 0.55 * growth, getZ() - 0.48 * Math.sin(yaw), 3, 0.12, 0.12, 0.12, 0.015);
				if (phase == COMPLETE) {
					setHealth(getMaxHealth());
				} else if ((phase - OPEN_EYE) % 5 == 0) {
					// Heals on steps 11, 16, ..., 46, each time by a share of the missing health:
					// 5/45 at step 11, 5/40 at step 16, 5/10 at step 46. Step 51 then sets health
					// to full.
					heal((getMaxHealth() - getHealth()) * 5.0F / (COMPLETE - phase + 5));
				}
			}
		}
	}

	private void circle(int ticks) {
		// Sends the entity UUID and a tick count to every client tracking this entity.
		PacketDistributor.sendToPlayersTrackingEntity(this, new CloverDemonBeastPayload(this.getUUID(), ticks));
	}

	/**
	 * Runs one attack at a time. Cooldowns are kept as tickCount deadlines, and a shared
	 * nextStrike gap stops moves from following each other too quickly.
	 */
	private final class Brawl extends Goal {
		private int nextStrike;
		private int nextRoar;
		private int nextStingers;
		private int nextCharge;
		private int nextClaw;
		private int nextArmor;
		private int nextDodge;
		private int nextPath;
		private int combo;
		private LivingEntity committedTarget;

		Brawl() {
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		/**
		 * With no canContinueToUse override, the goal stops as soon as any of these conditions
		 * fails, including when the awakening starts.
		 */
		public boolean canUse() {
			return VettoEntity.this.getTarget() != null && VettoEntity.this.getTarget().isAlive() && !VettoEntity.this.regenerating() && !CloverRestraintGate.blocked(VettoEntity.this);
		}

		public boolean requiresUpdateEveryTick() {
			return true;
		}

		/**
		 * Cancels any wind-up and resets the melee combo.
		 */
		public void stop() {
			VettoEntity.this.getNavigation().stop();
			VettoEntity.this.setAttack(Attack.NONE);
			committedTarget = null;
			combo = 0;
		}

		public void tick() {
			LivingEntity target = VettoEntity.this.getTarget();
			if (target == null)
				return;
			VettoEntity.this.getLookControl().setLookAt(target, 60, 60);
			// During a wind-up no new decisions are made; the move is cancelled if the target
			// changes, and lands once releaseAt is reached.
			if (VettoEntity.this.attack != Attack.NONE) {
				if (target != committedTarget) {
					stop();
				} else if (VettoEntity.this.tickCount >= VettoEntity.this.releaseAt) {
					release(target);
				}
				return;
			}
			// Re-paths every 5 ticks, at speed factor 1.65 while charging, 1.27 after the eye
			// opens, and 1.16 otherwise.
			if (VettoEntity.this.tickCount >= nextPath) {
				VettoEntity.this.getNavigation().moveTo(target, VettoEntity.this.charging() ? 1.65 : VettoEntity.this.evilEyeOpen() ? 1.27 : 1.16);
				nextPath = VettoEntity.this.tickCount + 5;
			}
			// Without line of sight the boss only chases.
			if (!VettoEntity.this.hasLineOfSight(target))
				return;
			double range = VettoEntity.this.distanceTo(target);
			if (dodge(target, range))
				return;
			if (VettoEntity.this.tickCount < nextStrike)
				return;
			// Only the first move whose conditions hold fires each tick, in this order: roar,
			// stingers, armor, charge, claw, melee.
			if (VettoEntity.this.evilEyeOpen() && range <= 10 && VettoEntity.this.tickCount >= nextRoar) {
				prepare(Attack.ROAR, target, 16);
				nextRoar = VettoEntity.this.tickCount + 120;
			} else if (VettoEntity.this.evilEyeOpen() && range >= 2.8 && range <= 16 && VettoEntity.this.tickCount >= nextStingers) {
				prepare(Attack.STINGERS, target, 18);
				nextStingers = VettoEntity.this.tickCount + 100;
			} else if (VettoEntity.this.tickCount >= nextArmor && (VettoEntity.this.hurtTime > 0 || range <= 5)) {
				VettoEntity.this.activate(ARMOR_END, 70);
				VettoEntity.this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).addOrUpdateTransientModifier(new AttributeModifier(RHINO, 0.6, AttributeModifier.Operation.ADD_VALUE));
				VettoEntity.this.playSound(SoundEvents.IRON_GOLEM_REPAIR, 1, 0.7F);
				nextArmor = VettoEntity.this.tickCount + 180;
				nextStrike = VettoEntity.this.tickCount + 3;
			} else if (range > 3 && range <= 18 && VettoEntity.this.onGround() && VettoEntity.this.tickCount >= nextCharge) {
				VettoEntity.this.activate(CHARGE_END, 32);
				// Horizontal push of 0.85 toward the target plus a 0.12 hop; the charge flag also
				// raises path speed for 32 ticks.
				Vec3 dash = target.position().subtract(VettoEntity.this.position()).multiply(1, 0, 1).normalize().scale(0.85);
				VettoEntity.this.push(dash.x, 0.12, dash.z);
				VettoEntity.this.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 1.25F);
				nextCharge = VettoEntity.this.tickCount + 70;
				nextStrike = VettoEntity.this.tickCount + 4;
			} else if (range <= 9 && VettoEntity.this.tickCount >= nextClaw) {
				// The claw buff lasts 65 ticks and multiplies melee damage by 1.25 in release.
				VettoEntity.this.activate(CLAW_END, 65);
				face(target);
				VettoEntity.this.swing(InteractionHand.MAIN_HAND);
				CloverBearClawSwipe.launch(VettoEntity.this, 2);
				nextClaw = VettoEntity.this.tickCount + 85;
				nextStrike = VettoEntity.this.tickCount + 8;
			} else if (range <= 3) {
				// The combo cycles jab, hook, slam; the slam winds up for 9 ticks and the others
				// for 4.
				Attack strike = switch (combo) {
					case 2 -> Attack.SLAM;
					case 1 -> Attack.HOOK;
					default -> Attack.JAB;
				};
				prepare(strike, target, strike == Attack.SLAM ? 9 : 4);
			}
		}

		private void face(LivingEntity target) {
			VettoEntity.this.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
		}

		/**
		 * Stingers keep a slow approach at 0.38 during the wind-up, while every other move stops
		 * moving. Roar and stingers send a client effect lasting 4 ticks longer than the wind-up,
		 * and the melee moves swing a hand instead.
		 */
		private void prepare(Attack move, LivingEntity target, int windup) {
			VettoEntity.this.setAttack(move);
			committedTarget = target;
			VettoEntity.this.releaseAt = VettoEntity.this.tickCount + windup;
			if (move == Attack.STINGERS) {
				VettoEntity.this.getNavigation().moveTo(target, 0.38);
			} else {
				VettoEntity.this.getNavigation().stop();
			}
			if (move == Attack.ROAR || move == Attack.STINGERS) {
				VettoEntity.this.circle(windup + 4);
			} else {
				VettoEntity.this.swing(move == Attack.HOOK ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			}
		}

		private void release(LivingEntity target) {
			Attack move = VettoEntity.this.attack;
			// Clears the attack first so the next tick can choose again, and re-paths right away.
			VettoEntity.this.setAttack(Attack.NONE);
			nextPath = VettoEntity.this.tickCount;
			// The cooldown is 16 ticks after a slam and 8 after any other move.
			nextStrike = VettoEntity.this.tickCount + (move == Attack.SLAM ? 16 : 8);
			if (!VettoEntity.this.hasLineOfSight(target)) {
				combo = 0;
				return;
			}
			face(target);
			if (move == Attack.ROAR) {
				CloverChimerasRoar.cast(VettoEntity.this, 0.9F, 1);
				return;
			}
			if (move == Attack.STINGERS) {
				CloverDemonPorcupinesStingers.release(VettoEntity.this, 1, 1);
				return;
			}
			// Reach is checked when the move lands, not when it starts; a target farther than 3.1
			// blocks makes the swing miss and resets the combo.
			if (VettoEntity.this.distanceTo(target) > 3.1) {
				combo = 0;
				return;
			}
			// With the base attack damage of 9, a slam deals 9 × 1.8 = 16.2, or 20.25 with the
			// claw buff.
			float multiplier = move == Attack.SLAM ? 1.8F : move == Attack.HOOK ? 1.25F : 1;
			if (VettoEntity.this.bearClaws())
				multiplier *= 1.25F;
			if (target.hurt(VettoEntity.this.damageSources().mobAttack(VettoEntity.this), (float) VettoEntity.this.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier)) {
				if (move == Attack.SLAM) {
					target.knockback(0.85, VettoEntity.this.getX() - target.getX(), VettoEntity.this.getZ() - target.getZ());
					((ServerLevel) VettoEntity.this.level()).sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(), 12, 0.3, 0.3, 0.3, 0.1);
					VettoEntity.this.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1, 0.75F);
				}
				// The combo only advances when hurt() accepts the hit.
				combo = (combo + 1) % 3;
			}
		}

		private boolean dodge(LivingEntity target, double range) {
			// A dodge needs the target within 5 blocks, the boss on the ground and off cooldown,
			// and either the target swinging or the boss recently hurt.
			if (range > 5 || !VettoEntity.this.onGround() || VettoEntity.this.tickCount < nextDodge || (!target.swinging && VettoEntity.this.hurtTime <= 0))
				return false;
			// The 12-tick retry delay is set before the roll, so a failed 60% roll also waits
			// before trying again.
			nextDodge = VettoEntity.this.tickCount + 12;
			if (VettoEntity.this.random.nextFloat() > 0.4F)
				return false;
			Vec3 forward = target.position().subtract(VettoEntity.this.position()).multiply(1, 0, 1).normalize();
			// Picks a sideways direction at right angles to the target at random, then tries it
			// and its opposite.
			Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(VettoEntity.this.random.nextBoolean() ? 1 : -1);
			for (int sign : new int[]{1, -1}) {
				Vec3 step = side.scale(sign);
				AABB destination = VettoEntity.this.getBoundingBox().move(step);
				// The path must be free and there must be ground below the landing spot
				if (!VettoEntity.this.level().noCollision(VettoEntity.this, VettoEntity.this.getBoundingBox().expandTowards(step)) || VettoEntity.this.level().noCollision(VettoEntity.this, destination.move(0, -1, 0)))
					continue;
				VettoEntity.this.getNavigation().stop();
				// Leaps sideways at 0.58 with a 0.08 lift, then waits 50 ticks before the next
				// dodge and 5 before the next strike.
				VettoEntity.this.setDeltaMovement(step.scale(0.58).add(0, 0.08, 0));
				nextDodge = VettoEntity.this.tickCount + 50;
				nextStrike = VettoEntity.this.tickCount + 5;
				return true;
			}
			return false;
		}
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Looks up the sound event in the registry by its id.
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any earlier placement rule with a ground spawn check that passes
		// CloverCharacterSpawning a filter matching this entity type.
		event.register(IxnetixModEntities.VETTO.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) ->
						CloverCharacterSpawning.check(entityType, world, reason, pos, random, mob -> mob instanceof VettoEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
		// Starts from the default mob attributes and adds 210 health, 10 armor, 9 attack damage, a
		// 48-block follow range and a 1.1-block step height.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 210);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.1);
		return builder;
	}
}
