/*
 * Adds a mermaid form to the parent, held in a synced flag. Action 8 enters it while the eyes are
 * under water, and the form lasts only while the valkyrie state holds and the entity has not been
 * out of water for 20 ticks. Action 9 casts a point-blank sea dragon during valkyrie.
 * chooseAttack, beginAttack and castAction pick, gate and run these actions. tickCombatState keeps
 * the form going each tick, and moveInCombat replaces pathfinding with direct swimming toward the
 * target. endValkyrie and loading both clear the form.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class NoelleHeartKingdomEntity extends NoelleElfReincarnationEntity {
    private static final EntityDataAccessor<Boolean> MERMAID_ACTIVE =
            SynchedEntityData.defineId(NoelleHeartKingdomEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Consecutive combat ticks spent out of water in mermaid form; any tick in water resets it to
     * 0.
     */
    private int dryTicks;

    public NoelleHeartKingdomEntity(EntityType<? extends NoelleSilvaEntity> type, Level world) {
        super(type, world);
        this.xpReward = 45;
        this.setCurrentMana(9_000);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MERMAID_ACTIVE, false);
    }

    public boolean mermaid() {
        return this.entityData.get(MERMAID_ACTIVE);
    }

    @Override
    protected int maxAction() {
        return 9;
    }

    @Override
    protected int upkeep() {
        return this.mermaid() ? 12 : 10;
    }

    @Override
    protected float damageReduction() {
        return this.mermaid() ? 0.30f : 0.25f;
    }

    @Override
    protected float thrustDamage() {
        return this.mermaid() ? 22.0f : 18.0f;
    }

    @Override
    protected float lungeDamage() {
        return this.mermaid() ? 26.0f : 23.0f;
    }

    protected float pointBlankPower() {
        // This value is passed as the strength of the action 9 sea dragon cast.
        return this.mermaid() ? 1.5f : 1.3f;
    }

    @Override
    protected float waterPower() {
        // These two follow the valkyrie state, not the mermaid form.
        return this.valkyrie() ? 1.45f : 1.15f;
    }

    @Override
    protected float roarPower() {
        return this.valkyrie() ? 1.7f : 1.45f;
    }

    @Override
    protected boolean shouldFloat() {
        // Floating is switched off during the mermaid form.
        return !this.mermaid();
    }

    @Override
    protected int cooldownTicks(int action) {
        // Case 7 overrides whatever the parent gives that action.
        return switch (action) {
            case 7 -> 85;
            case 8 -> 200;
            case 9 -> 240;
            default -> super.cooldownTicks(action);
        };
    }

    @Override
    public boolean beginAttack(int action, LivingEntity target) {
        // Entry needs the eyes in water but not the valkyrie state, since castAction can start
        // valkyrie through action 5.
        if (action == 8 && (this.mermaid() || !this.isEyeInFluid(FluidTags.WATER)
                || !this.canStartForm())) return false;
        // 36 is 6 squared, so the target must be within 6 blocks.
        if (action == 9 && (!this.valkyrie() || this.distanceToSqr(target) > 36)) return false;
        return super.beginAttack(action, target);
    }

    @Override
    protected int chooseAttack(LivingEntity target, double distance) {
        // When submerged and able, entering the form comes before any other choice.
        if (!this.mermaid() && this.isEyeInFluid(FluidTags.WATER) && this.canStartForm()
                && this.ready(8)) return 8;
        // Chosen at distance up to 5.5; the cast rechecks the squared limit of 36.
        if (this.valkyrie() && distance <= 5.5 && this.ready(9)) return 9;
        return super.chooseAttack(target, distance);
    }

    @Override
    protected boolean castAction(ServerLevel world, LivingEntity target, int action) {
        if (action == 8) {
            // The water check is repeated at cast time.
            if (!this.isEyeInFluid(FluidTags.WATER)) return false;
            // Action 5 runs first when valkyrie is off; the form starts whatever that call
            // returns.
            if (!this.valkyrie()) super.castAction(world, target, 5);
            this.entityData.set(MERMAID_ACTIVE, true);
            // A fresh count allows up to 19 dry ticks before the form ends.
            this.dryTicks = 0;
            // Pathfinding stops because moveInCombat steers directly while in the form.
            this.getNavigation().stop();
            this.setAirSupply(this.getMaxAirSupply());
            world.sendParticles(ParticleTypes.BUBBLE, this.getX(), this.getY() + 0.8, this.getZ(),
                    32, 0.5, 0.7, 0.5, 0.1);
            return true;
        }
        if (action == 9) {
            if (!this.valkyrie() || this.distanceToSqr(target) > 36) return false;
            CloverSeaDragonHandler.cast(this, this.pointBlankPower(), 1.0f, true);
            return true;
        }
        return super.castAction(world, target, action);
    }

    @Override
    protected void tickCombatState(ServerLevel world) {
        super.tickCombatState(world);
        if (!this.mermaid()) return;
        // The form cannot outlast the valkyrie state.
        if (!this.valkyrie()) {
            this.entityData.set(MERMAID_ACTIVE, false);
            return;
        }

        this.dryTicks = this.isInWater() ? 0 : this.dryTicks + 1;
        // For example, the form ends on the 20th dry tick in a row.
        if (this.dryTicks >= 20) {
            this.entityData.set(MERMAID_ACTIVE, false);
            return;
        }

        this.setAirSupply(this.getMaxAirSupply());
        // Gravity is off only while in water, so the entity hovers when submerged and falls when
        // out.
        this.setNoGravity(this.isInWater());
        if (this.tickCount % 4 == 0) {
            world.sendParticles(ParticleTypes.BUBBLE, this.getX(), this.getY() + 0.7, this.getZ(),
                    3, 0.25, 0.45, 0.25, 0.02);
        }
    }

    @Override
    protected boolean moveInCombat(ServerLevel world, LivingEntity target, double distance) {
        // While swimming in the form, direct velocity steering replaces pathfinding.
        if (this.mermaid() && this.isInWater()) {
            this.getNavigation().stop();
            // The entity holds still while a sea nest is active for it.
            if (CloverSeaNestHandler.active(this)) {
                this.setDeltaMovement(Vec3.ZERO);
                return true;
            }
            var to = target.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter());
            // Beyond 3 blocks, the desired speed is 0.5 toward the target's centre. Closer in, it
            // is 2.5% of the offset, so at 2 blocks away it is 0.05 and the entity eases in.
            var desired = distance > 3 ? to.normalize().scale(0.50) : to.scale(0.025);
            // Velocity moves 55% of the way to the desired value each tick: starting from rest
            // toward 0.5, the first tick gives 0.275.
            var motion = this.getDeltaMovement().lerp(desired, 0.55);
            // If safeMove rejects the motion, the entity stops instead of moving.
            this.setDeltaMovement(this.safeMove(world, motion) ? motion : Vec3.ZERO);
            this.hasImpulse = true;
            return true;
        }
        return super.moveInCombat(world, target, distance);
    }

    @Override
    public void endValkyrie() {
        super.endValkyrie();
        // Ending valkyrie also ends the mermaid form, matching the rule in tickCombatState.
        this.entityData.set(MERMAID_ACTIVE, false);
        this.dryTicks = 0;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The mermaid form is never restored from a save.
        this.entityData.set(MERMAID_ACTIVE, false);
        // Raise base attributes still holding the previous tier's values, keeping the health fraction
        if (this.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 160.0) {
            float ratio = this.getHealth() / this.getMaxHealth();
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
            this.setHealth(ratio * 200.0f);
            this.getAttribute(Attributes.ARMOR).setBaseValue(5.0);
            this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(5.0);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.35);
        }
    }

    /**
     * Replaces any earlier placement rule for this type with ground spawning on the leaf-ignoring
     * motion-blocking heightmap, checked with a predicate that matches any NoelleSilvaEntity.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.NOELLE_HEART_KINGDOM.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason,
                        pos, random, entity -> entity instanceof NoelleSilvaEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * These values must match the migration targets in readAdditionalSaveData.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return NoelleElfReincarnationEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35);
    }
}
