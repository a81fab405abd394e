/*
 * A boss mob that adds health-triggered phases and black-form special moves on top of its parent's
 * combat loop. On the server, tick counts down cooldowns and timers and ends berserk, the devil
 * arm or a stalled dark action when their conditions lapse. aiStep starts the health phases, and
 * tryVariantAction picks the next move by range, cooldowns and line of sight. beginAttack checks
 * each move's gates and charges its cooldown, then tickVariantAction and tickHealthPhase play the
 * move out by its tick count. Berserk and devil-arm buffs are transient attribute modifiers under
 * fixed ids, mirrored in synced flags and rebuilt from saved tags on load.
 */
package net.ixnetix.entity;

import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class AstaDarkTriadEntity extends AstaElfReincarnationEntity {
	/**
	 * Action ids passed to beginAttack and compared with combatAction(). Ids 16 to 19 form the
	 * health-phase range sent to tickHealthPhase, and darkAction counts 13 to 19 plus 27 as this
	 * class's own moves.
	 */
	public static final int DIVIDER = 13;
	public static final int BLACK_SLASH = 14;
	public static final int DEVIL_ARM = 15;
	public static final int BERSERK_RISE = 16;
	public static final int SLASHER_DRAW = 17;
	public static final int SLASHER_CUT = 18;
	public static final int BERSERK_COMBO = 19;
	public static final int BLACK_BURST = 27;
	/**
	 * Timer lengths in ticks: the devil arm lasts 200 ticks and berserk 240 ticks once started.
	 */
	public static final int ARM_DURATION = 200;
	public static final int ARM_COOLDOWN = 800;
	public static final int BERSERK_DURATION = 240;
	/**
	 * Synced so clients can read these states through isBerserk and slasherUnlocked; the matching
	 * tick counters live only on the server.
	 */
	private static final EntityDataAccessor<Boolean> BERSERK = SynchedEntityData.defineId(AstaDarkTriadEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> SLASHER_UNLOCKED = SynchedEntityData.defineId(AstaDarkTriadEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * A fixed id lets each buff be removed and re-added without stacking.
	 */
	private static final ResourceLocation RAGE_POWER = ResourceLocation.parse("ixnetix:asta_berserk");
	/**
	 * Allows berserk once per fight; tick clears it again after a long calm stretch.
	 */
	private boolean berserkUsed;
	private boolean slasherDrawn;
	private int berserkTicks;
	private int slasherCooldown;
	private int comboCooldown;
	private int calmTicks;
	private static final EntityDataAccessor<Boolean> ARM = SynchedEntityData.defineId(AstaDarkTriadEntity.class, EntityDataSerializers.BOOLEAN);
	private static final ResourceLocation ARM_POWER = ResourceLocation.parse("ixnetix:asta_devil_arm");
	private int armTicks;
	private int armCooldown;
	private int dividerCooldown;
	private int slashCooldown;
	/**
	 * Unit vector from the eyes to the target's box centre, used to aim cuts and slashes; it stays
	 * zero until the first attack sets it.
	 */
	private Vec3 cutDirection = Vec3.ZERO;

	public AstaDarkTriadEntity(EntityType<? extends AstaDarkTriadEntity> type, Level level) {
		super(type, level);
	}

	protected boolean usesHealthPhases() {
		return true;
	}

	@Override
	public double combatTempo() {
		return 1.6D;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(ARM, false);
		b.define(BERSERK, false);
		b.define(SLASHER_UNLOCKED, false);
	}

	public boolean isBerserk() {
		return entityData.get(BERSERK);
	}

	public boolean slasherUnlocked() {
		return entityData.get(SLASHER_UNLOCKED);
	}

	@Override
	protected boolean usesSlasher() {
		return slasherUnlocked();
	}

	@Override
	protected int spellRedirectChance() {
		// While berserk, the spell-redirect chance is pinned to 6 instead of the parent's value.
		return isBerserk() ? 6 : super.spellRedirectChance();
	}

	private boolean prefersSlasher() {
		return hasSlasher() && slasherDrawn;
	}

	/**
	 * Weapon priority: a drawn slasher comes first, then the slayer while berserk, and otherwise
	 * the parent's choice.
	 */
	@Override
	protected void chooseCombatWeapon() {
		if (prefersSlasher())
			equipSlasher();
		else if (isBerserk() && hasSlayer())
			equip(false);
		else
			super.chooseCombatWeapon();
	}

	@Override
	protected boolean shouldThrowCombatSword() {
		return !prefersSlasher();
	}

	@Override
	protected void equipDashSword() {
		if (prefersSlasher())
			equipSlasher();
		else
			super.equipDashSword();
	}

	public boolean hasDevilArm() {
		return entityData.get(ARM);
	}

	public int devilArmTicks() {
		return armTicks;
	}

	@Override
	public boolean canRecallSwords() {
		return true;
	}

	@Override
	protected int formDuration() {
		return 480;
	}

	@Override
	protected double formStrength() {
		return 0.75D;
	}

	@Override
	public void tick() {
		// Every timer and state change below runs on the server only.
		if (!level().isClientSide) {
			if (armCooldown > 0)
				armCooldown--;
			if (dividerCooldown > 0)
				dividerCooldown--;
			if (slashCooldown > 0)
				slashCooldown--;
			if (slasherCooldown > 0)
				slasherCooldown--;
			if (comboCooldown > 0)
				comboCooldown--;
			// The pre-decrement runs only while berserk, so berserkTicks is touched only in that
			// state; death or disabled AI also end it early.
			if (isBerserk() && (--berserkTicks <= 0 || !isAlive() || isNoAi()))
				stopBerserk();
			// After a calm stretch without a target and above half health, the berserk phase may trigger again
			if (getTarget() == null && getHealth() > getMaxHealth() * 0.5F) {
				// Needs 200 consecutive ticks with no target and over half health; any tick with a
				// target or lower health resets the count.
				if (++calmTicks >= 200)
					berserkUsed = false;
			} else {
				calmTicks = 0;
			}
			// The arm also ends as soon as black form ends, whatever ticks remain.
			if (hasDevilArm() && (--armTicks <= 0 || !isBlackForm() || !isAlive() || isNoAi()))
				stopArm();
			// Because && binds tighter than ||, a stalled dark action is cancelled on disabled AI,
			// on death, or outside black form unless it is a slasher draw or cut, which may run
			// without the form.
			if ((isNoAi() || !isAlive() || !isBlackForm() && combatAction() != SLASHER_DRAW && combatAction() != SLASHER_CUT)
					&& darkAction()) {
				restoreSword();
				finishAction(20);
			}
		}
		super.tick();
	}

	@Override
	public void aiStep() {
		// With the 300 max health from createAttributes, the slasher unlocks at 75 health and
		// berserk can start at 150. When both apply, berserk is tried first.
		if (usesHealthPhases() && level() instanceof ServerLevel && !isNoAi() && isAlive()) {
			if (getHealth() <= getMaxHealth() * 0.25F)
				entityData.set(SLASHER_UNLOCKED, true);
			LivingEntity target = getTarget();
			if (combatAction() == 0 && canFight(target)) {
				if (!berserkUsed && getHealth() <= getMaxHealth() * 0.5F)
					beginAttack(BERSERK_RISE, target);
				else if (slasherUnlocked() && !slasherDrawn)
					beginAttack(SLASHER_DRAW, target);
			}
		}
		super.aiStep();
	}

	/**
	 * The devil arm enlarges the divider, and dividerReach adds the item's reach bonus for that
	 * scale to a base of 3.
	 */
	protected float dividerScale() {
		return hasDevilArm() ? 3.0F : 2.0F;
	}

	public double dividerReach() {
		return 3.0F + BlackDividerItem.reachBonus(dividerScale());
	}

	private boolean darkAction() {
		return (combatAction() >= DIVIDER && combatAction() <= BERSERK_COMBO) || combatAction() == BLACK_BURST;
	}

	@Override
	protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
		// Moves are tried in a fixed order: flight, devil arm, slasher cut, berserk combo,
		// divider, then slash or burst. Each branch returns whether beginAttack actually started
		// its move, so a refused move returns false rather than falling through.
		if (mobility.tryFlight(level, target))
			return true;
		double range = distanceTo(target);
		if (slasherDrawn && !isBerserk() && !hasDevilArm() && armCooldown <= 0 && isBlackForm()
				&& blackFormTicks() > 220 && hasLineOfSight(target)) {
			beginAttack(DEVIL_ARM, target);
			return combatAction() == DEVIL_ARM;
		}
		if (hasSlasher() && slasherDrawn && slasherCooldown <= 0 && range >= 3.0D && range <= 20.0D
				&& hasLineOfSight(target)) {
			beginAttack(SLASHER_CUT, target);
			return combatAction() == SLASHER_CUT;
		}
		// With the slasher drawn but its cut unavailable, the slayer moves and the parent's
		// variants are skipped.
		if (prefersSlasher())
			return false;
		if (isBerserk() && hasSlayer() && comboCooldown <= 0 && range < 3.5D && hasLineOfSight(target)) {
			beginAttack(BERSERK_COMBO, target);
			return combatAction() == BERSERK_COMBO;
		}
		if (isBlackForm() && hasLineOfSight(target)) {
			double distance = distanceTo(target);
			if (blackFormTicks() > 44 && hasSlayer() && dividerCooldown <= 0 && distance <= dividerReach()) {
				beginAttack(DIVIDER, target);
				return combatAction() == DIVIDER;
			}
			if (blackFormTicks() > 44 && hasDweller() && slashCooldown <= 0 && distance >= 6.0D && distance <= 24.0D) {
				// A coin flip picks the multi-shot burst or the single slash.
				beginAttack(random.nextBoolean() ? BLACK_BURST : BLACK_SLASH, target);
				return combatAction() == BLACK_SLASH || combatAction() == BLACK_BURST;
			}
		}
		return super.tryVariantAction(level, target);
	}

	@Override
	public void beginAttack(int action, LivingEntity target) {
		// Health-phase moves need an idle mob and a fightable target before any move-specific
		// check.
		if (action >= BERSERK_RISE && action <= BERSERK_COMBO) {
			if (combatAction() != 0 || !canFight(target))
				return;
			if (action == BERSERK_RISE) {
				if (berserkUsed || getHealth() > getMaxHealth() * 0.5F)
					return;
				berserkUsed = true;
				stopArm();
				ensureBlackForm(264);
				if (hasSlayer())
					equip(false);
				startSpecialAction(action);
				return;
			}
			if (action == SLASHER_DRAW) {
				if (!slasherUnlocked() || slasherDrawn || !hasSlasher())
					return;
				stopBerserk();
				ensureBlackForm(224);
				startSpecialAction(action);
				return;
			}
			// Because && binds tighter than ||, a missing line of sight rejects both moves, and
			// each move then has its own weapon and cooldown gates.
			if (!hasLineOfSight(target) || action == SLASHER_CUT && (!hasSlasher() || !slasherDrawn || slasherCooldown > 0)
					|| action == BERSERK_COMBO && (!isBerserk() || !hasSlayer() || comboCooldown > 0))
				return;
			if (action == SLASHER_CUT) {
				equipSlasher();
				slasherCooldown = 160;
			} else {
				equip(false);
				comboCooldown = 45;
			}
			super.beginAttack(action, target);
			cutDirection = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
			return;
		}
		// While the slasher is drawn, the basic actions 1 to 4 are also done with it.
		if (hasSlasher() && slasherDrawn && (action == 1 || action == 2 || action == 3 || action == 4))
			equipSlasher();
		if (action != DIVIDER && action != BLACK_SLASH && action != BLACK_BURST && action != DEVIL_ARM) {
			super.beginAttack(action, target);
			return;
		}
		if (combatAction() != 0 || !isBlackForm() || !canFight(target) || !hasLineOfSight(target))
			return;
		// Each move has its own black-form age threshold: divider and burst need more than 44
		// ticks, slash more than 30, devil arm more than 220.
		if (action == DIVIDER && (!hasSlayer() || dividerCooldown > 0 || blackFormTicks() <= 44)
				|| (action == BLACK_SLASH || action == BLACK_BURST)
				&& (!hasDweller() || slashCooldown > 0 || blackFormTicks() <= (action == BLACK_BURST ? 44 : 30))
				|| action == DEVIL_ARM && (hasDevilArm() || armCooldown > 0 || blackFormTicks() <= 220))
			return;
		if (action == DEVIL_ARM && prefersSlasher())
			equipSlasher();
		else
			equip(action == BLACK_SLASH || action == BLACK_BURST);
		super.beginAttack(action, target);
		// If the parent refused the action, no weapon swap is undone and no cooldown is charged.
		if (combatAction() != action)
			return;
		cutDirection = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
		if (action == DIVIDER) {
			// The held weapon is replaced by a divider sized by dividerScale; restoreSword swaps
			// it back when the move ends.
			setItemSlot(EquipmentSlot.MAINHAND, BlackDividerItem.forNpc(dividerScale(), level().getGameTime()));
			dividerCooldown = 120;
		}
		if (action == BLACK_SLASH)
			slashCooldown = 90;
		if (action == BLACK_BURST)
			slashCooldown = 180;
		if (action == DEVIL_ARM)
			armCooldown = 1000;
	}

	@Override
	protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int action, int time) {
		if (action >= BERSERK_RISE && action <= BERSERK_COMBO)
			return tickHealthPhase(level, target, action, time);
		if (action != DIVIDER && action != BLACK_SLASH && action != BLACK_BURST && action != DEVIL_ARM)
			return super.tickVariantAction(level, target, action, time);
		// The mob is rooted for the whole move while vertical motion keeps working.
		getNavigation().stop();
		setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
		setXxa(0.0F);
		setZza(0.0F);
		if (!isBlackForm() || target == null || !canFight(target)) {
			restoreSword();
			finishAction(20);
			return true;
		}
		// Aim follows the target for the first 10 ticks, then locks so the cut can be dodged.
		if (time <= 10)
			cutDirection = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
		if (action != DEVIL_ARM) {
			lookAt(EntityAnchorArgument.Anchor.EYES, getEyePosition().add(cutDirection.scale(8.0D)));
			setYBodyRot(getYRot());
		}
		if (action == DEVIL_ARM) {
			if (time == 1)
				playSound(SoundEvents.BEACON_POWER_SELECT, 1.0F, 0.5F);
			if (time == 16)
				activateArm(level);
			if (time >= 24)
				finishAction(8);
			return true;
		}
		if (action == BLACK_SLASH || action == BLACK_BURST) {
			boolean burst = action == BLACK_BURST;
			// The slash fires once at tick 14. The burst fires at ticks 14, 20, 26 and 32, since
			// (time - 14) % 6 is 0 for each, giving four shots and re-aiming before each one.
			if ((time == 14 || burst && time >= 20 && time <= 32 && (time - 14) % 6 == 0) && hasLineOfSight(target) && hasDweller()) {
				if (burst)
					cutDirection = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
				Vec3 origin = getEyePosition().add(cutDirection.scale(1.2D));
				if (burst) {
					LightlessSlashEntity.prepareNpcBlackSlashBurst(this, cutDirection, (float) (0.65D * combatDamageScale()));
				} else {
					LightlessSlashEntity.prepareTrapReflection(getUUID(), origin, cutDirection, (float) (0.65D * combatDamageScale()), 1.15F, hasDevilArm() ? 1.0F : 0.75F, false, true);
				}
				// The prepared spawn context is consumed by the spawned slash and must always be cleared
				try {
					IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
				} finally {
					LightlessSlashEntity.clearSpawnContext();
				}
				playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.65F);
			}
			if (time >= (burst ? 44 : 30)) {
				equip(false);
				finishAction(16);
			}
			return true;
		}
		// At tick 20 the divider hits targets within reach horizontally and 2 blocks vertically,
		// inside 60 degrees of the flat cut direction (a dot product of at least 0.5). With a
		// damage scale of 1, each takes 10 damage.
		if (time == 20) {
			double reach = 3.0F + BlackDividerItem.reachBonus(BlackDividerItem.targetScale(getMainHandItem()));
			Vec3 flat = cutDirection.multiply(1.0D, 0.0D, 1.0D).normalize();
			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 2.0D, reach), this::canDamageTarget)) {
				Vec3 delta = victim.position().subtract(position());
				if (delta.horizontalDistanceSqr() > reach * reach || Math.abs(delta.y) > 2.0D || delta.multiply(1.0D, 0.0D, 1.0D).normalize().dot(flat) < 0.5D || !hasLineOfSight(victim))
					continue;
				if (victim.hurt(damageSources().mobAttack(this), (float) (10.0D * combatDamageScale()))) {
					// The direction is negated so victims are pushed along the cut, away from the
					// mob.
					victim.knockback(0.65D, -flat.x, -flat.z);
					setLastHurtMob(victim);
				}
			}
			// Hostile magic in front of the cut is dispelled
			for (Entity magic : level.getEntities(this, getBoundingBox().inflate(reach), CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
				// Magic the mob owns, magic owned by allies and magic out of sight is left alone.
				UUID id = CloverProjectileInteractions.owner(magic);
				Entity owner = id == null ? null : level.getEntity(id);
				if (owner == this || owner != null && isAlliedTo(owner) || !hasLineOfSight(magic))
					continue;
				Vec3 delta = magic.position().subtract(position());
				// Here the range uses full 3D distance, and the dot product is taken with the flat
				// direction.
				if (delta.lengthSqr() <= reach * reach && delta.normalize().dot(flat) > 0.5D)
					CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
			}
			Vec3 contact = getEyePosition().add(flat.scale(2.0D));
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, contact.x, contact.y, contact.z, 2, 0.4D, 0.4D, 0.4D, 0.0D);
			playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.45F);
		}
		// The divider swing lasts 44 ticks before the normal sword returns.
		if (time >= 44) {
			restoreSword();
			finishAction(20);
		}
		return true;
	}

	/**
	 * Only the temporary divider is swapped out; any other held item stays.
	 */
	private void restoreSword() {
		if (getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get()))
			equip(false);
	}

	/**
	 * Roots the mob, then plays berserk rise, slasher draw, slasher cut or berserk combo by tick
	 * count. Any missing or unfightable target ends the move.
	 */
	private boolean tickHealthPhase(ServerLevel level, LivingEntity target, int action, int time) {
		getNavigation().stop();
		setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
		setXxa(0.0F);
		setZza(0.0F);
		if (target == null || !canFight(target)) {
			finishAction(20);
			return true;
		}
		if (action == BERSERK_RISE) {
			if (time == 1)
				playSound(SoundEvents.WITHER_AMBIENT, 1.2F, 0.55F);
			level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.0D, getZ(), 5, 0.4D, 0.6D, 0.4D, 0.02D);
			// The buff starts at tick 12 with the full 240 ticks; the rise itself ends at tick 24.
			if (time == 12) {
				berserkTicks = BERSERK_DURATION;
				entityData.set(BERSERK, true);
				applyBerserk();
			}
			if (time >= 24)
				finishAction(4);
			return true;
		}
		if (action == SLASHER_DRAW) {
			// Drawing the slasher also activates the devil arm at tick 8. slasherDrawn is set only
			// at tick 18, so an interrupted draw is started again by aiStep.
			if (time == 8) {
				equipSlasher();
				activateArm(level);
				playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0F, 0.6F);
			}
			if (time >= 18) {
				slasherDrawn = true;
				equipSlasher();
				finishAction(4);
			}
			return true;
		}
		// The cut tracks the target for 6 ticks before locking its aim.
		if (time <= 6)
			cutDirection = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
		lookAt(EntityAnchorArgument.Anchor.EYES, getEyePosition().add(cutDirection.scale(8.0D)));
		setYBodyRot(getYRot());
		if (action == SLASHER_CUT) {
			if (time == 14 && hasSlasher()) {
				// Damage is 0.35 times the combat scale, but never below 1.
				DimensionSlashEntity.prepareDemonSlasherCut(this, cutDirection, (float) Math.max(1.0D, 0.35D * combatDamageScale()));
				try {
					IxnetixModEntities.DIMENSION_SLASH.get().spawn(level, blockPosition(), MobSpawnType.MOB_SUMMONED);
				} finally {
					DimensionSlashEntity.clearSpawnContext();
				}
				playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 1.1F);
			}
			if (time >= 32) {
				equipSlasher();
				finishAction(16);
			}
			return true;
		}
		// If berserk runs out mid-combo, the combo ends at once.
		if (!isBerserk()) {
			finishAction(24);
			return true;
		}
		// Two sweeps land at ticks 8 and 20. The limit 12.96 is 3.6 squared, the same radius as
		// the search box, and targets must lie within about 72 degrees of the cut (a dot product
		// over 0.3).
		if (time == 8 || time == 20) {
			Vec3 flat = cutDirection.multiply(1.0D, 0.0D, 1.0D).normalize();
			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.6D, 1.5D, 3.6D), this::canDamageTarget)) {
				Vec3 delta = victim.position().subtract(position());
				if (delta.lengthSqr() > 12.96D || delta.normalize().dot(flat) <= 0.3D || !hasLineOfSight(victim))
					continue;
				if (victim.hurt(damageSources().mobAttack(this), (float) (6.0D * combatDamageScale()))) {
					victim.knockback(0.15D, -flat.x, -flat.z);
					setLastHurtMob(victim);
				}
			}
			Vec3 point = getEyePosition().add(flat);
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.75F);
		}
		if (time >= 30)
			finishAction(8);
		return true;
	}

	/**
	 * The old modifier is removed before the new one is added, because the attribute rejects a
	 * second modifier with the same id. ADD_MULTIPLIED_TOTAL scales the final value: 16 attack
	 * damage becomes 19.2.
	 */
	private void applyBerserk() {
		AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
		damage.removeModifier(RAGE_POWER);
		damage.addTransientModifier(new AttributeModifier(RAGE_POWER, 0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		speed.removeModifier(RAGE_POWER);
		speed.addTransientModifier(new AttributeModifier(RAGE_POWER, 0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private void stopBerserk() {
		berserkTicks = 0;
		entityData.set(BERSERK, false);
		getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(RAGE_POWER);
		getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(RAGE_POWER);
	}

	/**
	 * The arm grants +50% damage and +35% speed as multipliers, plus flat +6 armor and +0.2
	 * knockback resistance.
	 */
	private void applyArm() {
		armModifier(Attributes.ATTACK_DAMAGE, 0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		armModifier(Attributes.MOVEMENT_SPEED, 0.35D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		armModifier(Attributes.ARMOR, 6.0D, AttributeModifier.Operation.ADD_VALUE);
		armModifier(Attributes.KNOCKBACK_RESISTANCE, 0.2D, AttributeModifier.Operation.ADD_VALUE);
	}

	private void armModifier(Holder<Attribute> type, double amount, AttributeModifier.Operation operation) {
		AttributeInstance attribute = getAttribute(type);
		attribute.removeModifier(ARM_POWER);
		attribute.addTransientModifier(new AttributeModifier(ARM_POWER, amount, operation));
	}

	/**
	 * Shared by the DEVIL_ARM move and the slasher draw; both start the full 200-tick timer and a
	 * 1000-tick cooldown.
	 */
	private void activateArm(ServerLevel level) {
		armTicks = ARM_DURATION;
		armCooldown = 1000;
		entityData.set(ARM, true);
		applyArm();
		level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.0D, getZ(), 18, 0.3D, 0.6D, 0.3D, 0.02D);
		playSound(SoundEvents.WITHER_SHOOT, 0.7F, 0.6F);
	}

	/**
	 * Strips the arm modifier from all four attributes that applyArm touches.
	 */
	private void stopArm() {
		armTicks = 0;
		entityData.set(ARM, false);
		for (Holder<Attribute> type : List.of(
				Attributes.ATTACK_DAMAGE,
				Attributes.MOVEMENT_SPEED,
				Attributes.ARMOR,
				Attributes.KNOCKBACK_RESISTANCE))
			getAttribute(type).removeModifier(ARM_POWER);
	}

	@Override
	public AntiMagicSwordProjectileEntity throwSword() {
		// No sword is thrown while one of this class's own moves is running.
		return darkAction() ? null : super.throwSword();
	}

	@Override
	public void addAdditionalSaveData(final CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("TriadArmTicks", armTicks);
		tag.putInt("TriadArmCooldown", armCooldown);
		tag.putInt("TriadDividerCooldown", dividerCooldown);
		tag.putInt("TriadSlashCooldown", slashCooldown);
		tag.putBoolean("TriadBerserkUsed", berserkUsed);
		tag.putInt("TriadBerserkTicks", berserkTicks);
		tag.putBoolean("TriadSlasherUnlocked", slasherUnlocked());
		tag.putBoolean("TriadSlasherDrawn", slasherDrawn);
		tag.putInt("TriadSlasherCooldown", slasherCooldown);
		tag.putInt("TriadComboCooldown", comboCooldown);
	}

	@Override
	public void readAdditionalSaveData(final CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A divider saved mid-move is swapped back for the normal sword.
		restoreSword();
		// This runs after the parent has loaded, so isBlackForm reflects the saved form. Timers
		// are clamped to their full length, and the arm is dropped when not in black form.
		armTicks = isBlackForm() ? Math.max(0, Math.min(ARM_DURATION, tag.getInt("TriadArmTicks"))) : 0;
		armCooldown = Math.max(0, tag.getInt("TriadArmCooldown"));
		dividerCooldown = Math.max(0, tag.getInt("TriadDividerCooldown"));
		slashCooldown = Math.max(0, tag.getInt("TriadSlashCooldown"));
		entityData.set(ARM, armTicks > 0);
		// Modifiers are rebuilt or stripped to match the restored timers.
		if (armTicks > 0) applyArm(); else stopArm();
		berserkUsed = tag.getBoolean("TriadBerserkUsed");
		berserkTicks = isBlackForm() ? Math.max(0, Math.min(BERSERK_DURATION, tag.getInt("TriadBerserkTicks"))) : 0;
		entityData.set(BERSERK, berserkTicks > 0);
		if (berserkTicks > 0) applyBerserk(); else stopBerserk();
		entityData.set(SLASHER_UNLOCKED, tag.getBoolean("TriadSlasherUnlocked"));
		slasherDrawn = tag.getBoolean("TriadSlasherDrawn");
		slasherCooldown = Math.max(0, tag.getInt("TriadSlasherCooldown"));
		comboCooldown = Math.max(0, tag.getInt("TriadComboCooldown"));
		if (hasSlasher() && slasherDrawn) equipSlasher();
	}

	public static void init(final RegisterSpawnPlacementsEvent event) {
		// Spawning replaces any earlier rule, using ground placement and a shared character check
		// that is given a test for AstaEntity instances.
		event.register(IxnetixModEntities.ASTA_DARK_TRIAD.get(),
				SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, e -> e instanceof AstaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Base stats, before the berserk and devil-arm multipliers are applied.
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 300.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.35D)
				.add(Attributes.ARMOR, 16.0D)
				.add(Attributes.ARMOR_TOUGHNESS, 2.0D)
				.add(Attributes.ATTACK_DAMAGE, 16.0D)
				.add(Attributes.FOLLOW_RANGE, 40.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.45D)
				.add(Attributes.STEP_HEIGHT, 1.0D);
	}
}
