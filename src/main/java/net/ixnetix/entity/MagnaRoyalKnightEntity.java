/*
 * Extends the swinging mob with a vanishing fireball spell and a mana-paid speed burst called the
 * base run. While a run lasts, aiStep counts it down on the server, ends it when conditions fail,
 * and broadcasts its state to nearby players every third tick. aiStep starts a new run whenever
 * the target is too far, too close or out of sight. The first 20 ticks of a run block attacks.
 * Only the run cooldown is saved; any active run is cleared on load.
 */
package net.ixnetix.entity;

import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverBaseRunPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class MagnaRoyalKnightEntity extends MagnaSwingEntity {
	public static final int VANISHING_FIREBALL = 7;
	/**
	 * Fixed modifier id, so the speed boost can be found and removed again.
	 */
	private static final ResourceLocation RUN_SPEED = ResourceLocation.parse("ixnetix:magna_royal_base_run");
	private int runTicks;
	private int runCooldown;

	public MagnaRoyalKnightEntity(EntityType<? extends MagnaRoyalKnightEntity> type, Level level) {
		super(type, level);
		setCurrentMana(CloverMobManaData.maxMana(this));
	}

	@Override
	public boolean beginAttack(int action, LivingEntity target) {
		// A run starts at 80 ticks, so attacks are refused while runTicks is 61 to 80, which
		// covers the first 20 ticks of a run.
		return runTicks <= 60 && super.beginAttack(action, target);
	}

	@Override
	protected int maxAction() {
		return VANISHING_FIREBALL;
	}

	@Override
	public int attackCost(int action) {
		return action == VANISHING_FIREBALL ? 35 : super.attackCost(action);
	}

	@Override
	public int castWindup(int action) {
		// Other actions wind up 4 ticks faster, but never below 8. A parent windup of 10 gives 8,
		// and 20 gives 16.
		return action == VANISHING_FIREBALL ? 18 : Math.max(8, super.castWindup(action) - 4);
	}

	@Override
	protected int chooseAttack(LivingEntity target, double distance) {
		// The fireball is picked only between distances of 8 and 30, when its cooldown slot is
		// zero and at least 35 mana remains; otherwise the parent's choice applies.
		if (distance >= 8.0 && distance <= 30.0 && cooldown[VANISHING_FIREBALL] == 0 && currentMana() >= 35) {
			return VANISHING_FIREBALL;
		}
		return super.chooseAttack(target, distance);
	}

	@Override
	protected void releaseProjectile(int action, LivingEntity target, Vec3 aim) {
		if (action == VANISHING_FIREBALL) {
			CloverBanditServerHandler.launchMagnaVanishingFireball(this, target, aim);
		} else {
			super.releaseProjectile(action, target, aim);
		}
	}

	public boolean baseRunActive() {
		return runTicks > 0;
	}

	public boolean beginBaseRun() {
		if (level().isClientSide() || !isAlive() || isNoAi() || isPassenger() || bound() || isInWaterOrBubble()
				|| runTicks > 0 || runCooldown > 0 || currentMana() < 30) {
			return false;
		}
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) {
			return false;
		}
		// Any earlier modifier with this id is removed first, so the new one never collides with
		// it.
		speed.removeModifier(RUN_SPEED);
		// ADD_MULTIPLIED_TOTAL scales the final speed by 1.8. Without other modifiers, 0.33
		// becomes 0.594.
		speed.addTransientModifier(new AttributeModifier(RUN_SPEED, 0.80,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		setCurrentMana(currentMana() - 30);
		runTicks = 80;
		runCooldown = 240;
		sendRun(true);
		return true;
	}

	private void sendRun(boolean active) {
		if (!(level() instanceof ServerLevel server)) {
			return;
		}
		CloverBaseRunPayload packet = new CloverBaseRunPayload(getUUID(), getUUID(), position(), getDeltaMovement(),
				80 - runTicks, active ? 0 : -1, 1.0F);
		for (ServerPlayer player : server.players()) {
			// 16384 is 128 squared, so only players within 128 blocks receive the packet.
			if (player.distanceToSqr(this) < 16384.0) {
				PacketDistributor.sendToPlayer(player, packet);
			}
		}
	}

	private void stopRun() {
		// The stop packet goes out only if a run was active, so calls from load or removal send
		// nothing otherwise.
		if (runTicks > 0) {
			sendRun(false);
		}
		runTicks = 0;
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null) {
			speed.removeModifier(RUN_SPEED);
		}
	}

	@Override
	public void aiStep() {
		if (!level().isClientSide()) {
			if (runCooldown > 0) {
				runCooldown--;
			}
			if (runTicks > 0) {
				// Because of short-circuiting, runTicks is decremented only when every earlier
				// stop condition is false.
				if (!isAlive() || isNoAi() || isPassenger() || bound() || isInWaterOrBubble()
						|| getTarget() == null || --runTicks <= 0) {
					stopRun();
				} else if (runTicks % 3 == 0) {
					sendRun(true);
				}
			}
			LivingEntity target = getTarget();
			// 324 and 36 are 18 and 6 squared. beginBaseRun refuses while running or cooling down,
			// so calling it every tick is harmless.
			if (target != null && canDamageTarget(target) && combatAction() == 0
					&& (distanceToSqr(target) > 324.0 || distanceToSqr(target) < 36.0
							|| !hasLineOfSight(target))) {
				beginBaseRun();
			}
		}
		super.aiStep();
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide()) {
			stopRun();
		}
		super.remove(reason);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("MagnaRunCooldown", runCooldown);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// runTicks is not saved, so any speed modifier left from before the load is cleared here.
		stopRun();
		// A negative stored value is clamped to 0.
		runCooldown = Math.max(0, tag.getInt("MagnaRunCooldown"));
	}

	public static AttributeSupplier.Builder createAttributes() {
		return MagnaSwingEntity.createAttributes().add(Attributes.MAX_HEALTH, 130.0).add(Attributes.ARMOR, 4.0)
				.add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.MOVEMENT_SPEED, 0.33);
	}
}
