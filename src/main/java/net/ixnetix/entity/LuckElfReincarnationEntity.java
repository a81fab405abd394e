/*
 * Registers a ground spawn rule for the advanced Luck variant and gives it a larger reward and
 * stronger attributes than the base entity.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** Luck variant that uses the advanced moveset. */
public class LuckElfReincarnationEntity extends LuckVoltiaEntity {
  public LuckElfReincarnationEntity(EntityType<? extends LuckVoltiaEntity> type, Level level) { super(type, level); this.xpReward = 35; }

  /**
   * REPLACE overrides any earlier placement for this type. The check receives a predicate that
   * matches any LuckVoltiaEntity.
   */
  public static void init(RegisterSpawnPlacementsEvent event) { event.register(IxnetixModEntities.LUCK_ELF_REINCARNATION.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, entity -> entity instanceof LuckVoltiaEntity), RegisterSpawnPlacementsEvent.Operation.REPLACE); }

  /**
   * Returning true unlocks the Thunder Fiend, the third spell in the rotation and the shorter
   * melee cooldown in LuckCombatGoal.
   */
  @Override public boolean advanced() { return true; }
  /**
   * Each add replaces the value inherited from the base builder.
   */
  public static AttributeSupplier.Builder createAttributes() { return LuckVoltiaEntity.createAttributes().add(Attributes.MAX_HEALTH, 160).add(Attributes.ARMOR, 5).add(Attributes.ATTACK_DAMAGE, 8).add(Attributes.MOVEMENT_SPEED, .35); }
}
