/*
 * Defines the base Langris mob, whose mana lives in CloverLivingMana capped at
 * CloverMobManaData.maxMana. On the server it regenerates that mana every 20 ticks. It exposes
 * mana, spend and castPose to the goals in this package. castPose broadcasts entity event 60,
 * which handleEntityEvent turns into a 12-tick window reported by casting. registerGoals puts
 * shootdown at priority 0 and erasure at 1 ahead of wandering, and adds target goals for bandits
 * and attackers.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LangrisVaudeEntity extends Monster {
    public LangrisVaudeEntity(EntityType<? extends LangrisVaudeEntity> type, Level world) {
        super(type, world);
        this.xpReward = 60;
        setNoAi(false);
    }

    /**
     * Tick count until which casting reports true; it is set only from handleEntityEvent.
     */
    private int poseUntil;

    public boolean casting() {
        return tickCount < poseUntil;
    }

    /**
     * Event 60 is the id that handleEntityEvent below treats as the cast-pose signal.
     */
    void castPose() {
        level().broadcastEntityEvent(this, (byte) 60);
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Event 60 opens a 12-tick pose window; every other event goes to the superclass.
        if (event == 60)
            poseUntil = tickCount + 12;
        else
            super.handleEntityEvent(event);
    }

    int mana() {
        // Reads the stored mana, passing the current maximum as the cap.
        return CloverLivingMana.current(this, CloverMobManaData.maxMana(this));
    }

    void spend(int cost) {
        // Subtracts with no lower bound, so payForField and the goals compare mana against the
        // cost before calling.
        CloverLivingMana.set(this, mana() - cost);
    }

    @Override
    public void tick() {
        super.tick();
        // Every 20 ticks, mana regenerates by 75 without a target or 18 in combat, capped at the
        // maximum; for example, with a cap of 1000, an idle 990 becomes 1000.
        if (!level().isClientSide && tickCount % 20 == 0) {
            int max = CloverMobManaData.maxMana(this);
            CloverLivingMana.set(this, Math.min(max, mana() + (getTarget() == null ? 75 : 18)));
        }
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers take precedence, so shootdown outranks erasure, and both outrank wandering
        // and looking around.
        this.goalSelector.addGoal(0, new LangrisShootdownGoal(this));
        this.goalSelector.addGoal(1, new LangrisErasureGoal(this));
        // Targets the nearest BanditEntity, and the true argument requires it to be visible.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, BanditEntity.class, true));
        this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(5, new FloatGoal(this));
    }

    @Override
    public SoundEvent getHurtSound(DamageSource ds) {
        // Looks up the generic hurt sound by its registry id.
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
    }

    @Override
    public SoundEvent getDeathSound() {
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Uses the shared spawn check with a LangrisVaudeEntity instance test, replacing any
        // earlier placement.
        event.register(IxnetixModEntities.LANGRIS_VAUDE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, LangrisVaudeEntity.class::isInstance),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base stats that subclasses start from and override.
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
        builder = builder.add(Attributes.MAX_HEALTH, 230);
        builder = builder.add(Attributes.ARMOR, 7);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 5);
        builder = builder.add(Attributes.FOLLOW_RANGE, 48);
        builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
        return builder;
    }

}
