/*
 * Adds a protective-field routine to the Langris variant, on top of the inherited goals and mana
 * pool. On the server, every fifth tick, it either opens a 600-tick mana zone or casts a plain
 * spatial shield, paying through payForField. It also adds LangrisDestructionGoal at priority -1,
 * ahead of the inherited shootdown (0) and erasure (1) goals. Spawning mirrors the base class, and
 * the attributes raise health, armor, speed and damage.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpatialDefense;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LangrisSpadeRaidEntity extends LangrisVaudeEntity {
    public LangrisSpadeRaidEntity(EntityType<LangrisSpadeRaidEntity> type, Level world) {
        super(type, world);
        this.xpReward = 85;
    }

    private int nextShield;
    private int nextZone;
    /**
     * Stored as absolute level game time, unlike nextShield and nextZone, which count entity
     * ticks.
     */
    private long zoneUntil;

    /**
     * True only while the zone window is open and the entity is neither AI-disabled nor
     * restrained.
     */
    public boolean manaZoneActive() {
        return level().getGameTime() < zoneUntil && !this.isNoAi() && !CloverRestraintGate.blocked(this);
    }

    /**
     * Spends only when the full cost is available; for example, 650 mana against a 700 cost
     * returns false and leaves mana untouched.
     */
    public boolean payForField(int cost) {
        if (mana() < cost)
            return false;
        spend(cost);
        return true;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(-1, new LangrisDestructionGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Field logic runs only on the server, every fifth tick, for a living entity with AI.
        if (level().isClientSide || tickCount % 5 != 0 || this.isNoAi() || !isAlive())
            return;
        LivingEntity foe = getTarget();
        // Requires a valid target in sight within 32 blocks (1024 squared) and no restraint.
        if (!CloverCharacterCombat.valid(this, foe) || !hasLineOfSight(foe) || distanceToSqr(foe) > 32 * 32 || CloverRestraintGate.blocked(this))
            return;
        // A zone opens once its cooldown has passed and either health is under 55% (178.75 of the
        // 325 base) or a living FinralSpadeRaidEntity within 12 blocks targets the same foe; it
        // costs 700, lasts 600 game ticks and recurs after 900 ticks.
        if (tickCount >= nextZone && (getHealth() < getMaxHealth() * 0.55f || !level().getEntitiesOfClass(FinralSpadeRaidEntity.class, getBoundingBox().inflate(12), f -> f.isAlive() && f.getTarget() == foe).isEmpty()) && payForField(700)) {
            zoneUntil = level().getGameTime() + 600L;
            CloverSpatialDefense.cast(this, true);
            nextZone = tickCount + 900;
            castPose();
        } else if (tickCount >= nextShield && !CloverSpatialDefense.active(this) && payForField(300)) {
            CloverSpatialDefense.cast(this, false);
            nextShield = tickCount + 600;
            castPose();
        }
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Spawn placement replaces any earlier registration and passes a LangrisVaudeEntity
        // instance test to the shared spawn check.
        event.register(IxnetixModEntities.LANGRIS_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> CloverCharacterSpawning.check(type, level, reason, pos, random, LangrisVaudeEntity.class::isInstance), RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The base builder's values are overridden for these four attributes, so health becomes
        // 325 instead of 230.
        return LangrisVaudeEntity.createAttributes().add(Attributes.MAX_HEALTH, 325).add(Attributes.ARMOR, 10)
                .add(Attributes.MOVEMENT_SPEED, 0.34).add(Attributes.ATTACK_DAMAGE, 6);
    }
}
