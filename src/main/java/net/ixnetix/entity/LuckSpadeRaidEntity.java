/*
 * Gives the strongest Luck variant a client-synced ultimate flag, along with a higher reward,
 * attributes and spell power.
 */
package net.ixnetix.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Strongest Luck variant, with a synced ultimate state. */
public class LuckSpadeRaidEntity extends LuckElfReincarnationEntity {
  /**
   * Synced so clients can read the ultimate state. LuckUltimateCombat sets it when the ultimate
   * starts and clears it in stop.
   */
  private static final EntityDataAccessor<Boolean> ULTIMATE = SynchedEntityData.defineId(LuckSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);

  public LuckSpadeRaidEntity(EntityType<? extends LuckVoltiaEntity> type, Level level) {
    super(type, level); this.xpReward = 50;
  }

  @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(ULTIMATE, false); }
  public boolean ultimateActive() { return entityData.get(ULTIMATE); }
  public void ultimateActive(boolean value) { entityData.set(ULTIMATE, value); }
  /**
   * This value is passed to every spell this variant casts from LuckCombatGoal.
   */
  @Override public float spellPower() { return 1.05F; }

  /**
   * On the server, once lightning is off, for example after LuckCombatGoal.stop, the flag is
   * cleared even if no ultimate stop ran.
   */
  @Override public void tick() { super.tick(); if (!level().isClientSide && !lightningActive()) ultimateActive(false); }
  public static AttributeSupplier.Builder createAttributes() { return LuckElfReincarnationEntity.createAttributes().add(Attributes.MAX_HEALTH, 220).add(Attributes.ARMOR, 7).add(Attributes.ATTACK_DAMAGE, 10).add(Attributes.MOVEMENT_SPEED, .38); }
}
