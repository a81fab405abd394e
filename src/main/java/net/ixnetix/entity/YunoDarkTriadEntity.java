/*
 * Reuses the YunoElfReincarnationEntity behaviour but overrides its tuning hooks with fixed
 * numbers for windups, mana costs, cooldowns, the zone and dive timings, skin reductions and
 * dodges. Spells 8 and 9 get their own values, and spell 6 only gets a shorter cooldown. It also
 * supplies a stat set and registers ground spawning that delegates to CloverYunoSpawning.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMobManaData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class YunoDarkTriadEntity extends YunoElfReincarnationEntity {
    public YunoDarkTriadEntity(EntityType<? extends YunoDarkTriadEntity> type, Level level) {
        super(type, level);
        // Mana is set to the maximum at construction so the entity spawns with a full pool.
        mana = CloverMobManaData.maxMana(this);
    }

    @Override protected int diveDuration() { return 900; }
    @Override public double manaZoneRange() { return 30; }
    @Override protected int zoneUpkeep() { return 8; }
    @Override protected int skinUpkeep() { return 6; }
    @Override protected float skinPhysicalReduction() { return 0.08F; }
    @Override protected float skinMagicReduction() { return 0.22F; }
    @Override protected int diveRest() { return 300; }
    @Override protected int dodgeCost() { return 35; }
    @Override protected int dodgeInterval() { return 20; }
    @Override public int castWindup(int spell) {
        if (spell == 8) return 24;
        if (spell == 9) return 16;
        // Other spells wind up 2 ticks faster than the parent but never under 8 ticks. For
        // example, a parent value of 15 becomes 13, and 9 becomes 8.
        return Math.max(8, super.castWindup(spell) - 2);
    }

    @Override protected int castManaCost(int spell) {
        if (spell == 8) return 240;
        if (spell == 9) return 180;
        return super.castManaCost(spell);
    }

    @Override protected int recoveryTicks() { return 8; }

    @Override protected int cooldownTicks(int spell) {
        if (spell == 8) return 360;
        if (spell == 9) return 400;
        if (spell == 6) return 35;
        return super.cooldownTicks(spell);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 260)
                .add(Attributes.MOVEMENT_SPEED, 0.4).add(Attributes.ARMOR, 14)
                .add(Attributes.ARMOR_TOUGHNESS, 1).add(Attributes.ATTACK_DAMAGE, 15)
                .add(Attributes.FOLLOW_RANGE, 40).add(Attributes.KNOCKBACK_RESISTANCE, 0.35)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for this type. The predicate forwards
        // every argument unchanged to CloverYunoSpawning.check.
        event.register(IxnetixModEntities.YUNO_DARK_TRIAD.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverYunoSpawning.check(type, world, reason, pos, random),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
