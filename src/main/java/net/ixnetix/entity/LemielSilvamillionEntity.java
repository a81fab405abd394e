/*
 * Runs a server-side boss as a small state machine kept in two synced values, the current action
 * id and its start tick, which clients can read through action() and actionAge(). Each tick it
 * regenerates mana. While idle, it re-chooses every 5 ticks: begin() starts the chosen action,
 * tickAction() fires it once after its windup through the Clover helper classes, and finish()
 * returns it to IDLE. The per-action times in readyAt and the mana cost decide when an action is
 * ready, and record() charges both. ARROW is a dash moved by teleport each tick, not a cast with a
 * windup. Awakening from a statue freezes the AI for 16 ticks, and loading a save rescales some
 * older attribute values.
 */
package net.ixnetix.entity;

import java.util.EnumMap;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverAviorGloria;
import net.ixnetix.network.CloverGiantLightSword;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverLightSwordBinding;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverTravellingArrow;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/*
 * Boss that casts light spells with a wind-up phase before each release and
 * falls back to melee only at close range.
 */
public class LemielSilvamillionEntity extends Monster {
	public static final int MAX_MANA = 19_000;
	public static final double HEALTH = 360.0;
	public static final double ARMOR = 18.0;
	public static final double TOUGHNESS = 6.0;
	public static final double SPEED = 0.4;
	public static final double ATTACK = 13.0;

	/**
	 * Holds the ordinal of the current Action; the default of 0 is IDLE, so a fresh entity starts
	 * idle.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(LemielSilvamillionEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Game time at which the current action began; actionAge() counts from here.
	 */
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(LemielSilvamillionEntity.class,
			EntityDataSerializers.LONG);
	/**
	 * True only while the statue-awakening pause runs.
	 */
	private static final EntityDataAccessor<Boolean> AWAKENING = SynchedEntityData.defineId(LemielSilvamillionEntity.class,
			EntityDataSerializers.BOOLEAN);

	/**
	 * Each action has a mana cost, windup ticks before release, recovery ticks after it, and a
	 * cooldown counted from release. THRUST, for example, fires at tick 6, ends at tick 20 (6 +
	 * 14), and can start again 37 ticks after firing.
	 */
	public enum Action {
		IDLE(0, 0, 0, 0), AVIOR(230, 8, 15, 30), GLORIA(710, 15, 24, 98), THRUST(185, 6, 14, 37),
		ARROW(260, 0, 8, 67), BIND(425, 9, 9, 150), GIANT_SWORD(1_250, 11, 25, 200), BULLET(65, 4, 6, 32),
		MELEE(0, 4, 9, 18);

		final int mana;
		final int windup;
		final int recovery;
		final int cooldown;

		Action(int mana, int windup, int recovery, int cooldown) {
			this.mana = mana;
			this.windup = windup;
			this.recovery = recovery;
			this.cooldown = cooldown;
		}

		public int duration() {
			return windup + recovery;
		}

		public int windup() {
			return windup;
		}
	}

	private static final Action[] ACTIONS = Action.values();
	/**
	 * Game time at which each action becomes usable; a missing entry counts as 0, meaning ready at
	 * once. It is not saved, so it is empty again after a reload.
	 */
	private final EnumMap<Action, Long> readyAt = new EnumMap<>(Action.class);
	/**
	 * The target the running action was begun against; tick() ends the action if the current
	 * target differs.
	 */
	private LivingEntity focus;
	/**
	 * Unit direction of the running dash, chosen in startArrow() and stepped along by
	 * tickAction().
	 */
	private Vec3 arrowMotion = Vec3.ZERO;
	/**
	 * Next game time at which an idle tick may choose again, so choosing happens at most every 5
	 * ticks.
	 */
	private long reassess;
	/**
	 * Set once the running action has fired; it blocks a second release and tells finish() whether
	 * windup effects still need cancelling.
	 */
	private boolean released;
	/**
	 * Sign, +1 or -1, of the sideways direction used for dashing and strafing; it flips after each
	 * dash and after a failed strafe path.
	 */
	private int side = 1;
	private boolean awakenedFromStatue;
	private int awakeningPause;

	public LemielSilvamillionEntity(EntityType<LemielSilvamillionEntity> type, Level level) {
		super(type, level);
		this.xpReward = 70;
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(4, new RandomStrollGoal(this, 0.85));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, 0);
		builder.define(START, 0L);
		builder.define(AWAKENING, false);
	}

	public Action action() {
		// The synced ordinal indexes the cached values() array, so it must stay within the enum's
		// range.
		return ACTIONS[this.entityData.get(ACTION)];
	}

	public double actionAge(float partialTick) {
		// Adds partialTick to the elapsed ticks so renderers can interpolate between ticks; the
		// result is floored at 0.
		return Math.max(0.0F, this.level().getGameTime() - this.entityData.get(START) + partialTick);
	}

	public boolean hasCombatTarget() {
		return !this.isNoAi() && valid(this.getTarget());
	}

	public boolean canSpellHit(LivingEntity target) {
		return valid(target) && (CloverCharacterCombat.assignedOpponent(this, target)
				|| this.getLastHurtByMob() == target);
	}

	private boolean valid(LivingEntity target) {
		// 3_136 is 56 squared, so a target only counts while within 56 blocks, in the same level
		// and not allied.
		return CloverCharacterCombat.valid(this, target)
				&& target.level() == this.level()
				&& !this.isAlliedTo(target)
				&& this.distanceToSqr(target) <= 3_136.0;
	}

	private boolean ready(Action action) {
		// MELEE costs 0 mana, so only its cooldown limits it.
		return this.level().getGameTime() >= readyAt.getOrDefault(action, 0L)
				&& currentMana() >= action.mana;
	}

	public int currentMana() {
		return CloverLivingMana.current(this, CloverMobManaData.maxMana(this));
	}

	public boolean isAwakening() {
		return this.entityData.get(AWAKENING);
	}

	/**
	 * Pins the boss in place at full health and marks it persistent; tick() counts awakeningPause
	 * down and then restores the AI.
	 */
	public void awakenFromStatue() {
		this.awakenedFromStatue = true;
		this.awakeningPause = 16;
		this.entityData.set(AWAKENING, true);
		this.setPersistenceRequired();
		this.setNoAi(true);
		this.setHealth(this.getMaxHealth());
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		// An awakened boss is not removed when the difficulty is peaceful.
		return !this.awakenedFromStatue && super.shouldDespawnInPeaceful();
	}

	@Override
	public void tick() {
		super.tick();
		// All combat logic and mana changes run on the server only.
		if (!(this.level() instanceof ServerLevel) || !this.isAlive())
			return;
		// The pause only counts down while positive; reaching 0 turns the AI back on and clears
		// the synced flag.
		if (awakeningPause > 0 && --awakeningPause == 0) {
			this.setNoAi(false);
			this.entityData.set(AWAKENING, false);
		}
		LivingEntity target = this.getTarget();
		// When it cannot fight, the boss drops any running action, forgets an invalid target and
		// regains 115 mana per 20 ticks, unless it is restrained.
		if (this.isNoAi() || !valid(target) || CloverRestraintGate.blocked(this)) {
			if (action() != Action.IDLE)
				finish();
			if (target != null && !valid(target))
				this.setTarget(null);
			if (this.tickCount % 20 == 0 && !CloverRestraintGate.blocked(this))
				regenerate(115);
			return;
		}
		// In combat, regeneration falls to 18 mana per 20 ticks.
		if (this.tickCount % 20 == 0)
			regenerate(18);
		// A running action keeps ticking only while the target is still the one it was begun
		// against.
		if (action() != Action.IDLE) {
			if (target == focus)
				tickAction(target);
			else
				finish();
			return;
		}
		if (this.level().getGameTime() < reassess)
			return;
		reassess = this.level().getGameTime() + 5L;
		double distance = this.distanceTo(target);
		// Without a clear shot, it repositions instead of casting.
		if (!clear(target)) {
			moveAround(target, distance);
			return;
		}
		Action chosen = choose(target, distance);
		// If no dash direction is free, it falls back to THRUST within 10 blocks when ready,
		// otherwise it moves.
		if (chosen == Action.ARROW) {
			if (startArrow(target))
				return;
			chosen = ready(Action.THRUST) && distance < 10.0 ? Action.THRUST : Action.IDLE;
		}
		if (chosen != Action.IDLE)
			begin(chosen, target);
		else
			moveAround(target, distance);
	}

	/*
	 * Returns the first ready action, checked in a fixed priority order for the
	 * current distance to the target.
	 */
	private Action choose(LivingEntity target, double distance) {
		// Below 60% health the boss counts as urgent, which is under 216 of 360. Example: at
		// distance 8, healthy, with an unbound moving target, the GIANT_SWORD check below fails
		// and GLORIA is picked if ready.
		boolean urgent = this.getHealth() < this.getMaxHealth() * 0.60F;
		if (distance < 9.0 && ready(Action.GIANT_SWORD) && CloverLightSwordBinding.bound(target))
			return Action.GIANT_SWORD;
		if (distance < 4.5 && ready(Action.ARROW) && (!ready(Action.THRUST) || urgent))
			return Action.ARROW;
		if (distance < 6.0 && ready(Action.THRUST))
			return Action.THRUST;
		if (distance < 3.1 && ready(Action.MELEE))
			return Action.MELEE;

		// At mid range the giant sword needs urgency, a bound target, or a target nearly still
		// (horizontal speed squared under 0.02).
		if (distance >= 5.0 && distance <= 25.0 && ready(Action.GIANT_SWORD)
				&& (urgent || CloverLightSwordBinding.bound(target)
						|| target.getDeltaMovement().horizontalDistanceSqr() < 0.02))
			return Action.GIANT_SWORD;
		if (distance >= 6.0 && distance <= 29.0 && ready(Action.GLORIA))
			return Action.GLORIA;
		if (distance >= 4.5 && distance <= 15.0 && ready(Action.BIND) && !CloverRestraintGate.blocked(target))
			return Action.BIND;
		if (distance <= 38.0 && ready(Action.AVIOR))
			return Action.AVIOR;
		if (distance <= 11.0 && ready(Action.THRUST))
			return Action.THRUST;
		if (distance >= 4.0 && distance <= 28.0 && ready(Action.BULLET))
			return Action.BULLET;
		return Action.IDLE;
	}

	/**
	 * Setting focus, clearing released and stamping the synced start tick must happen together,
	 * because tickAction() measures windup and duration from START.
	 */
	private void begin(Action action, LivingEntity target) {
		this.focus = target;
		this.released = false;
		this.entityData.set(ACTION, action.ordinal());
		this.entityData.set(START, this.level().getGameTime());
		this.getNavigation().stop();
		face(target.getBoundingBox().getCenter());
		switch (action) {
			case AVIOR -> CloverLampOfAvior.windup(this, action.windup, 1.45);
			case GLORIA -> CloverAviorGloria.windup(this, action.windup, 1.35);
			case THRUST -> CloverLemielLightSword.windup(this, action.windup, 1.30);
			case BIND, GIANT_SWORD ->
					this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.90F, 1.35F);
			default -> {
			}
		}
	}

	private void tickAction(LivingEntity target) {
		Action action = action();
		// The age is in whole ticks here, with no partial tick, so windup and duration checks land
		// on exact ticks.
		double age = actionAge(0.0F);
		if (action == Action.ARROW) {
			// The dash advances up to 1.43 blocks a tick along arrowMotion; it stops when less
			// than 0.2 blocks is free or after its 8-tick duration.
			double step = CloverTravellingArrow.safeTravel(this, this.position(), arrowMotion, 1.43);
			if (step < 0.2 || age > action.duration()) {
				finish();
				return;
			}
			Vec3 next = this.position().add(arrowMotion.scale(step));
			this.teleportTo(next.x, next.y, next.z);
			this.setDeltaMovement(Vec3.ZERO);
			this.fallDistance = 0.0F;
			return;
		}
		// Cuts horizontal motion to 42% each tick, so the boss nearly stands still while casting.
		this.setDeltaMovement(this.getDeltaMovement().multiply(0.42, 1.0, 0.42));
		if (!released) {
			face(target.getBoundingBox().getCenter());
			if (age >= action.windup) {
				// At the end of the windup the shot needs a clear line, enough mana and a
				// successful release; any failure delays that action by 24 ticks and charges no
				// mana.
				if (!clear(target) || currentMana() < action.mana || !release(action, target)) {
					readyAt.put(action, this.level().getGameTime() + 24L);
					finish();
					return;
				}
				record(action);
			}
		}
		// The action ends after windup plus recovery ticks, whether or not it fired.
		if (age >= action.duration())
			finish();
	}

	/**
	 * Returns false when the target is out of range or the helper reports a failed cast;
	 * tickAction() then treats it as a miss.
	 */
	private boolean release(Action action, LivingEntity target) {
		return switch (action) {
			case AVIOR -> {
				CloverLampOfAvior.cast(this, 1.24F, 1.45);
				yield true;
			}
			case GLORIA -> CloverAviorGloria.castNpc(this, target, 1.20F);
			case THRUST -> {
				// 196 is 14 squared, so the thrust only fires within 14 blocks.
				if (this.distanceToSqr(target) > 196.0)
					yield false;
				CloverLemielLightSword.thrust(this, 1.20F, 1.30);
				yield true;
			}
			case BIND -> CloverLightSwordBinding.castNpc(this, target, 1.25);
			case GIANT_SWORD -> CloverGiantLightSword.castNpc(this, target, 0.96F, 1.30);
			case BULLET -> {
				// Aims ahead of the target along its horizontal velocity, capped at 0.6 a tick
				// (0.36 is 0.6 squared), times half the distance up to 7. At distance 10 and speed
				// 0.8, the aim shifts 0.6 × 5 = 3 blocks ahead.
				Vec3 velocity = target.getDeltaMovement().multiply(1.0, 0.0, 1.0);
			if (velocity.lengthSqr() > 0.36)
				velocity = velocity.normalize().scale(0.60);
			face(target.getBoundingBox().getCenter()
					.add(velocity.scale(Math.min(7.0F, this.distanceTo(target) / 2.0F))));
			CloverMagicBulletHandler.castNpc(this, CloverMagicData.findMagicType("light_lemiel"), 3.40F);
			yield true;
			}
			case MELEE -> {
				// The target's box must be within 3.2 blocks of the eyes.
				if (target.getBoundingBox().distanceToSqr(this.getEyePosition()) > 3.20 * 3.20)
					yield false;
				this.swing(InteractionHand.MAIN_HAND);
				this.doHurtTarget(target);
				yield true;
			}
			default -> false;
		};
	}

	/**
	 * Tries the candidate directions in order, each tilted up by 0.12, and takes the first with 7
	 * clear blocks. With no windup, it charges mana and cooldown at once; if none fits, ARROW
	 * waits 20 ticks.
	 */
	private boolean startArrow(LivingEntity target) {
		Vec3 toward = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0).normalize();
		// Turns the flat direction toward the target by 90 degrees; side chooses left or right.
		Vec3 lateral = new Vec3(-toward.z * side, 0.0, toward.x * side);
		// Candidate dash directions: backward-diagonal to either side, then straight back.
		Vec3[] vecs = {
				lateral.add(toward.scale(-0.75)),
				lateral.reverse().add(toward.scale(-0.75)),
				toward.reverse()
		};
		for (Vec3 direction : vecs) {
			Vec3 path = direction.add(0.0, 0.12, 0.0).normalize();
			if (CloverTravellingArrow.safeTravel(this, this.position(), path, 7.0) < 7.0)
				continue;
			arrowMotion = path;
			side = -side;
			begin(Action.ARROW, target);
			record(Action.ARROW);
			face(this.getEyePosition().add(path));
			CloverTravellingArrow.npcVisual(this, path, Action.ARROW.duration() + 2, false);
			this.playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.65F, 1.65F);
			return true;
		}
		readyAt.put(Action.ARROW, this.level().getGameTime() + 20L);
		return false;
	}

	/**
	 * Charges cooldown and mana only once the action has fired, and counts casts per action in the
	 * entity's persistent data under "LemielCast" plus the action name.
	 */
	private void record(Action action) {
		released = true;
		readyAt.put(action, this.level().getGameTime() + action.cooldown);
		CloverLivingMana.set(this, currentMana() - action.mana);
		String key = "LemielCast" + action.name();
		this.getPersistentData().putInt(key, this.getPersistentData().getInt(key) + 1);
	}

	/**
	 * The cleanup runs only for an action still in progress; AVIOR and THRUST both cancel through
	 * the lamp windup, and ending a dash ends its visual with a duration of 0.
	 */
	private void finish() {
		switch (action()) {
			case AVIOR, THRUST -> {
				if (!released)
					CloverLampOfAvior.cancelWindup(this);
			}
			case GLORIA -> {
				if (!released)
					CloverAviorGloria.cancel(this);
			}
			case ARROW -> CloverTravellingArrow.npcVisual(this, arrowMotion, 0, true);
			default -> {
			}
		}
		focus = null;
		this.entityData.set(ACTION, Action.IDLE.ordinal());
	}

	private void regenerate(int amount) {
		// Caps regenerated mana at the mob's maximum.
		CloverLivingMana.set(this, Math.min(CloverMobManaData.maxMana(this), currentMana() + amount));
	}

	private boolean clear(LivingEntity target) {
		// Needs both vanilla line of sight and no CloverKingdom obstruction between the eyes and
		// the target's centre; the ServerLevel cast holds because tick() returns early on clients.
		return this.hasLineOfSight(target)
				&& !CloverKingdom.obstructs((ServerLevel) this.level(),
						this.getEyePosition(), target.getBoundingBox().getCenter());
	}

	private void face(Vec3 point) {
		this.lookAt(EntityAnchorArgument.Anchor.EYES, point);
		// Aligns body yaw with the head, so the whole model turns toward the point.
		this.setYBodyRot(this.getYRot());
	}

	private void moveAround(LivingEntity target, double distance) {
		face(target.getBoundingBox().getCenter());
		// Path straight to the target when far away or out of sight; otherwise strafe around it.
		if (distance > 12.0 || !this.hasLineOfSight(target)) {
			this.getNavigation().moveTo(target, 1.17);
			return;
		}
		Vec3 toward = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0).normalize();
		// Strafes 3 blocks sideways; inside 7 blocks it also backs off 3 blocks. If no path is
		// found, side flips for the next try.
		Vec3 strafe = new Vec3(-toward.z * side * 3.0, 0.0, toward.x * side * 3.0);
		if (distance < 7.0)
			strafe = strafe.subtract(toward.scale(3.0));
		Vec3 point = this.position().add(strafe);
		if (!this.getNavigation().moveTo(point.x, point.y, point.z, 1.04))
			side = -side;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Marks the save as already using the current balance, so the older-value branch on load
		// is skipped next time.
		tag.putInt("LemielBalanceVersion", 1);
		if (awakenedFromStatue) {
			tag.putBoolean("AwakenedFromStatue", true);
			tag.putInt("AwakeningPause", awakeningPause);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		awakenedFromStatue = tag.getBoolean("AwakenedFromStatue");
		// Keeps a loaded pause within 0 to 16 and resyncs the awakening flag from it.
		awakeningPause = Math.clamp(tag.getInt("AwakeningPause"), 0, 16);
		entityData.set(AWAKENING, awakeningPause > 0);
		// When base health is exactly 10 and attack exactly 3, every combat attribute is reset to
		// the class constants while keeping the health fraction; 5 of 10 becomes 180 of 360.
		if (this.getAttributeBaseValue(Attributes.MAX_HEALTH) == 10.0
				&& this.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3.0) {
			float fraction = this.getHealth() / this.getMaxHealth();
			this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(HEALTH);
			this.getAttribute(Attributes.ARMOR).setBaseValue(ARMOR);
			this.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(TOUGHNESS);
			this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(ATTACK);
			this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(SPEED);
			this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48.0);
			this.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.1);
			this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.55);
			this.setHealth((float) (HEALTH * fraction));
		} else if (tag.getInt("LemielBalanceVersion") < 1) {
			if (this.getAttributeBaseValue(Attributes.MAX_HEALTH) == 375.0) {
				float fraction = this.getHealth() / this.getMaxHealth();
				this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(HEALTH);
				this.setHealth(fraction * this.getMaxHealth());
			}
			if (this.getAttributeBaseValue(Attributes.ARMOR) == 20.0)
				this.getAttribute(Attributes.ARMOR).setBaseValue(ARMOR);
		}
	}

	/**
	 * Replaces the spawn rule for this type with a ground check delegated to
	 * CloverCharacterSpawning.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.LEMIEL_SILVAMILLION.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world,
						reason, pos, random, mob -> mob instanceof LemielSilvamillionEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * These defaults match the values that readAdditionalSaveData() writes back when migrating.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ARMOR, ARMOR)
				.add(Attributes.ARMOR_TOUGHNESS, TOUGHNESS).add(Attributes.ATTACK_DAMAGE, ATTACK)
				.add(Attributes.MOVEMENT_SPEED, SPEED).add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.55).add(Attributes.STEP_HEIGHT, 1.1);
	}
}
