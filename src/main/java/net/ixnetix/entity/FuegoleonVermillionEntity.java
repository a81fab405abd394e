/*
 * Defines a hostile Fuegoleon monster whose base type and two subclasses run the captain kit,
 * while any other subtype falls back to plain melee goals. Captain-kit entities regenerate mana
 * each second on the server, pick capital enemies as targets and hand combat to
 * FuegoleonCombatGoal. A synced integer exposes the spell being cast to clients. Loading an entity
 * saved without the stats marker lifts old base stats to the registered defaults.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FuegoleonVermillionEntity extends Monster {
    public FuegoleonVermillionEntity(EntityType<? extends FuegoleonVermillionEntity> type, Level world) {
        super(type, world);
        xpReward = 50;
        setNoAi(false);
    }
    /**
     * Synced spell id being cast, -1 until castingSpell(int) sets it; the setter is
     * package-private, so only classes in this package change it.
     */
    private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(FuegoleonVermillionEntity.class, EntityDataSerializers.INT);
    /**
     * Exact type match, so subclasses registered under their own types return false here.
     */
    public boolean baseKit() { return getType() == IxnetixModEntities.FUEGOLEON_VERMILLION.get(); }
    public boolean usesCaptainSpells() { return baseKit() || this instanceof FuegoleonElfReincarnationEntity || this instanceof FuegoleonFinalArcEntity; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(CAST, -1); }
    public int castingSpell() { return entityData.get(CAST); }
    void castingSpell(int magic) { entityData.set(CAST, magic); }
    static boolean capitalEnemy(LivingEntity target) {
        // && binds tighter than ||, so the vanilla-namespace test applies only to the Enemy
        // branch: any Rades or bandit qualifies, but a modded hostile or any neutral mob does not.
        return target instanceof RadesSpiritoEntity || target instanceof BanditEntity || target instanceof Enemy e && !(e instanceof NeutralMob) && target.getType().builtInRegistryHolder().key().location().getNamespace().equals("minecraft");
    }
    public boolean canBurn(LivingEntity target) {
        if (!CloverCharacterCombat.valid(this, target) || isAlliedTo(target)) return false;
        if (capitalEnemy(target) || CloverCharacterCombat.assignedOpponent(this, target)) return true;
        var data = target.getPersistentData();
        // Otherwise only a wraith qualifies: its persistent owner UUID must resolve, on the
        // server, to a living entity that is this captain's target or a non-allied Rades; on the
        // client this branch is always false.
        return data.hasUUID("ixnetix_wraith_owner") && level() instanceof ServerLevel server && server.getEntity(data.getUUID("ixnetix_wraith_owner")) instanceof LivingEntity owner && (owner == getTarget() || owner instanceof RadesSpiritoEntity && !isAlliedTo(owner));
    }
    @Override public void tick() {
        super.tick();
        // Regeneration runs server-side once per 20 ticks, only for captain-kit types, and pauses
        // while the restraint gate blocks this entity.
        if (!usesCaptainSpells() || level().isClientSide() || !isAlive() || tickCount % 20 != 0 || CloverRestraintGate.blocked(this)) return;
        int max = CloverMobManaData.maxMana(this);
        // It restores 100 per second without a target and 25 with one, capped at the maximum: with
        // max 500, 450 stored and no target, the result is 500.
        CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + (getTarget() == null ? 100 : 25)));
    }
    @Override protected void registerGoals() {
        super.registerGoals();
        if (usesCaptainSpells()) {
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(1, new FuegoleonCombatGoal(this));
            goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
            goalSelector.addGoal(4, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            // Requires line of sight but not a reachable path, and accepts only non-allied capital
            // enemies.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<LivingEntity>(this, LivingEntity.class, 10, true, false, t -> capitalEnemy(t) && !isAlliedTo(t)) {
                @Override public boolean canUse() {
                    // A Final Arc captain holding a valid target within 64 blocks won't swap to a
                    // nearer capital enemy; a farther or invalid target lets the normal search
                    // run.
                    if (FuegoleonVermillionEntity.this instanceof FuegoleonFinalArcEntity && CloverCharacterCombat.valid(FuegoleonVermillionEntity.this, FuegoleonVermillionEntity.this.getTarget()) && FuegoleonVermillionEntity.this.distanceToSqr(FuegoleonVermillionEntity.this.getTarget()) <= 64 * 64) return false;
                    return super.canUse();
                }
            });
            // Returning here keeps the melee kit below off captain-kit types.
            return;
        }
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
            // Compares squared distance with own width squared plus the target's unsquared width:
            // two 0.6-wide mobs must be under about 0.98 blocks apart.
            @Override protected boolean canPerformAttack(LivingEntity entity) { return isTimeToAttack() && mob.distanceToSqr(entity) < mob.getBbWidth() * mob.getBbWidth() + entity.getBbWidth() && mob.getSensing().hasLineOfSight(entity); }
        });
        goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
        targetSelector.addGoal(3, new HurtByTargetGoal(this));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        goalSelector.addGoal(5, new FloatGoal(this));
    }
    public SoundEvent getHurtSound(DamageSource ds) { return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt")); }
    public SoundEvent getDeathSound() { return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death")); }
    public static void init(RegisterSpawnPlacementsEvent event) { registerPlacement(event, IxnetixModEntities.FUEGOLEON_VERMILLION.get()); }
    protected static <T extends FuegoleonVermillionEntity> void registerPlacement(RegisterSpawnPlacementsEvent event, EntityType<T> type) {
        // Ground spawns use the motion-blocking-no-leaves heightmap, are refused on Peaceful
        // before the shared check runs, and REPLACE overrides any placement already registered for
        // this type.
        event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, world, reason, pos, random) -> world.getDifficulty() != Difficulty.PEACEFUL
                        && CloverCharacterSpawning.check(entityType, world, reason, pos, random,
                        FuegoleonVermillionEntity.class::isInstance),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
    /**
     * The marker is always written, so an entity saved by this code is never upgraded again on
     * load.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("FuegoleonCaptainStats", true); }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only base-type entities without the marker and with exactly the old base stats (10
        // health, 3 damage, 0 armor) are upgraded; subclasses and customised entities keep their
        // values.
        if (!tag.getBoolean("FuegoleonCaptainStats") && getType() == IxnetixModEntities.FUEGOLEON_VERMILLION.get()
                && getAttributeBaseValue(Attributes.MAX_HEALTH) == 10 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3
                && getAttributeBaseValue(Attributes.ARMOR) == 0) {
            // Health is kept as a fraction taken before the max changes: 5 of 10 becomes 130 if
            // the defaults give 260.
            float health = getHealth() / getMaxHealth();
            var defaults = DefaultAttributes.getSupplier(IxnetixModEntities.FUEGOLEON_VERMILLION.get());
            // Each of the eight listed attributes is reset from the type's registered default
            // supplier.
            for (var attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.FOLLOW_RANGE, Attributes.STEP_HEIGHT))
                getAttribute(attribute).setBaseValue(defaults.getBaseValue(attribute));
            setHealth(health * getMaxHealth());
        }
    }
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 260).add(Attributes.ATTACK_DAMAGE, 8).add(Attributes.ARMOR, 14).add(Attributes.ARMOR_TOUGHNESS, 4).add(Attributes.MOVEMENT_SPEED, 0.32).add(Attributes.KNOCKBACK_RESISTANCE, 0.35).add(Attributes.FOLLOW_RANGE, 48).add(Attributes.STEP_HEIGHT, 1.1); }
}
