/*
 * Extends the knight with five more actions. Soul chain is a mana-heavy duel opener used against
 * stronger targets. Punch is a close blow. Maximum primes an empowered melee for 200 ticks. The
 * last two are scattershot fireball volleys. chooseAttack checks them in a fixed priority order,
 * and releaseProjectile applies each one. On the server, aiStep mirrors the soul chain opponent
 * into a synced duel flag and forces it as the target, then equips flame knuckles after the parent
 * step while punching, dueling or primed with mana to spare.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MagnaSpadeRaidEntity extends MagnaRoyalKnightEntity {
	public static final int SOUL_CHAIN = 8;
	public static final int PUNCH = 9;
	public static final int MAXIMUM = 10;
	public static final int VANISHING_SCATTERSHOT = 11;
	public static final int TIMED_SCATTERSHOT = 12;
	/**
	 * Counts down from 200 after a close-range Maximum; a landed punch ends it early.
	 */
	private int maximumMeleeTicks;
	public boolean maximumMeleePrimed() { return maximumMeleeTicks > 0; }
	private static final EntityDataAccessor<Boolean> DUEL =
			SynchedEntityData.defineId(MagnaSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);

	public MagnaSpadeRaidEntity(EntityType<? extends MagnaSpadeRaidEntity> type, Level level) {
		super(type, level);
		setCurrentMana(CloverMobManaData.maxMana(this));
		// The offhand, which this class fills with knuckles, never drops its item.
		setDropChance(EquipmentSlot.OFFHAND, 0F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DUEL, false);
	}

	public boolean deathmatchActive() { return entityData.get(DUEL); }

	/**
	 * The highest action id this class uses is 12.
	 */
	@Override
	protected int maxAction() { return TIMED_SCATTERSHOT; }

	@Override
	public int attackCost(int action) {
		return switch (action) {
			case SOUL_CHAIN -> 1_500;
			case PUNCH -> 0;
			case MAXIMUM -> 160;
			case VANISHING_SCATTERSHOT -> 110;
			case TIMED_SCATTERSHOT -> 100;
			default -> super.attackCost(action);
		};
	}

	@Override
	public int castWindup(int action) {
		return switch (action) {
			case SOUL_CHAIN -> 30;
			case PUNCH -> 7;
			case MAXIMUM -> 32;
			case VANISHING_SCATTERSHOT, TIMED_SCATTERSHOT -> 20;
			default -> Math.max(7, super.castWindup(action) - 2);
		};
	}

	@Override
	protected int attackCooldown(int action) {
		return switch (action) {
			case SOUL_CHAIN -> 2_400;
			case PUNCH -> 16;
			case MAXIMUM -> 400;
			case VANISHING_SCATTERSHOT -> 220;
			case TIMED_SCATTERSHOT -> 240;
			default -> super.attackCooldown(action);
		};
	}

	@Override
	public boolean beginAttack(int action, LivingEntity target) {
		// 12.25 is 3.5 squared, so a punch cannot start beyond 3.5 blocks.
		if (action == PUNCH && distanceToSqr(target) > 12.25D) {
			return false;
		}
		// Soul chain needs the deathmatch condition, and neither this mob nor the target may
		// already be chained.
		if (action == SOUL_CHAIN && (!shouldUseDeathmatch(target)
				|| CloverSoulChainHandler.active(this) || CloverSoulChainHandler.active(target))) {
			return false;
		}
		return super.beginAttack(action, target);
	}

	public boolean shouldUseDeathmatch(LivingEntity target) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		// At or below a quarter of its own max health, this mob always allows the duel.
		if (getHealth() <= getMaxHealth() * 0.25F) {
			return true;
		}
		double theirDamage = target.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0.0D :
				target.getAttributeValue(Attributes.ATTACK_DAMAGE);
		int theirMana = target instanceof Player player
				? CloverProgressionData.maxMana(player) : target instanceof Mob mob ? CloverMobManaData.maxMana(mob) : 0;
		// Any one condition is enough. With this mob's 160 max health, a target with at least 280
		// max health qualifies; damage is compared the same way, and mana needs three times this
		// mob's maximum.
		return target.getMaxHealth() >= getMaxHealth() * 1.75D
				|| theirDamage >= getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.75D
				|| theirMana >= CloverMobManaData.maxMana(this) * 3;
	}

	@Override
	protected int chooseAttack(LivingEntity target, double distance) {
		// While primed, the only choice is a punch under 3.2 blocks; otherwise 0 means no attack.
		if (maximumMeleePrimed()) {
			return distance < 3.2D ? PUNCH : 0;
		}
		if (distance < 5.0D && cooldown[MAXIMUM] == 0 && currentMana() >= 160) {
			return MAXIMUM;
		}
		// During a soul chain duel, punches are the only attack.
		if (CloverSoulChainHandler.opponent(this) != null) {
			return distance < 3.2D ? PUNCH : 0;
		}
		if (shouldUseDeathmatch(target) && distance <= 24.0D && cooldown[SOUL_CHAIN] == 0
				&& currentMana() >= 1_500 && !CloverSoulChainHandler.active(target)) {
			return SOUL_CHAIN;
		}
		if (distance < 3.0D) {
			return PUNCH;
		}
		// A Maximum chosen from 10 or more blocks is out of the 5-block priming range in
		// releaseProjectile, so it reaches the fireball launcher with its own id.
		if (distance >= 10.0D && cooldown[MAXIMUM] == 0 && currentMana() >= 160) {
			return MAXIMUM;
		}
		if (distance >= 8.0D && cooldown[VANISHING_SCATTERSHOT] == 0 && currentMana() >= 110) {
			return VANISHING_SCATTERSHOT;
		}
		if (distance >= 6.0D && cooldown[TIMED_SCATTERSHOT] == 0 && currentMana() >= 100) {
			return TIMED_SCATTERSHOT;
		}
		return super.chooseAttack(target, distance);
	}

	@Override
	protected void releaseProjectile(int action, LivingEntity target, Vec3 aim) {
		if (action == PUNCH) {
			// 10.24 is 3.2 squared, so the punch lands only within 3.2 blocks of a damageable
			// target.
			if (distanceToSqr(target) > 10.24D || !canDamageTarget(target)) {
				return;
			}
			// The fire costs 5 mana, and ignition happens only when it was paid.
			boolean flame = currentMana() >= 5;
			if (flame) {
				setCurrentMana(currentMana() - 5);
			}
			boolean landed = target.hurt(damageSources().mobAttack(this),
					(float) getAttributeValue(Attributes.ATTACK_DAMAGE));
			// A hit that lands while primed uses up the priming and triggers the melee explosion.
			if (landed && maximumMeleePrimed()) {
				maximumMeleeTicks = 0;
				CloverBanditServerHandler.explodeMagnaMelee(this, target);
			}
			// Knockback is applied even when the hit did not land.
			target.knockback(0.25D, getX() - target.getX(), getZ() - target.getZ());
			if (flame) {
				target.igniteForSeconds(1.0F);
			}
		} else if (action == MAXIMUM && distanceToSqr(target) < 25.0D) {
			maximumMeleeTicks = 200;
		} else if (action >= SOUL_CHAIN) {
			CloverBanditServerHandler.launchMagnaSpadeFireballs(this, target, aim, action);
		} else {
			super.releaseProjectile(action, target, aim);
		}
	}

	@Override
	protected void moveInCombat(LivingEntity target, double distance) {
		if (maximumMeleePrimed() || CloverSoulChainHandler.opponent(this) != null) {
			// While primed or dueling, the mob repaths at 1.25 speed every fifth tick until within
			// 2.2 blocks, then stops.
			if (distance > 2.2D && tickCount % 5 == 0) {
				getNavigation().moveTo(target, 1.25D);
			} else if (distance <= 2.2D) {
				getNavigation().stop();
			}
			return;
		}
		super.moveInCombat(target, distance);
	}

	@Override
	public boolean beginBaseRun() {
		// Neither a base run nor a broom mount may start while this mob is soul-chained.
		return !CloverSoulChainHandler.active(this) && super.beginBaseRun();
	}

	@Override
	public boolean mountBroom() {
		return !CloverSoulChainHandler.active(this) && super.mountBroom();
	}

	@Override
	public void aiStep() {
		if (!level().isClientSide()) {
			if (maximumMeleeTicks > 0) {
				--maximumMeleeTicks;
				// Death clears the priming at once; while alive, flame particles appear every
				// third tick.
				if (!isAlive()) {
					maximumMeleeTicks = 0;
				} else if (tickCount % 3 == 0 && level() instanceof ServerLevel server) {
					server.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.0D, getZ(),
							5, 0.3D, 0.3D, 0.3D, 0.02D);
				}
			}
			LivingEntity opponent = CloverSoulChainHandler.opponent(this);
			// Written every server tick so clients see when a duel starts and ends.
			entityData.set(DUEL, opponent != null);
			if (opponent != null) {
				setTarget(opponent);
				if (isPassenger()) {
					stopRiding();
				}
			}
		}
		super.aiStep();
		if (!level().isClientSide()) {
			// Checked after the parent step, so it uses the combat action the parent just set.
			boolean knuckles = isAlive()
					&& (deathmatchActive() || combatAction() == PUNCH || maximumMeleePrimed())
					&& currentMana() >= 5;
			if (knuckles) {
				// The main hand gets knuckles only if it is empty, and it is cleared only if it
				// holds knuckles, so any other main-hand item is kept.
				if (getMainHandItem().isEmpty()) {
					setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.FLAME_KNUCKLES.get()));
				}
				setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(IxnetixModItems.FLAME_KNUCKLES.get()));
			} else {
				setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
				if (getMainHandItem().is(IxnetixModItems.FLAME_KNUCKLES.get())) {
					setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
				}
			}
		}
	}

	/**
	 * These values override the knight's base stats.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return MagnaRoyalKnightEntity.createAttributes().add(Attributes.MAX_HEALTH, 160.0)
				.add(Attributes.ARMOR, 5.0).add(Attributes.ATTACK_DAMAGE, 8.0)
				.add(Attributes.MOVEMENT_SPEED, 0.35);
	}
}
