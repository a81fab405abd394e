/*
 * An Asta boss variant built on the raid entity that adds three server-side actions: a mirror
 * share aimed at a Gauche ally, lending the Demon Dweller to a Yuno ally by throwing it during
 * action 4, and the Zetten slash. tryVariantAction tries them in that order, beginAttack or the
 * offer methods start them, and tickVariantAction runs each one from its elapsed time. They share
 * recipient and borrower UUIDs and three cooldowns that tick() counts down. tick also clears stale
 * recipients and takes the sword back from a borrower who no longer qualifies. Only the cooldowns
 * are restored on load; the links are reset.
 */
package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverZettenFlyingSlashVisualPayload;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class AstaFinalArcEntity extends AstaSpadeRaidEntity {
	/**
	 * Action ids handed to startSpecialAction and matched against combatAction() in tick,
	 * tryVariantAction and tickVariantAction.
	 */
	public static final int ZETTEN = 28, MIRROR_SHARE = 29;
	/**
	 * Gauche chosen for the current mirror share; tick clears it whenever the action is no longer
	 * MIRROR_SHARE.
	 */
	private UUID mirrorRecipient;
	private int mirrorShareCooldown, zettenCooldown;
	/**
	 * The recipient is the Yuno picked for a pending throw and is cleared once throwSword runs. A
	 * non-null borrower means the sword is out on loan, which blocks new loans, mirror shares and
	 * ordinary sword throws.
	 */
	private UUID dwellerRecipient, dwellerBorrower;
	private int shareCooldown;
	/**
	 * Fixed when Zetten starts as the unit vector between the two bounding-box centers, so the
	 * slash goes where the target was, not where it moves.
	 */
	private Vec3 zettenAim = Vec3.ZERO;

	public AstaFinalArcEntity(EntityType<? extends AstaFinalArcEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public double combatTempo() {
		// True union is checked first, so it wins (3.0) if both unions report true.
		return isTrueUnion() ? 3.0 : isDevilUnion() ? 2.7 : 2.4;
	}

	@Override
	protected int unionDuration() {
		// Tick counts; at 20 ticks per second, 12000 is ten minutes.
		return 12000;
	}

	@Override
	protected int unionRecovery() {
		return 300;
	}

	@Override
	protected int trueUnionDuration() {
		return 200;
	}

	@Override
	protected int spellRedirectChance() {
		return 2;
	}

	@Override
	protected float dividerScale() {
		return isDevilUnion() ? 5.0F : 3.0F;
	}

	@Override
	public void tick() {
		if (!level().isClientSide) {
			if (mirrorShareCooldown > 0)
				mirrorShareCooldown--;
			if (combatAction() != MIRROR_SHARE)
				mirrorRecipient = null;
			if (shareCooldown > 0)
				shareCooldown--;
			if (combatAction() != 4)
				dwellerRecipient = null;
			if (dwellerBorrower != null && level() instanceof ServerLevel level) {
				Entity other = level.getEntity(dwellerBorrower);
				// Take the sword back once the borrower can no longer hold it
				if (!(other instanceof YunoFinalArcEntity y && y.antiMagicInfused() && canKeepDweller(y))) {
					if (other instanceof YunoFinalArcEntity borrower)
						borrower.returnDweller();
					else
						returnDweller(dwellerBorrower);
				}
			}
			if (zettenCooldown > 0)
				zettenCooldown--;
			// A Zetten caught with AI off or the entity dead is ended here with the same weapon
			// swap and finishAction(24) as its normal end.
			if ((isNoAi() || !isAlive()) && combatAction() == ZETTEN) {
				chooseCombatWeapon();
				finishAction(24);
			}
		}
		// Runs after the bookkeeping, so the parent tick sees the decremented cooldowns and
		// cleared recipients.
		super.tick();
	}

	@Override
	protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
		// Mirror share comes first, then lending below half health, then Zetten. For example, at
		// 250 of 520 health (threshold 260), lending is allowed.
		if (mirrorShareCooldown == 0 && canLendDweller())
			for (GaucheFinalArcEntity g : level.getEntitiesOfClass(GaucheFinalArcEntity.class,
					getBoundingBox().inflate(16.0)))
				if (offerMirrorShare(g))
					return true;
		if (getHealth() < getMaxHealth() * .5F && shareCooldown == 0 && canLendDweller())
			for (YunoFinalArcEntity y : level.getEntitiesOfClass(YunoFinalArcEntity.class,
					getBoundingBox().inflate(24.0)))
				if (offerDweller(y))
					return true;
		if (isDevilUnion() && zettenCooldown == 0 && hasSlasher() && distanceTo(target) <= 8.0F
				&& hasLineOfSight(target)) {
			// beginAttack can still refuse, for example on unionTicks, so the action is checked
			// before success is reported.
			beginAttack(ZETTEN, target);
			if (combatAction() == ZETTEN)
				return true;
		}
		return super.tryVariantAction(level, target);
	}

	@Override
	public void beginAttack(int action, LivingEntity target) {
		if (action != ZETTEN) {
			super.beginAttack(action, target);
			return;
		}
		if (combatAction() != 0 || isNoAi() || !isDevilUnion() || unionTicks() <= 34 || zettenCooldown > 0
				|| !hasSlasher() || !canFight(target) || !hasLineOfSight(target) || distanceTo(target) > 8.0F)
			return;
		equipSlasher();
		zettenAim = target.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter()).normalize();
		// Cooldown of 240 ticks, set when the slash starts rather than when it lands.
		zettenCooldown = 240;
		startSpecialAction(ZETTEN);
		getNavigation().stop();
		playSound(SoundEvents.BEACON_POWER_SELECT, .7F, .65F);
	}

	@Override
	protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int action, int time) {
		if (action == MIRROR_SHARE) {
			// If the Gauche is gone or no longer eligible, the share ends at once. Otherwise: ink
			// every 3 ticks before tick 12, the transfer at tick 12, and the finish at tick 24.
			Entity raw = mirrorRecipient == null ? null : level.getEntity(mirrorRecipient);
			if (raw instanceof GaucheFinalArcEntity g && canShareMirrors(g)) {
				getNavigation().stop();
				lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, g.getEyePosition());
				setYBodyRot(getYRot());
				if (time < 12 && time % 3 == 0)
					level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0, getZ(), 2, .3, .3, .3, 0.0);
				if (time == 12 && g.receiveSharedAntiMagic(this)) {
					// The smoke line draws 16 points at i/15 of the way between the two eye
					// positions, so both ends are included.
					Vec3 a = getEyePosition(), d = g.getEyePosition().subtract(a);
					for (int i = 0; i < 16; i++) {
						Vec3 at = a.add(d.scale(i / 15.0));
						level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
					}
					playSound(SoundEvents.BEACON_ACTIVATE, 1.0F, .55F);
				}
				if (time >= 24) {
					chooseCombatWeapon();
					finishAction(20);
				}
				return true;
			}
			chooseCombatWeapon();
			finishAction(20);
			return true;
		}
		// While passing the sword, the entity faces the Yuno instead of the target and returns
		// false, so this branch does not count as handled.
		if (action == 4 && dwellerRecipient != null
				&& level.getEntity(dwellerRecipient) instanceof YunoFinalArcEntity y) {
			lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, y.getEyePosition());
			setYBodyRot(getYRot());
			return false;
		}
		if (action != ZETTEN)
			return super.tickVariantAction(level, target, action, time);
		// Zetten roots the entity: horizontal velocity and movement input are zeroed every tick.
		getNavigation().stop();
		setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
		setXxa(0.0F);
		setZza(0.0F);
		if (!isDevilUnion() || !hasSlasher() || !canFight(target)) {
			chooseCombatWeapon();
			finishAction(24);
			return true;
		}
		lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
				getEyePosition().add(zettenAim.scale(8.0)));
		setYBodyRot(getYRot());
		// Timeline: smoke on even ticks before 14, a lunge on ticks 14 to 17, the strike at 18 and
		// the end at 34.
		if (time < 14 && time % 2 == 0)
			level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.0, getZ(), 5, .25, .45, .25, .01);
		if (time >= 14 && time < 18) {
			// Horizontal step of 0.7 blocks, up to 2.8 over four ticks, taken only while more than
			// 2 blocks from the target and along a clear path.
			Vec3 step = zettenAim.multiply(1.0, 0.0, 1.0).normalize().scale(.7);
			if (distanceTo(target) > 2.0F && AstaFlightRoute.clear(level, this, position(), position().add(step)))
				move(MoverType.SELF, step);
		}
		if (time == 18) {
			Vec3 origin = getEyePosition();
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(this,
					new CloverZettenFlyingSlashVisualPayload(getUUID(), origin.x, origin.y, origin.z,
							(float) zettenAim.x, (float) zettenAim.y, (float) zettenAim.z, 6.0F, 2, 12,
							random.nextInt()));
			level.sendParticles(ParticleTypes.CRIT, origin.x, origin.y, origin.z, 32, .45, .45, .45, .2);
			CloverMagicServerHandler.sendSpellScreenShake(level, origin, 32.0F, 8, .65F, 0);
			// Hit cone: within 6 blocks (36 squared) and a dot product of at least 0.65 with the
			// aim, about 49 degrees either side, plus line of sight. Damage is 22 times
			// combatDamageScale. A victim whose hurt call fails gets no knockback and is not
			// recorded.
			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
					getBoundingBox().inflate(6.0, 3.0, 6.0), this::canDamageTarget)) {
				Vec3 delta = victim.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter());
				if (delta.lengthSqr() > 36.0 || delta.normalize().dot(zettenAim) < .65 || !hasLineOfSight(victim)
						|| !victim.hurt(damageSources().mobAttack(this), (float) (22.0 * combatDamageScale())))
					continue;
				setLastHurtMob(victim);
				// Knockback takes the negated aim, which pushes the victim along the slash
				// direction.
				victim.knockback(.9, -zettenAim.x, -zettenAim.z);
			}
			// Spells in the same cone are measured from the eyes. Own spells, allied spells and
			// overwhelming spells are skipped; spells with no resolvable owner are cut.
			for (Entity spell : level.getEntities(this, getBoundingBox().inflate(6.0),
					CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
				UUID id = CloverProjectileInteractions.owner(spell);
				Entity owner = id == null ? null : level.getEntity(id);
				Vec3 delta = spell.position().subtract(getEyePosition());
				if (owner != this
						&& (owner == null || !isAlliedTo(owner))
						&& delta.lengthSqr() <= 36.0
						&& delta.normalize().dot(zettenAim) >= .65
						&& hasLineOfSight(spell)
						&& AstaProjectileDefense.strength(
								spell) != AstaProjectileDefense.Strength.OVERWHELMING)
					CloverAntiMagicWeaponCutHandler.cut(level, this, spell);
			}
			// Sweep particles are placed 1 to 6 blocks along the aim, matching the hit radius.
			for (int i = 1; i <= 6; i++) {
				Vec3 point = getEyePosition().add(zettenAim.scale(i));
				level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, 1, 0.0, .3, 0.0, 0.0);
			}
			playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, .5F);
			playSound(SoundEvents.WARDEN_SONIC_BOOM, 1.0F, .8F);
		}
		if (time >= 34) {
			chooseCombatWeapon();
			finishAction(24);
		}
		return true;
	}

	public boolean canShareMirrors(GaucheFinalArcEntity g) {
		// The client-side check comes before the ServerLevel cast. The getEntity(getUUID()) ==
		// this check requires that this instance is the one the level holds under that UUID.
		return g != null && !level().isClientSide
				&& ((ServerLevel) level()).getEntity(getUUID()) == this
				&& !getPersistentData().contains("ixnetix_brigade_controller") && isAlive() && !isNoAi()
				&& !CloverRestraintGate.blocked(this) && canLendDweller() && dwellerBorrower == null
				&& (combatAction() == 0 || combatAction() == MIRROR_SHARE && g.getUUID().equals(mirrorRecipient))
				&& g.isAlive() && !g.isNoAi() && g.level() == level() && getTarget() != null && getTarget().isAlive()
				&& getTarget() == g.getTarget() && canDamageTarget(getTarget()) && g.canHit(getTarget())
				&& !CloverCharacterCombat.assignedOpponent(this, g) && distanceToSqr(g) <= 256.0
				&& hasLineOfSight(g);
	}

	public boolean offerMirrorShare(GaucheFinalArcEntity g) {
		if (mirrorShareCooldown > 0 || combatAction() != 0 || !canShareMirrors(g)
				|| !g.canReceiveSharedAntiMagic(this))
			return false;
		mirrorRecipient = g.getUUID();
		// The 1200-tick cooldown is spent on the offer, even if the transfer at tick 12 fails.
		mirrorShareCooldown = 1200;
		equip(true);
		startSpecialAction(MIRROR_SHARE);
		getNavigation().stop();
		return true;
	}

	public boolean fightingTogether(YunoFinalArcEntity y) {
		// Requires mutual alliance, one shared live target both can damage, and a distance under
		// 64 blocks (4096 squared).
		return y != null && isAlive() && !isNoAi() && y.isAlive() && !y.isNoAi() && y.level() == level()
				&& getTarget() != null && getTarget().isAlive() && getTarget() == y.getTarget()
				&& canDamageTarget(getTarget()) && y.canDamageTarget(getTarget()) && isAlliedTo(y) && y.isAlliedTo(this)
				&& distanceToSqr(y) < 4096.0;
	}

	/**
	 * Looser than fightingTogether: no shared target or distance is needed, so the borrower keeps
	 * the sword between fights while both live and stay allied.
	 */
	public boolean canKeepDweller(YunoFinalArcEntity y) {
		return y != null && isAlive() && !isNoAi() && y.isAlive() && !y.isNoAi() && y.level() == level() && isAlliedTo(y) && y.isAlliedTo(this);
	}

	@Override
	protected boolean shouldThrowCombatSword() {
		// No ordinary throw while the sword is lent out or while the Demon Dweller is in the main
		// hand.
		return dwellerBorrower == null && !getMainHandItem().is(IxnetixModItems.DEMON_DWELLER.get())
				&& super.shouldThrowCombatSword();
	}

	public boolean offerDweller(YunoFinalArcEntity y) {
		// The Yuno must not already be infused, must have an empty offhand and must be within 24
		// blocks (576 squared).
		if (level().isClientSide() || getHealth() >= getMaxHealth() * .5F || combatAction() != 0
				|| shareCooldown > 0 || dwellerBorrower != null || !canLendDweller() || !fightingTogether(y)
				|| y.antiMagicInfused() || !y.getOffhandItem().isEmpty() || distanceToSqr(y) > 576.0
				|| !hasLineOfSight(y)) return false;
		equip(true);
		dwellerRecipient = y.getUUID();
		// Cooldown is set before beginAttack. The result reports whether action 4 actually
		// started.
		shareCooldown = 200;
		beginAttack(4, getTarget());
		return combatAction() == 4;
	}

	@Override
	public double actionTempo(int action) {
		// The sword pass runs at a fixed tempo of 1.0.
		return action == 4 && dwellerRecipient != null ? 1.0 : super.actionTempo(action);
	}

	@Override
	public AntiMagicSwordProjectileEntity throwSword() {
		if (combatAction() == ZETTEN)
			return null;
		// Without a recipient this is an ordinary throw. Otherwise the recipient is consumed
		// first, so each offer yields at most one pass, and conditions are checked again because
		// the throw happens later than the offer.
		if (dwellerRecipient == null)
			return super.throwSword();
		Entity recipient = level() instanceof ServerLevel level ? level.getEntity(dwellerRecipient) : null;
		dwellerRecipient = null;
		if (!(recipient instanceof YunoFinalArcEntity y))
			return null;
		if (!fightingTogether(y) || !hasLineOfSight(y) || y.antiMagicInfused())
			return null;
		equip(true);
		AntiMagicSwordProjectileEntity sword = super.throwSword();
		if (sword != null)
			sword.passTo(y);
		return sword;
	}

	public boolean confirmDwellerCatch(YunoFinalArcEntity y, AntiMagicSwordProjectileEntity sword) {
		// A borrower is recorded only when transferDweller succeeds, and only one at a time.
		if (dwellerBorrower != null || !fightingTogether(y) || !transferDweller(sword))
			return false;
		dwellerBorrower = y.getUUID();
		chooseCombatWeapon();
		return true;
	}

	public void returnDweller(UUID borrower) {
		// Only the recorded borrower can return the sword. After a return the lending cooldown is
		// 1200 ticks, against 200 after an offer.
		if (borrower == null || !borrower.equals(dwellerBorrower))
			return;
		dwellerBorrower = null;
		restoreLentDweller();
		shareCooldown = 1200;
	}

	@Override
	public void remove(RemovalReason reason) {
		// On removal the borrower is asked to return the sword so it is not left stranded.
		if (!level().isClientSide() && dwellerBorrower != null)
			if (level() instanceof ServerLevel level && level.getEntity(dwellerBorrower) instanceof YunoFinalArcEntity y)
				y.returnDweller();
		super.remove(reason);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("MirrorShareCooldown", mirrorShareCooldown);
		tag.putInt("FinalZettenCooldown", zettenCooldown);
		if (dwellerBorrower != null)
			tag.putBoolean("AstaDweller", true);
		tag.putInt("DwellerShareCooldown", shareCooldown);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		mirrorRecipient = null;
		// The mirror cooldown is clamped to 0..1200; the others are only floored at 0.
		mirrorShareCooldown = Math.clamp(tag.getInt("MirrorShareCooldown"), 0, 1200);
		zettenCooldown = Math.max(0, tag.getInt("FinalZettenCooldown"));
		dwellerBorrower = null;
		dwellerRecipient = null;
		shareCooldown = Math.max(0, tag.getInt("DwellerShareCooldown"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces the ground spawn rule, passing CloverCharacterSpawning.check a predicate that
		// accepts AstaEntity instances.
		event.register(IxnetixModEntities.ASTA_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random,
						e -> e instanceof AstaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 520.0).add(Attributes.MOVEMENT_SPEED, .39)
				.add(Attributes.ARMOR, 24.0).add(Attributes.ARMOR_TOUGHNESS, 4.0)
				.add(Attributes.ATTACK_DAMAGE, 24.0).add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, .6).add(Attributes.STEP_HEIGHT, 1.0);
	}
}
