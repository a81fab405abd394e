/*
 * Defines a boss mob that builds on YunoSpadeRaidEntity: it retunes inherited timings and mana
 * costs, adds two spell ids of its own (NEVERLAND and BLACK_NEVERLAND), and can carry a sword lent
 * by an AstaFinalArcEntity. On the server, aiStep counts down the loan, stops Neverland once its
 * conditions fail and clears battle state when there is no live target. tickVersion advances
 * battleAge and every fifth tick may teleport to a star anchor, which sets up a follow-up spell.
 * selectSpell picks spells in a fixed priority order, beginCast rejects invalid ones and
 * releaseSpell routes infused spells to their handlers.
 */
package net.ixnetix.entity;

import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBlackTornadoFangServerHandler;
import net.ixnetix.network.CloverBlackWindShowerHandler;
import net.ixnetix.network.CloverConjunctionServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverDemonDwellerCopyHandler;
import net.ixnetix.network.CloverHastaServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverNeverlandServerHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class YunoFinalArcEntity extends YunoSpadeRaidEntity {
	public static final int NEVERLAND = 15;
	public static final int BLACK_NEVERLAND = 18;
	/**
	 * UUID of the AstaFinalArcEntity that lent the sword; on the server a non-null value is what
	 * makes antiMagicInfused true. Only a yes/no flag is saved, never the UUID.
	 */
	private UUID dwellerLender;
	/**
	 * Ticks left on the loan: set to 6000 on a catch and decremented in aiStep, with the sword
	 * returned once it reaches zero.
	 */
	private int dwellerTicks;
	/**
	 * tickCount when the base retainCombatPower last held. Starting at -1000 keeps the 200-tick
	 * grace off at spawn: 0 - (-1000) = 1000 > 200.
	 */
	private int lastCombatTick = -1000;
	/**
	 * Counts tickVersion calls since the last reset in aiStep; spirit dive starts at 20 and
	 * Neverland may be chosen from 40.
	 */
	private int battleAge;
	/**
	 * Last spell id accepted by beginCast other than 13, 9 and NEVERLAND; selectSpell uses it to
	 * avoid casting the same offensive spell twice in a row.
	 */
	private int lastOffensiveSpell;
	/**
	 * Set to 30 after a successful star teleport and counted down in aiStep; while it is positive,
	 * the next selectSpell tries a follow-up.
	 */
	private int blinkFollowup;

	public YunoFinalArcEntity(EntityType<? extends YunoFinalArcEntity> entityType, Level level) {
		super(entityType, level);
		// The mob spawns with a full pool, taking the maximum from CloverMobManaData.
		this.mana = CloverMobManaData.maxMana(this);
	}

	@Override
	protected int diveDuration() {
		return 2400;
	}

	@Override
	protected boolean sustainedDive() {
		return true;
	}

	@Override
	protected int diveRest() {
		return 120;
	}

	@Override
	protected int recoveryTicks() {
		return 4;
	}

	@Override
	protected int conjunctionRest() {
		return 45;
	}

	@Override
	protected int dodgeCost() {
		return 30;
	}

	@Override
	protected int dodgeInterval() {
		return 16;
	}

	@Override
	protected float saintHealthThreshold() {
		return 0.50F;
	}

	@Override
	protected int saintDuration() {
		return 300;
	}

	@Override
	public double manaZoneRange() {
		return 44.0D;
	}

	@Override
	protected int maximumSpell() {
		// Allows up to BLACK_NEVERLAND only while star magic and spirit dive are both active;
		// otherwise the superclass limit applies.
		return this.starMagic() && this.spiritDive() ? BLACK_NEVERLAND : super.maximumSpell();
	}

	@Override
	public int castWindup(int spell) {
		// Other spells get 75% of the base windup, with a floor of 8 ticks: base 20 gives 15, and
		// base 10 gives 7, which is raised to 8.
		return spell == NEVERLAND ? 40 : spell == BLACK_NEVERLAND ? 20 : spell == 12 ? 28 : Math.max(8, (int) (super.castWindup(spell) * 0.75D));
	}

	@Override
	protected int castManaCost(int spell) {
		// While infused, three spell ids get fixed costs; these ids never clash with the NEVERLAND
		// checks below.
		if (antiMagicInfused()) {
			if (spell == 16) return 200;
			if (spell == 17) return 850;
			if (spell == 2) return 650;
		}
		return spell == NEVERLAND ? 1500 : spell == BLACK_NEVERLAND ? 800 : super.castManaCost(spell);
	}

	@Override
	protected int cooldownTicks(int spell) {
		// Other spells get 75% of the base cooldown, with a floor of 24 ticks: base 100 gives 75,
		// and base 30 gives 22, which is raised to 24.
		return spell == NEVERLAND ? 100 : spell == BLACK_NEVERLAND ? 500 : spell == 4 ? 500 : Math.max(24, (int) (super.cooldownTicks(spell) * 0.75D));
	}

	@Override
	protected int castTailTicks(int spell) {
		return spell == NEVERLAND ? 12 : super.castTailTicks(spell);
	}

	public boolean neverlandActive() {
		return CloverNeverlandServerHandler.active(this);
	}

	public boolean antiMagicInfused() {
		// The client never has the lender UUID, so there the offhand item alone decides; the
		// server also requires a recorded lender.
		return this.getOffhandItem().is(IxnetixModItems.DEMON_DWELLER.get()) && (this.level().isClientSide() || this.dwellerLender != null);
	}

	@Override
	public boolean infusedStarMagic() {
		return this.antiMagicInfused();
	}

	public boolean catchDweller(AntiMagicSwordProjectileEntity sword) {
		// Refuses on the client, when already infused, when the offhand is occupied or when the
		// sword is not passing to this mob; the Asta owner must then also confirm the catch.
		if (this.level().isClientSide() || this.antiMagicInfused() || !this.getOffhandItem().isEmpty() || !sword.passingTo(this)) return false;
		if (!(sword.getOwner() instanceof AstaFinalArcEntity asta) || !asta.confirmDwellerCatch(this, sword)) return false;
		ItemStack borrowedSword = sword.swordStack();
		CloverDemonDwellerCopyHandler.updateYunoVisual(borrowedSword, true);
		this.dwellerLender = asta.getUUID();
		this.dwellerTicks = 6000;
		this.setItemSlot(EquipmentSlot.OFFHAND, borrowedSword);
		// A drop chance of zero keeps the lent sword from dropping on death; die() hands it back
		// instead.
		this.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
		this.cancelCast();
		this.placeStars();
		this.playSound(SoundEvents.ITEM_PICKUP, 0.8F, 0.8F);
		((ServerLevel) this.level()).sendParticles(ParticleTypes.SQUID_INK, this.getX(), this.getY() + 1.0D, this.getZ(), 20, 0.4D, 0.7D, 0.4D, 0.03D);
		return true;
	}

	public void returnDweller() {
		// The lender is cleared before any other step, so a second call returns at once.
		if (this.dwellerLender == null) return;
		UUID owner = this.dwellerLender;
		this.dwellerLender = null;
		this.dwellerTicks = 0;
		// The offhand is emptied only if it still holds the sword, so any other item stays.
		if (this.getOffhandItem().is(IxnetixModItems.DEMON_DWELLER.get())) this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		this.cancelCast();
		CloverHastaServerHandler.stopMob(this);
		// The Asta is notified only if it can still be found in this server level.
		if (this.level() instanceof ServerLevel level && level.getEntity(owner) instanceof AstaFinalArcEntity asta) asta.returnDweller(this.getUUID());
		if (this.isAlive() && !this.isRemoved() && this.starMagic()) this.placeStars();
	}

	@Override
	protected boolean retainCombatPower() {
		// Combat power lasts up to 200 ticks after the base check last held, measured from
		// lastCombatTick.
		return super.retainCombatPower() || this.tickCount - this.lastCombatTick <= 200;
	}

	public boolean canSustainNeverland() {
		// Server-only conditions; aiStep stops Neverland whenever this fails, and beginCast
		// requires it before starting NEVERLAND.
		return !this.level().isClientSide() && this.isAlive() && !this.isRemoved() && !this.isNoAi() && !this.recoveringMana()
				&& this.spiritDive() && this.starMagic() && this.retainCombatPower()
				&& !CloverDarkBindingServerHandler.isBound(this)
				&& !CloverLiableTempestServerHandler.isBound(this) && this.currentMana() > 0;
	}

	@Override
	public boolean beginCast(int spell, net.minecraft.world.entity.LivingEntity target) {
		// BLACK_NEVERLAND needs the sword, an active Neverland and a Neverland that is not already
		// black.
		if (spell == BLACK_NEVERLAND && (!this.antiMagicInfused() || !this.neverlandActive() || CloverNeverlandServerHandler.black(this))) return false;
		// NEVERLAND needs sustainable conditions, no active Neverland, an active mana zone and at
		// least four placed stars.
		if (spell == NEVERLAND && (!this.canSustainNeverland() || this.neverlandActive() || !this.manaZoneActive() || this.placedStars() < 4)) return false;
		if (!super.beginCast(spell, target)) return false;
		// Recorded only after the superclass accepts the cast, so refused casts leave the repeat
		// guard unchanged.
		if (spell != 13 && spell != 9 && spell != NEVERLAND) this.lastOffensiveSpell = spell;
		return true;
	}

	@Override
	protected int selectSpell(net.minecraft.world.entity.LivingEntity target, double distance) {
		// The first matching branch wins. Neverland needs at least 40 battle ticks, more than 4000
		// mana and a target closer than 28 blocks.
		if (this.battleAge >= 40 && this.canSustainNeverland() && !this.neverlandActive() && this.manaZoneActive() && this.spellReady(NEVERLAND)
				&& this.currentMana() > 4000 && distance < 28.0D) return NEVERLAND;
		if (this.starMagic() && this.spellReady(13) && this.needsStarShield()) return 13;
		if (this.antiMagicInfused()) {
			if (this.neverlandActive() && this.spellReady(BLACK_NEVERLAND) && !CloverNeverlandServerHandler.black(this)) return BLACK_NEVERLAND;
			if (distance > 5.0D && distance < 14.0D && this.spellReady(14)) return 14;
			if (distance > 7.0D && this.spellReady(17) && this.lastOffensiveSpell != 17) return 17;
			if (this.spellReady(16) && this.lastOffensiveSpell != 16) return 16;
			if (distance > 7.0D && this.spellReady(2) && this.lastOffensiveSpell != 2) return 2;
			if (distance > 7.0D && this.spellReady(12)) return 12;
		}
		if (this.blinkFollowup > 0) {
			// The follow-up is used up on the first selection whether or not a follow-up spell is
			// ready, so it never carries over.
			this.blinkFollowup = 0;
			// For example, a teleport that lands 10 blocks away chooses spell 12 if it is ready;
			// closer than 6 blocks during spirit dive, spell 6 is chosen instead.
			if (distance >= 6.0D && this.spellReady(12)) return 12;
			if (this.spiritDive() && distance < 6.0D && this.spellReady(6)) return 6;
		}
		if (this.spiritDive() && distance < 10.0D && !this.hushedDance() && this.spellReady(9)) return 9;
		if (this.spiritDive() && distance > 6.0D && distance < 22.0D && this.spellReady(8)
				&& !CloverLiableTempestServerHandler.isBound(target) && this.lastOffensiveSpell != 8) return 8;
		if (this.spiritDive() && distance > 8.0D && this.spellReady(5) && this.lastOffensiveSpell != 5) return 5;
		return super.selectSpell(target, distance);
	}

	@Override
	protected void tickSpecialCast(ServerLevel level, net.minecraft.world.entity.LivingEntity target, int spell, int time) {
		super.tickSpecialCast(level, target, spell, time);
		// On every even tick of the windup, six sparks 60 degrees apart turn 0.12 radians per tick
		// while the radius grows 0.08 per tick; at tick 38 of the NEVERLAND windup the radius is
		// 4.04.
		if ((spell == NEVERLAND || spell == BLACK_NEVERLAND) && time < this.castWindup(spell) && time % 2 == 0) {
			double radius = 1.0D + time * 0.08D;
			for (int i = 0; i < 6; i++) {
				double angle = i * Math.PI / 3.0D + time * 0.12D;
				level.sendParticles(ParticleTypes.END_ROD, this.getX() + Math.cos(angle) * radius, this.getY() + 1.3D,
						this.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.1D, 0.0D, 0.0D);
			}
		}
	}

	@Override
	protected void releaseSpecialSpell(ServerLevel level, net.minecraft.world.entity.LivingEntity target, int spell) {
		// Both Neverland ids return without calling the superclass release.
		if (spell == NEVERLAND) {
			CloverNeverlandServerHandler.castMob(this);
			return;
		}
		if (spell == BLACK_NEVERLAND) {
			CloverNeverlandServerHandler.empowerMob(this);
			return;
		}
		super.releaseSpecialSpell(level, target, spell);
	}

	@Override
	protected void releaseSpell(ServerLevel level, net.minecraft.world.entity.LivingEntity target, int spell, float power) {
		// Only while infused are these three ids redirected; otherwise the base class releases
		// them.
		if (this.antiMagicInfused()) {
			if (spell == 16) {
				LightlessSlashEntity.castYuno(this, power, true);
				return;
			}
			if (spell == 17) {
				CloverBlackTornadoFangServerHandler.castMob(this, power);
				return;
			}
			if (spell == 2) {
				CloverBlackWindShowerHandler.castMob(this, power);
				return;
			}
		}
		super.releaseSpell(level, target, spell, power);
	}

	@Override
	protected void tickVersion(ServerLevel level, net.minecraft.world.entity.LivingEntity target) {
		this.battleAge++;
		if (!this.starMagic()) this.awakenStars();
		// This fires only on the tick when battleAge equals 20, so without line of sight at that
		// moment the dive does not begin here.
		if (this.battleAge == 20 && !this.spiritDive() && this.hasLineOfSight(target)) this.beginSpiritDive();
		super.tickVersion(level, target);
		// Teleport checks run every fifth tick, only while castAction() is 0 and the mob is not
		// bound.
		if (this.castAction() == 0 && this.tickCount % 5 == 0 && this.starMagic() && !CloverLiableTempestServerHandler.isBound(this)) {
			this.tacticalConjunction(target);
		}
	}

	// Teleports to a star anchor when threatened or far from the target, preferring clear sight at about 10 blocks.
	private void tacticalConjunction(net.minecraft.world.entity.LivingEntity target) {
		double distance = this.distanceTo(target);
		boolean threatened = distance < 5.0D;
		for (net.minecraft.world.entity.projectile.Projectile projectile : this.level().getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class,
				this.getBoundingBox().inflate(12.0D), p -> p.isAlive() && p.getOwner() != this)) {
			// Projectiles whose living owner this mob may not damage are not treated as threats.
			if (projectile.getOwner() instanceof net.minecraft.world.entity.LivingEntity owner && !this.canDamageTarget(owner)) continue;
			// A projectile counts as a threat when it moves faster than 0.1 blocks per tick
			// (squared speed above 0.01) and its next six ticks of motion cross this mob's box
			// grown by 0.8.
			if (projectile.getDeltaMovement().lengthSqr() > 0.01D && this.getBoundingBox().inflate(0.8D).clip(projectile.position(),
					projectile.position().add(projectile.getDeltaMovement().scale(6.0D))).isPresent()) {
				threatened = true;
				break;
			}
		}
		// When nothing threatens and the target is within 18 blocks, the mob stays in place.
		if (!threatened && distance < 18.0D) return;
		List<net.minecraft.world.phys.Vec3> anchors = this.starPositions();
		int best = -1;
		double bestScore = Double.POSITIVE_INFINITY;
		for (int i = 0; i < anchors.size(); i++) {
			net.minecraft.world.phys.Vec3 destination = CloverConjunctionServerHandler.safeDestination(this, anchors.get(i));
			if (destination == null) continue;
			double range = destination.distanceTo(target.position());
			// A candidate must land 6 to 18 blocks from the target and at least 3 blocks (9
			// squared) from where the mob stands now.
			if (range < 6.0D || range > 18.0D || destination.distanceToSqr(this.position()) < 9.0D) continue;
			// Block colliders must not block the line from eye height at the destination to the
			// target's eyes.
			if (this.level().clip(new net.minecraft.world.level.ClipContext(destination.add(0.0D, this.getEyeHeight(), 0.0D),
					target.getEyePosition(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
			// Destinations closest to 10 blocks from the target win: at 8 and 13 blocks the scores
			// are 2 and 3, so 8 is chosen.
			double score = Math.abs(range - 10.0D);
			if (score < bestScore) {
				best = i;
				bestScore = score;
			}
		}
		if (best >= 0 && this.conjunction(best)) this.blinkFollowup = 30;
	}

	@Override
	public void aiStep() {
		if (!this.level().isClientSide()) {
			// The superclass check is used so the 200-tick grace cannot keep renewing itself.
			if (super.retainCombatPower()) this.lastCombatTick = this.tickCount;
			if (this.dwellerLender != null && this.level() instanceof ServerLevel level) {
				// The loan ends when its ticks run out, when the lender is not found as an Asta or
				// when the lender refuses to let it keep the sword.
				if (--this.dwellerTicks <= 0 || !(level.getEntity(this.dwellerLender) instanceof AstaFinalArcEntity asta)
						|| !asta.canKeepDweller(this)) this.returnDweller();
			}
			if (this.blinkFollowup > 0) this.blinkFollowup--;
			if (!this.canSustainNeverland()) CloverNeverlandServerHandler.stopMob(this);
			// Losing the target or AI resets the counters, so the dive and Neverland timing start
			// over in the next fight.
			if (this.getTarget() == null || !this.getTarget().isAlive() || this.isNoAi()) {
				this.battleAge = 0;
				this.blinkFollowup = 0;
			}
		}
		super.aiStep();
	}

	@Override
	protected void endDive() {
		// Neverland is stopped before the dive ends because sustaining it requires spiritDive.
		CloverNeverlandServerHandler.stopMob(this);
		super.endDive();
	}

	@Override
	public void die(net.minecraft.world.damagesource.DamageSource source) {
		if (!this.level().isClientSide()) this.returnDweller();
		super.die(source);
	}

	@Override
	public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
		if (!this.level().isClientSide()) {
			this.returnDweller();
			CloverNeverlandServerHandler.stopMob(this);
		}
		super.remove(reason);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		// Only whether a sword was borrowed is stored; the lender UUID is never written.
		compound.putBoolean("BorrowedDweller", this.dwellerLender != null);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		this.dwellerLender = null;
		// Since the lender cannot be restored after loading, the borrowed sword is removed instead
		// of being kept as the mob's own item.
		if (compound.getBoolean("BorrowedDweller")) this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		CloverNeverlandServerHandler.stopMob(this);
		this.battleAge = 0;
		this.blinkFollowup = 0;
		this.lastOffensiveSpell = 0;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 460.0D).add(Attributes.MOVEMENT_SPEED, 0.46D)
				.add(Attributes.ARMOR, 22.0D).add(Attributes.ARMOR_TOUGHNESS, 3.0D).add(Attributes.ATTACK_DAMAGE, 24.0D)
				.add(Attributes.FOLLOW_RANGE, 48.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.5D).add(Attributes.STEP_HEIGHT, 1.0D);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing ground placement rule for this entity type and delegates the spawn
		// check to CloverYunoSpawning.check.
		event.register(IxnetixModEntities.YUNO_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverYunoSpawning.check(type, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
