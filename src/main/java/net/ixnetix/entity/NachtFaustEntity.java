/*
 * Server-side combat for a hostile mob that takes on combinations of four union forms, stored as a
 * synced bitmask and paid for with mana, both to switch and per second to keep. aiStep drives each
 * tick: with no valid target it drops the form and regains mana. Otherwise it charges upkeep, asks
 * assess to pick a form from the target's height, weapon, speed and recent damage, then runs the
 * abilities of the current form, each gated by an absolute game-time cooldown field. hurt records
 * whether hits were heavy melee or ranged, which feeds that choice, and in FELIS form it may
 * cancel a hit with a sidestep. Of the cooldowns, only hunt, double union and monument are saved.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverDarkGardenHandler;
import net.ixnetix.network.CloverDevilStatePayload;
import net.ixnetix.network.CloverDoppelganger;
import net.ixnetix.network.CloverHuntingGroundHandler;
import net.ixnetix.network.CloverMonumentHandler;
import net.ixnetix.network.CloverNachtDevilHandler;
import net.ixnetix.network.CloverShadowRestraintHandler;
import net.ixnetix.network.CloverShadowServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class NachtFaustEntity extends Monster {
	/**
	 * Single-bit form flags combined with OR; a mask of 0 means no form, and Integer.bitCount of
	 * the mask gives how many forms are active.
	 */
	public static final int CANIS = 1, EQUUS = 2, FELIS = 4, GALLUS = 8;
	/**
	 * Synced so the form mask reaches tracking clients; it defaults to 0.
	 */
	private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(NachtFaustEntity.class, EntityDataSerializers.INT);
	/**
	 * One modifier id shared by all three boosted attributes, so each attribute carries at most
	 * one union modifier.
	 */
	private static final ResourceLocation UNION = ResourceLocation.parse("ixnetix:nacht_npc_union");
	protected long nextSwitch;
	/**
	 * crowAt, recentRanged and recentHeavy start at -1000, so the 100-tick heavy and ranged
	 * windows are closed at first and the elapsed crow time sent by syncPack is large rather than
	 * near zero.
	 */
	private long doubleEnds, doubleReady, nextBind, nextCrow, crowAt = -1000, nextStep, nextDodge, nextPack, nextMonument, recentRanged = -1000, recentHeavy = -1000;
	private static final int TRAVEL_COST = CloverMagicBalance.cost("shadow", 0);
	private static final int RESTRAINT_COST = CloverMagicBalance.cost("shadow", 2);
	private static final int MONUMENT_COST = CloverMagicBalance.cost("shadow", 7);
	private static final int HUNT_COST = CloverMagicBalance.cost("shadow", 4);
	private long nextHunt;
	private int packTurn;

	public NachtFaustEntity(EntityType<? extends NachtFaustEntity> type, Level world) {
		super(type, world);
		xpReward = 55;
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(FORM, 0); }
	public int unionMask() { return entityData.get(FORM); }
	public boolean hasForm(int bit) { return (unionMask() & bit) != 0; }

	@Override protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Melee is suppressed while any restraint, paralysis, monument or garden capture holds
		// this entity.
		goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.08, true) {
			@Override public boolean canUse() { return !disabled() && super.canUse(); }
			@Override public boolean canContinueToUse() { return !disabled() && super.canContinueToUse(); }
		});
		goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8));
		goalSelector.addGoal(6, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Targets natural enemies, or any non-allied mob whose current target is an ally of this
		// entity.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
				e -> naturalEnemy(e) || e instanceof Mob mob && mob.getTarget() != null && mob.getTarget() != this && isAlliedTo(mob.getTarget()) && !isAlliedTo(e)));
	}
	/** 盗賊とバニラのモンスターを自然な敵とみなす。 */
	private boolean naturalEnemy(LivingEntity e) {
		return e instanceof BanditEntity || e instanceof Monster
				&& BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("minecraft");
	}
	@Override public boolean isAlliedTo(Entity e) {
		// An assigned opponent is never treated as an ally, even if it is one of the listed ally
		// kinds.
		return super.isAlliedTo(e) || !CloverCharacterCombat.assignedOpponent(this, e) && (AstaEntity.isProtectedAlly(e)
				|| e instanceof SecreSwallowtailEntity || e instanceof FinralRoulacaseEntity || e instanceof NachtFinalArcEntity);
	}
	/**
	 * A threat is a valid, non-allied entity that is the current target, or a mob targeting this
	 * entity or one of its allies.
	 */
	public boolean threat(LivingEntity e) {
		return CloverCharacterCombat.valid(this, e) && !isAlliedTo(e)
				&& (e == getTarget() || e instanceof Mob mob && (mob.getTarget() == this || mob.getTarget() != null && isAlliedTo(mob.getTarget())));
	}
	private boolean disabled() {
		return CloverShadowRestraintHandler.restrained(this) || CloverNachtDevilHandler.paralyzed(this)
				|| CloverMonumentHandler.bound(this) || CloverDarkGardenHandler.captured(this);
	}
	protected int mana() { return CloverLivingMana.current(this, CloverMobManaData.maxMana(this)); }
	/**
	 * All or nothing: with 250 mana, pay(300) returns false and leaves mana at 250.
	 */
	protected boolean pay(int amount) {
		int current = mana();
		if (current < amount) return false;
		CloverLivingMana.set(this, current - amount);
		return true;
	}
	/**
	 * Removing before adding lets repeated calls replace the bonus rather than stack it, and a
	 * value of 0 just clears it; createAttributes supplies all three attributes passed here.
	 */
	private void modifier(Holder<Attribute> attr, double value, AttributeModifier.Operation operation) {
		AttributeInstance instance = getAttribute(attr);
		instance.removeModifier(UNION);
		if (value != 0) instance.addTransientModifier(new AttributeModifier(UNION, value, operation));
	}
	/**
	 * The early return matters because aiStep calls transform(0) every idle tick, and each real
	 * change spawns 32 particles and plays a sound. Example: CANIS|EQUUS gives +20% attack and +1
	 * knockback resistance, with no speed change.
	 */
	protected void transform(int mask) {
		if (unionMask() == mask) return;
		entityData.set(FORM, mask);
		modifier(Attributes.MOVEMENT_SPEED, hasForm(FELIS) ? 0.65 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		modifier(Attributes.ATTACK_DAMAGE, hasForm(CANIS) || hasForm(FELIS) ? 0.2 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		modifier(Attributes.KNOCKBACK_RESISTANCE, hasForm(EQUUS) ? 1 : 0, AttributeModifier.Operation.ADD_VALUE);
		mist(position(), 32);
		playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1, 0.65F);
	}
	/**
	 * Checks run in priority order. A target more than 3 blocks up and off the ground, or 3 or
	 * more threats, gives GALLUS. Otherwise heavy damage taken in the last 100 ticks (or target
	 * attack of at least 12) within 10 blocks gives EQUUS. Otherwise ranged behaviour, distance
	 * over 16 blocks, or horizontal speed above about 0.42 blocks per tick gives FELIS; failing
	 * all of these, CANIS.
	 */
	private int select(LivingEntity target, long now, int threats) {
		boolean airborne = target.getY() > getY() + 3 && !target.onGround();
		boolean heavy = now - recentHeavy < 100 || target.getAttribute(Attributes.ATTACK_DAMAGE) != null
				&& target.getAttributeValue(Attributes.ATTACK_DAMAGE) >= 12;
		boolean ranged = target instanceof RangedAttackMob || target.getMainHandItem().getItem() instanceof ProjectileWeaponItem || now - recentRanged < 100;
		if (airborne || threats >= 3) return GALLUS;
		if (heavy && distanceToSqr(target) < 100) return EQUUS;
		return ranged || distanceToSqr(target) > 256 || target.getDeltaMovement().horizontalDistanceSqr() > 0.18 ? FELIS : CANIS;
	}
	protected void assess(ServerLevel level, LivingEntity target, long now) {
		// The threat count covers a box grown by 13 blocks on each side and also feeds the crisis
		// test.
		int threats = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(13), this::threat).size();
		chooseUnion(target, now, threats, select(target, now, threats));
	}
	protected void chooseUnion(LivingEntity target, long now, int threats, int required) {
		// With 340 max health, a crisis means health at or below 119, or 3 or more threats and
		// health under 221.
		boolean crisis = getHealth() <= getMaxHealth() * 0.35 || threats >= 3 && getHealth() < getMaxHealth() * 0.65;
		// An active double union is locked in until doubleEnds.
		if (Integer.bitCount(unionMask()) == 2 && now < doubleEnds) return;
		// A crisis buys a two-form union for 600 mana: melee picks pair CANIS with EQUUS, the rest
		// pair FELIS with GALLUS. It lasts 160 ticks with a 600-tick cooldown, and nextSwitch is
		// pushed to its end so no single switch cuts it short.
		if (crisis && now >= doubleReady && pay(600)) {
			int pair = required == EQUUS || required == CANIS ? CANIS | EQUUS : FELIS | GALLUS;
			transform(pair);
			doubleEnds = now + 160;
			doubleReady = now + 600;
			nextSwitch = doubleEnds;
		} else {
			// Single switches cost 300 mana at least 50 ticks apart; if payment fails the form
			// drops to none and the 50-tick wait still applies.
			if (now < nextSwitch) return;
			if (unionMask() != required) {
				if (pay(300)) transform(required);
				else transform(0);
				nextSwitch = now + 50;
			}
		}
	}

	@Override public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel level)) return;
		// While the doppelganger cast runs, movement stops and nothing else in this method runs.
		if (CloverDoppelganger.casting(this)) {
			getNavigation().stop();
			return;
		}
		long now = level.getGameTime();
		LivingEntity target = getTarget();
		// Idle branch: clearing nextSwitch lets the next valid target be assessed at once, and
		// mana regenerates by 55 per second up to the maximum.
		if (isNoAi() || !isAlive() || !CloverCharacterCombat.valid(this, target) || isAlliedTo(target)) {
			transform(0);
			nextSwitch = 0;
			if (!isNoAi() && tickCount % 20 == 0) CloverLivingMana.set(this, Math.min(CloverMobManaData.maxMana(this), mana() + 55));
			return;
		}
		// Upkeep per second by active form count: 20 for one, 50 for two, 95 for three, 160 for
		// four; failing to pay drops the form and holds off single switches for 60 ticks.
		if (unionMask() != 0 && tickCount % 20 == 0) {
			int upkeep = switch (Integer.bitCount(unionMask())) {
				case 4 -> 160;
				case 3 -> 95;
				case 2 -> 50;
				default -> 20;
			};
			if (!pay(upkeep)) {
				transform(0);
				nextSwitch = now + 60;
				return;
			}
		}
		// Upkeep is charged before this check, so a disabled entity still pays for its form.
		if (disabled()) {
			getNavigation().stop();
			return;
		}
		// Reassesses every 10 ticks, or immediately when formless and switching is allowed.
		if (tickCount % 10 == 0 || unionMask() == 0 && now >= nextSwitch) assess(level, target, now);
		if (unionMask() == 0) return;
		boolean visible = hasLineOfSight(target);
		// Only the exact FELIS|GALLUS mask casts the monument; mana is checked first but paid only
		// if the cast succeeds, and the early return skips every other ability this tick.
		if (unionMask() == (FELIS | GALLUS) && now >= nextMonument && getHealth() > 16 && visible && mana() >= MONUMENT_COST
				&& CloverMonumentHandler.cast(this, target)) {
			pay(MONUMENT_COST);
			nextMonument = now + 1200;
			swing(InteractionHand.MAIN_HAND);
			return;
		}
		if (hasForm(GALLUS)) {
			// GALLUS lift: toward a target more than 1 block higher within 32 blocks, velocity is
			// damped to 70% and pushed 0.18 up and toward the target, and fall damage is reset.
			if (target.getY() > getY() + 1 && visible && distanceToSqr(target) < 1024) {
				Vec3 lift = target.position().subtract(position()).normalize();
				setDeltaMovement(getDeltaMovement().scale(0.7).add(lift.x * 0.18, 0.18, lift.z * 0.18));
				fallDistance = 0;
			}
			// The crow costs 80 mana and stuns every visible threat within 12 blocks, with a
			// 160-tick cooldown; syncPack then sends the new crowAt with an empty echo list.
			if (visible && distanceToSqr(target) <= 144 && now >= nextCrow && pay(80)) {
				for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(12), this::threat))
					if (distanceToSqr(nearby) <= 144 && hasLineOfSight(nearby)) CloverNachtDevilHandler.stun(this, nearby);
				crowAt = now;
				nextCrow = now + 160;
				syncPack(List.of(), now);
				playSound(SoundEvents.PHANTOM_AMBIENT, 1.5F, 0.55F);
			}
		}
		// The hunting ground is saved for tough targets (max health 100 or more) or when this
		// entity is below 60% health.
		if (hasForm(CANIS) && visible && distanceToSqr(target) <= 256 && now >= nextHunt
				&& (target.getMaxHealth() >= 100 || getHealth() < getMaxHealth() * 0.6) && mana() >= HUNT_COST && CloverHuntingGroundHandler.cast(this)) {
			pay(HUNT_COST);
			nextHunt = now + 800;
			swing(InteractionHand.MAIN_HAND);
		}
		// Pack attacks run every 5 ticks even out of sight, because pack checks sight itself and
		// must still sync an empty echo list.
		if (hasForm(CANIS) && tickCount % 5 == 0) pack(level, target, now);
		if (!visible) return;
		// Binding reaches 24 blocks, is skipped on paralyzed targets, and has a 160-tick cooldown.
		if (now >= nextBind && distanceToSqr(target) <= 576 && !CloverNachtDevilHandler.paralyzed(target) && mana() >= RESTRAINT_COST && CloverShadowRestraintHandler.bind(this, target)) {
			pay(RESTRAINT_COST);
			swing(InteractionHand.OFF_HAND);
			nextBind = now + 160;
		}
		// FELIS shadow step between 7 and 26 blocks lands 2.4 blocks behind where the target
		// faces; a failed step retries after 20 ticks, a successful one waits 100.
		if (hasForm(FELIS) && now >= nextStep && distanceToSqr(target) > 49 && distanceToSqr(target) <= 676) {
			nextStep = now + 20;
			Vec3 rear = target.getLookAngle().multiply(1, 0, 1).normalize().scale(-2.4);
			if (step(target.position().add(rear), TRAVEL_COST)) nextStep = now + 100;
		}
	}
	private void syncPack(List<Vec3> echoes, long now) {
		// Sends the mask, ticks since the last crow, and the echo positions to players tracking
		// this entity.
		PacketDistributor.sendToPlayersTrackingEntity(this, new CloverDevilStatePayload(getUUID(), getId(), unionMask(), (int) (now - crowAt), echoes));
	}
	/**
	 * Four echo points sit 1.85 blocks from the target, a quarter turn apart. Inside this entity's
	 * hunting ground the ring jumps 2.399 rad every 20 ticks; otherwise it turns 0.035 rad per
	 * tick.
	 */
	private void pack(ServerLevel level, LivingEntity target, long now) {
		boolean group = CloverHuntingGroundHandler.active(this) && CloverHuntingGroundHandler.inside(this, target);
		ArrayList<Vec3> echoes = new ArrayList<>();
		if (hasLineOfSight(target) && distanceToSqr(target) <= 484) {
			for (int i = 0; i < 4; i++) {
				double angle = (group ? Math.floor(now / 20D) * 2.399 : now * 0.035) + i * Math.PI / 2;
				Vec3 echo = target.position().add(Math.cos(angle) * 1.85, 0, Math.sin(angle) * 1.85);
				// An echo is kept if shadow travel allows it there, or in GALLUS form if its chunk
				// is loaded, it is inside the world border, and this entity's box would fit there.
				if (CloverShadowServerHandler.safe(this, echo) || hasForm(GALLUS) && level.hasChunkAt(BlockPos.containing(echo))
						&& level.getWorldBorder().isWithinBounds(BlockPos.containing(echo)) && level.noCollision(this, getBoundingBox().move(echo.subtract(position()))))
					echoes.add(echo);
			}
			if (!echoes.isEmpty() && now >= nextPack) {
				// Echoes take turns striking; floorMod keeps the index non-negative, so with 3
				// echoes and packTurn 4 the strike comes from index 1.
				Vec3 from = echoes.get(Math.floorMod(packTurn++, echoes.size()));
				// A strike needs a clear line from 1 block above the echo to the target's centre;
				// it deals 7, or 10 with EQUUS, and the cooldown advances even if the line is
				// blocked.
				if (level.clip(new ClipContext(from.add(0, 1, 0), target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
					target.hurt(damageSources().indirectMagic(this, this), hasForm(EQUUS) ? 10 : 7);
					mist(from, 6);
				}
				nextPack = now + (group ? 12 : 18);
			}
		}
		syncPack(echoes, now);
	}
	protected void mist(Vec3 at, int count) {
		// Particles are raised 0.9 blocks to sit around the body rather than at the feet.
		if (level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y + .9, at.z, count, .32, .45, .32, .025);
	}
	/**
	 * Mana is paid last, so a blocked or unsafe destination costs nothing; navigation stops so the
	 * old path does not pull the entity back.
	 */
	private boolean step(Vec3 destination, int cost) {
		if (!CloverShadowServerHandler.safe(this, destination) || level().clip(new ClipContext(getEyePosition(), destination.add(0, getEyeHeight(), 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS || !pay(cost)) return false;
		mist(position(), 16);
		getNavigation().stop();
		teleportTo(destination.x, destination.y, destination.z);
		mist(position(), 16);
		return true;
	}

	@Override public boolean hurt(DamageSource source, float amount) {
		// Passes damage straight through off the server, without a living attacker, from itself,
		// or from allies.
		if (!(level() instanceof ServerLevel level) || !(source.getEntity() instanceof LivingEntity attacker) || attacker == this || isAlliedTo(attacker)) return super.hurt(source, amount);
		long now = level.getGameTime();
		// A direct hit within 10 blocks of at least 14 marks heavy damage; any hit that is
		// indirect or from farther away marks ranged damage.
		if (source.getDirectEntity() == attacker && !(distanceToSqr(attacker) > 100)) { if (amount >= 14) recentHeavy = now; }
		else recentRanged = now;
		if (hasForm(FELIS) && !disabled() && !isNoAi() && now >= nextDodge && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& !source.is(DamageTypeTags.IS_EXPLOSION)) {
			// The side vector is horizontal and 2.2 blocks long; lengthSqr > 1 rejects the zero
			// vector when the attacker is straight above or below. Each side costs 25 mana, and a
			// successful dodge returns false so the hit is cancelled.
			Vec3 side = attacker.position().subtract(position()).cross(new Vec3(0, 1, 0)).normalize().scale(2.2);
			if (side.lengthSqr() > 1 && (step(position().add(side), 25) || step(position().subtract(side), 25))) {
				nextDodge = now + 60;
				return false;
			}
		}
		return super.hurt(source, amount);
	}

	/**
	 * Cooldowns are absolute game ticks, so they stay valid across reloads in the same world.
	 */
	@Override public void addAdditionalSaveData(CompoundTag nbt) { super.addAdditionalSaveData(nbt); nbt.putLong("NachtHuntReady", nextHunt);
		nbt.putLong("NachtDoubleReady", doubleReady); nbt.putLong("NachtMonumentReady", nextMonument); }
	@Override public void readAdditionalSaveData(CompoundTag nbt) {
		super.readAdditionalSaveData(nbt);
		nextHunt = nbt.getLong("NachtHuntReady");
		doubleReady = nbt.getLong("NachtDoubleReady");
		nextMonument = nbt.getLong("NachtMonumentReady");
		// When the loaded base values are exactly 10 max health and 3 attack, each listed
		// attribute's base is reset to this class's defaults (or NachtFinalArcEntity's), and
		// health keeps its fraction: 5 of 10 becomes 170 of 340.
		if (getAttributeBaseValue(Attributes.MAX_HEALTH) == 10 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3) {
			float health = getHealth() / 10;
			AttributeSupplier defaults = (this instanceof NachtFinalArcEntity ? NachtFinalArcEntity.createAttributes() : createAttributes()).build();
			for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ATTACK_DAMAGE, Attributes.FOLLOW_RANGE,
					Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.STEP_HEIGHT, Attributes.ARMOR_TOUGHNESS))
				getAttribute(attribute).setBaseValue(defaults.getBaseValue(attribute));
			setHealth(health * getMaxHealth());
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 340).add(Attributes.ARMOR, 12).add(Attributes.ATTACK_DAMAGE, 13)
				.add(Attributes.FOLLOW_RANGE, 40).add(Attributes.MOVEMENT_SPEED, 0.34).add(Attributes.KNOCKBACK_RESISTANCE, 0.25).add(Attributes.STEP_HEIGHT, 1);
	}
	/**
	 * Replaces any earlier placement rule with ground placement checked by the shared character
	 * spawning rule.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.NACHT_FAUST.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random)
						-> CloverCharacterSpawning.check(type, world, reason, pos, random, NachtFaustEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
