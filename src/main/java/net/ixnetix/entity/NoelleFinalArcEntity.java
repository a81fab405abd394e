/*
 * Adds a timed dragon form to the mermaid-capable parent, held in a synced flag: action 11 enters
 * it, actions 12 (tail) and 13 (vortex) work only inside it, and action 10 is disabled.
 * chooseAttack picks an action, beginAttack gates it and castAction runs it. tickCombatState
 * counts down the form's timer and the cooldown that follows it. While the flag is set, the stat
 * getters return dragon values instead of the parent's. During play the form ends through
 * endValkyrie, which starts the 1,800-tick cooldown and lets the parent clear its own states.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverDragonTailHandler;
import net.ixnetix.network.CloverDragonVortexHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class NoelleFinalArcEntity extends NoelleHeartKingdomEntity {
    /**
     * The flag is not written to NBT, so a reload always starts outside the form.
     */
    private static final EntityDataAccessor<Boolean> DRAGON_ACTIVE =
            SynchedEntityData.defineId(NoelleFinalArcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ticks left in the form: 3,600 on entry, counted down only while the valkyrie state holds.
     */
    private int dragonTime;
    /**
     * Ticks before action 11 may start again: 1,800 after the form ends, then lowered by one each
     * combat tick.
     */
    private int dragonCooldown;

    public NoelleFinalArcEntity(EntityType<? extends NoelleSilvaEntity> type, Level world) {
        super(type, world);
        this.xpReward = 75;
        this.setCurrentMana(22_000);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DRAGON_ACTIVE, false);
    }

    public boolean dragonForm() {
        return this.entityData.get(DRAGON_ACTIVE);
    }

    public int dragonTicksRemaining() {
        return this.dragonTime;
    }

    public boolean hasLeviathanBond() {
        return true;
    }

    @Override
    protected int maxAction() {
        return 13;
    }

    @Override
    protected int upkeep() {
        // The form costs 60 upkeep, against the parent's 10, or 12 in mermaid form.
        return this.dragonForm() ? 60 : super.upkeep();
    }

    @Override
    protected float damageReduction() {
        return this.dragonForm() ? 0.4f : super.damageReduction();
    }

    @Override
    protected float thrustDamage() {
        return this.dragonForm() ? 36.0f : super.thrustDamage();
    }

    @Override
    protected float lungeDamage() {
        return this.dragonForm() ? 42.0f : super.lungeDamage();
    }

    @Override
    protected float waterPower() {
        // Unlike in the parent, where they follow the valkyrie state, these two powers follow only
        // the dragon flag.
        return this.dragonForm() ? 2.1f : 1.4f;
    }

    @Override
    protected float roarPower() {
        return this.dragonForm() ? 2.4f : 1.8f;
    }

    @Override
    protected float pointBlankPower() {
        return this.dragonForm() ? 2.0f : super.pointBlankPower();
    }

    @Override
    protected int cooldownTicks(int action) {
        // These per-action cooldowns run separately from dragonCooldown, which also gates action
        // 11.
        return switch (action) {
            case 11 -> 1_800;
            case 12 -> 140;
            case 13 -> 280;
            default -> super.cooldownTicks(action);
        };
    }

    @Override
    public boolean beginAttack(int action, LivingEntity target) {
        if (action == 10) return false;
        // Entry is refused while already in form, cooling down, in mermaid form or riding, or when
        // the valkyrie state is off and no new form may start.
        if (action == 11 && (this.dragonForm() || this.dragonCooldown > 0
                || this.mermaid() || this.isPassenger()
                || (!this.valkyrie() && !this.canStartForm()))) return false;
        // Mermaid entry (action 8) is blocked during the dragon form.
        if (action == 8 && this.dragonForm()) return false;
        // Dragon attacks need the dragon form and a target within range
        if ((action == 12 || action == 13) && (!this.dragonForm() || target == null
                || this.distanceToSqr(target) > (action == 12 ? 100 : 400))) return false;
        if (action == 13 && CloverDragonVortexHandler.active(this)) return false;
        return super.beginAttack(action, target);
    }

    @Override
    protected int chooseAttack(LivingEntity target, double distance) {
        if (!this.dragonForm() && this.dragonCooldown == 0 && !this.mermaid()
                && (this.valkyrie() || this.canStartForm())
                && this.ready(11)) return 11;
        if (this.dragonForm()) {
            // && binds tighter than ||, so the vortex fires when the target is within 4 or when a
            // mob hurt this entity less than 40 ticks ago. For example, after a hit at tick 100 it
            // qualifies through tick 139.
            if (this.ready(13) && !CloverDragonVortexHandler.active(this)
                    && (distance <= 4.0 || this.getLastHurtByMob() != null
                    && this.tickCount - this.getLastHurtByMobTimestamp() < 40)) return 13;
            if (distance <= 8.0 && this.ready(12)) return 12;
        }
        return super.chooseAttack(target, distance);
    }

    @Override
    protected boolean castAction(ServerLevel world, LivingEntity target, int action) {
        if (action == 11) {
            if (this.dragonForm() || this.dragonCooldown > 0 || this.mermaid()) return false;
            // Without the valkyrie state, action 5 runs through the parent chain first, and entry
            // aborts if it fails.
            if (!this.valkyrie() && !super.castAction(world, target, 5)) return false;
            this.entityData.set(DRAGON_ACTIVE, true);
            // 3,600 ticks is three minutes at 20 ticks per second.
            this.dragonTime = 3_600;
            return true;
        }
        if (action == 12) return CloverDragonTailHandler.castMob(this, 1.35f, 1.0f);
        if (action == 13) return CloverDragonVortexHandler.castMob(this, 1.3f, 1.0f);
        return super.castAction(world, target, action);
    }

    @Override
    protected void tickCombatState(ServerLevel world) {
        // The cooldown counts down whether or not the form is active.
        if (this.dragonCooldown > 0) this.dragonCooldown--;
        super.tickCombatState(world);
        if (this.dragonForm()) {
            this.setAirSupply(this.getMaxAirSupply());
            // Because of short-circuiting, the timer decrements only while valkyrie holds. Losing
            // valkyrie ends the form at once, and a timer of 1 drops to 0 and ends it.
            if (!this.valkyrie() || --this.dragonTime <= 0) this.endValkyrie();
        }
    }

    @Override
    public void endValkyrie() {
        // The cooldown starts only when a dragon form actually ends, so ending a plain valkyrie
        // state leaves it alone.
        if (this.dragonForm()) {
            this.entityData.set(DRAGON_ACTIVE, false);
            this.dragonTime = 0;
            this.dragonCooldown = 1_800;
        }
        super.endValkyrie();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The form itself is not saved, so saving mid-form stores the full 1,800 and a reload
        // cannot skip the cooldown.
        tag.putInt("NoelleDragonCooldown", this.dragonForm() ? 1_800 : this.dragonCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(DRAGON_ACTIVE, false);
        this.dragonTime = 0;
        // A missing tag reads as 0, and the clamp keeps stored values between 0 and 1,800.
        this.dragonCooldown = Math.clamp(tag.getInt("NoelleDragonCooldown"), 0, 1_800);

        // Raise base attributes still holding the previous tier's values, keeping the health fraction
        if (this.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 200.0) {
            float ratio = this.getHealth() / this.getMaxHealth();
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(360.0);
            this.setHealth(ratio * 360.0f);
            this.getAttribute(Attributes.ARMOR).setBaseValue(10.0);
            this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8.0);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.38);
        }
    }

    /**
     * Replaces any earlier placement rule for this type with ground spawning on the leaf-ignoring
     * motion-blocking heightmap. The check receives a predicate that matches any
     * NoelleSilvaEntity.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.NOELLE_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason,
                        pos, random, entity -> entity instanceof NoelleSilvaEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * These values are also the migration targets in readAdditionalSaveData, so the two must
     * change together.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return NoelleHeartKingdomEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 360.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.38);
    }
}
