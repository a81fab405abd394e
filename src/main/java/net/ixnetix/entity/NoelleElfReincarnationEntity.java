/*
 * Extends the NoelleSilvaEntity combat kit with a timed valkyrie form that is synced to clients as
 * a DRESS flag. Taking the form (action 5) lends the mob a spear and stows its previous main-hand
 * weapon, and only while in the form may it use the thrust (6) and lunge (7) actions.
 * chooseAttack, castAction and tickAction pick and run these actions, moveInCombat steers the mob
 * while it hovers, and tickCombatState drains mana and decides when the form ends. endValkyrie,
 * death and loading all go through restoreWeapon to hand back the stowed weapon. A static damage
 * listener cancels fall damage during and just after the form, and reduces entity-caused damage
 * while in it.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverValkyrieHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "ixnetix")
public class NoelleElfReincarnationEntity extends NoelleSilvaEntity {
    private static final EntityDataAccessor<Boolean> DRESS = SynchedEntityData.defineId(NoelleElfReincarnationEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ticks spent in the current form, counted by tickCombatState; the form ends at 6000.
     */
    private int formAge;
    /**
     * Consecutive ticks without a damageable target; the form ends above 60.
     */
    private int idle;
    private int formCooldown;
    /**
     * Ticks after the form ends during which fall damage is still cancelled.
     */
    private int landingGrace;
    /**
     * True while the main hand holds the lent spear and stowedWeapon holds what it replaced.
     */
    private boolean ownSpear;
    /**
     * Set once the current lunge has landed a hit, so each lunge deals damage at most once.
     */
    private boolean lungeHit;
    private ItemStack stowedWeapon = ItemStack.EMPTY;
    private float stowedDropChance;
    private Vec3 lungeDirection = Vec3.ZERO;

    public NoelleElfReincarnationEntity(EntityType<? extends NoelleSilvaEntity> type, Level world) {
        super(type, world);
        this.xpReward = 35;
        this.setCurrentMana(6000);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DRESS, false);
    }

    public boolean valkyrie() {
        return this.entityData.get(DRESS);
    }

    public void showReflectedDress() {
        // Only sets the flag on the client side; server-side calls do nothing.
        if (this.level().isClientSide())
            this.entityData.set(DRESS, true);
    }

    protected boolean canStartForm() {
        return this.formCooldown == 0 && !this.isPassenger();
    }

    protected int upkeep() {
        return 8;
    }

    protected float damageReduction() {
        return 0.2F;
    }

    protected float thrustDamage() {
        return 16.0F;
    }

    protected float lungeDamage() {
        return 20.0F;
    }

    protected int maxAction() {
        return 7;
    }

    protected float waterPower() {
        return this.valkyrie() ? 1.25F : 1F;
    }

    protected float roarPower() {
        return this.valkyrie() ? 1.5F : 1.3F;
    }

    protected boolean usesMeleeFallback() {
        return !this.valkyrie();
    }

    // Actions: 5 = take the valkyrie form, 6 = spear thrust, 7 = lunge.
    protected int cooldownTicks(int action) {
        int i;
        switch (action) {
            case 5 -> i = 600;
            case 6 -> i = 22;
            case 7 -> i = 100;
            default -> i = super.cooldownTicks(action);
        }

        return i;
    }

    public boolean beginAttack(int action, LivingEntity target) {
        // Rejects the form action while already in form, on cooldown or riding, and rejects thrust
        // and lunge outside the form, before the parent's checks run.
        if (action == 5 && (this.valkyrie() || this.formCooldown > 0 || this.isPassenger()))
            return false;
        if ((action == 6 || action == 7) && !this.valkyrie())
            return false;

        return super.beginAttack(action, target);
    }

    protected int chooseAttack(LivingEntity target, double distance) {
        if (!this.valkyrie()) {
            if (this.formCooldown == 0 && !this.isPassenger() && this.ready(5))
                return 5;

            return super.chooseAttack(target, distance);
        }

        // Choices in form are checked in order, for example: at full health and distance 10,
        // action 4 if ready, else the lunge if ready, else 1; at distance 5.5, the lunge if ready,
        // else the final fallback.
        if (this.getHealth() < this.getMaxHealth() * 0.35F && distance > 8 && !CloverSeaNestHandler.active(this) && this.ready(2))
            return 2;
        if (distance <= 4.5 && this.ready(6))
            return 6;
        if (distance >= 9 && distance <= 32 && this.ready(4))
            return 4;
        if (distance > 5 && distance <= 18 && this.ready(7))
            return 7;
        if (distance > 6)
            return 1;

        // The thrust is returned here without a ready check.
        return 6;
    }

    protected boolean castAction(ServerLevel level, LivingEntity target, int action) {
        if (action == 5) {
            this.entityData.set(DRESS, true);
            this.idle = 0;
            this.formAge = 0;
            // Skips the swap when the spear is already lent, so the spear is never stowed in place
            // of the real weapon.
            if (!this.ownSpear) {
                this.stowedWeapon = this.getMainHandItem().copy();
                this.stowedDropChance = this.getEquipmentDropChance(EquipmentSlot.MAINHAND);
                this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.VALKYRIE_SPEAR.get()));
                // A drop chance of 0 stops the lent spear from dropping as loot.
                this.setDropChance(EquipmentSlot.MAINHAND, 0F);
                this.ownSpear = true;
            }

            level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 1, this.getZ(), 40, 0.6, 0.9, 0.6, 0.13);
            level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 1, 0.85F);
            return true;
        }

        if (action == 6) {
            if (!this.valkyrie())
                return false;

            CloverValkyrieHandler.thrustMob(this, this.thrustDamage());
            return true;
        }

        if (action == 7) {
            if (!this.valkyrie())
                return false;

            // Aims from box center to box center and clears lungeHit, so tickAction can land one
            // hit on this lunge.
            this.lungeDirection = target.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter()).normalize();
            this.lungeHit = false;
            return true;
        }

        return super.castAction(level, target, action);
    }

    protected void tickAction(ServerLevel level, LivingEntity target, int action, int time) {
        if (action != 7 || !this.valkyrie() || time < this.windup(action))
            return;

        // The lunge lasts 12 ticks after the windup and stops early on blocked movement.
        Vec3 motion = this.lungeDirection.scale(0.65);
        // Moves 0.65 blocks per tick for at most 12 ticks after the windup, about 7.8 blocks, and
        // zeroes velocity once time runs out or the next step is blocked.
        if (time >= this.windup(action) + 12 || !this.safeMove(level, motion)) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        this.setDeltaMovement(motion);
        this.hasImpulse = true;
        level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.7, this.getZ(), 4, 0.25, 0.4, 0.25, 0.025);
        // 20.25 is 4.5 squared, a reach of 4.5 blocks; lungeHit takes thrustMob's result, so a
        // miss is retried on the next tick.
        if (!this.lungeHit && this.distanceToSqr(target) < 20.25)
            this.lungeHit = CloverValkyrieHandler.thrustMob(this, this.lungeDamage());
    }

    protected boolean safeMove(ServerLevel level, Vec3 motion) {
        AABB box = this.getBoundingBox().move(motion);
        // A move counts as safe only if the destination chunk is loaded, the moved box is inside
        // the world border and the box collides with nothing.
        return level.hasChunkAt(BlockPos.containing(this.position().add(motion))) && level.getWorldBorder().isWithinBounds(box) && level.noCollision(this, box);
    }

    protected boolean moveInCombat(ServerLevel level, LivingEntity target, double distance) {
        // Returns false outside the form; every path below returns true.
        if (!this.valkyrie())
            return false;
        if (CloverSeaNestHandler.active(this)) {
            this.getNavigation().stop();
            return true;
        }

        // Flies instead of pathing when airborne or when the target is more than 2 blocks higher.
        if (!this.onGround() || target.getY() > this.getY() + 2) {
            this.getNavigation().stop();
            Vec3 to = target.position().add(0, 0.2, 0).subtract(this.position());
            // Beyond 3 blocks it heads straight at the target at 0.24; closer in, only vertical
            // motion remains: a target 1 block up gives to.y 1.2 and a rise of 0.096, clamped to
            // ±0.15.
            Vec3 desired = to.length() > 3 ? to.normalize().scale(0.24) : new Vec3(0, Math.clamp(to.y * 0.08, -0.15, 0.15), 0);
            // Blends 30% toward the desired velocity each tick, and stops dead if the blended step
            // would be unsafe.
            Vec3 motion = this.getDeltaMovement().lerp(desired, 0.3);
            this.setDeltaMovement(this.safeMove(level, motion) ? motion : Vec3.ZERO);
            this.hasImpulse = true;
            return true;
        }
        // Repaths only every 8 ticks: it closes in at speed modifier 1.2 when farther than 3.3
        // blocks, and stops otherwise.
        if (this.tickCount % 8 == 0) {
            if (distance > 3.3)
                this.getNavigation().moveTo(target, 1.2);
            else
                this.getNavigation().stop();
        }

        return true;
    }

    protected void tickCombatState(ServerLevel level) {
        // Both timers count down every tick, whether or not the form is active.
        if (this.formCooldown > 0)
            this.formCooldown--;
        if (this.landingGrace > 0)
            this.landingGrace--;
        if (!this.valkyrie())
            return;

        LivingEntity target = this.getTarget();
        this.idle = target != null && this.canDamageTarget(target) ? 0 : this.idle + 1;
        // Because of short-circuiting, formAge only advances on ticks where none of the earlier
        // end conditions holds.
        if (this.isNoAi() || this.isPassenger() || CloverRestraintGate.blocked(this) || this.idle > 60 || ++this.formAge >= 6000 || this.currentMana() < this.upkeep()) {
            this.endValkyrie();
            return;
        }

        // Charges 8 mana every 20 ticks, so a full 6000-tick form costs 300 × 8 = 2400 mana.
        if (this.formAge % 20 == 0)
            this.setCurrentMana(this.currentMana() - this.upkeep());

        // Gravity is turned off only while the target is visible and the mob is airborne or below
        // it.
        boolean hover = target != null && this.hasLineOfSight(target) && (!this.onGround() || target.getY() > this.getY() + 2);
        this.setNoGravity(hover);
        this.fallDistance = 0;
        // Damps airborne velocity to 65% per tick, except during a lunge.
        if (this.combatAction() != 7 && !this.onGround())
            this.setDeltaMovement(this.getDeltaMovement().scale(0.65));

        if (this.tickCount % 4 == 0)
            level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.8, this.getZ(), 2, 0.4, 0.7, 0.4, 0.015);
    }

    public void endValkyrie() {
        if (!this.valkyrie())
            return;

        this.entityData.set(DRESS, false);
        this.setNoGravity(false);
        // Ending the form grants 100 ticks of fall immunity and blocks re-entry for 600 ticks.
        this.landingGrace = 100;
        this.formCooldown = 600;
        this.restoreWeapon();
    }

    @Override
    public void die(DamageSource source) {
        // Restores the stowed weapon before super.die, so the main hand holds it with its own drop
        // chance rather than the spear.
        this.restoreWeapon();
        super.die(source);
    }

    private void restoreWeapon() {
        if (!this.ownSpear)
            return;

        // Puts the stowed weapon back only if the hand still holds the spear or nothing; if
        // something else took the slot, the stowed weapon is dropped instead so it is not lost.
        if (this.getMainHandItem().is(IxnetixModItems.VALKYRIE_SPEAR.get()) || this.getMainHandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, this.stowedWeapon);
            this.setDropChance(EquipmentSlot.MAINHAND, this.stowedDropChance);
        } else if (!this.stowedWeapon.isEmpty()) {
            this.spawnAtLocation(this.stowedWeapon);
        }

        this.ownSpear = false;
        this.stowedWeapon = ItemStack.EMPTY;
    }

    @SubscribeEvent
    public static void protection(LivingIncomingDamageEvent event) {
        // Damage that bypasses invulnerability is never altered.
        if (!(event.getEntity() instanceof NoelleElfReincarnationEntity n) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return;

        if (event.getSource().is(DamageTypes.FALL) && (n.valkyrie() || n.landingGrace > 0)) {
            event.setCanceled(true);
            return;
        }

        if (n.valkyrie() && event.getSource().getEntity() != null)
            event.setAmount(event.getAmount() * (1F - n.damageReduction()));
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NoelleTemporarySpear", this.ownSpear);
        // The stowed weapon and its drop chance are written only while the spear is lent.
        if (this.ownSpear) {
            tag.put("NoelleStowedWeapon", this.stowedWeapon.saveOptional(this.registryAccess()));
            tag.putFloat("NoelleStowedDropChance", this.stowedDropChance);
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setNoGravity(false);
        // The form is not restored on load: DRESS and no-gravity are cleared, and restoreWeapon
        // then swaps the lent spear back out.
        this.entityData.set(DRESS, false);
        this.ownSpear = tag.getBoolean("NoelleTemporarySpear");
        // A save with the spear flag but no stowed weapon falls back to a new wand item.
        this.stowedWeapon = tag.contains("NoelleStowedWeapon") ? ItemStack.parseOptional(this.registryAccess(), tag.getCompound("NoelleStowedWeapon")) : new ItemStack(IxnetixModItems.WAND.get());
        this.stowedDropChance = tag.getFloat("NoelleStowedDropChance");
        this.restoreWeapon();

        // Upgrade entities saved with the older attribute values.
        if (this.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 100) {
            // Keeps the health fraction: 50 of 100 becomes 80 of 160.
            float fraction = this.getHealth() / this.getMaxHealth();
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(160);
            this.setHealth(fraction * 160);
            this.getAttribute(Attributes.ARMOR).setBaseValue(4);
            this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(4);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.34);
        }
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Spawning is gated by CloverCharacterSpawning.check with a predicate that matches any
        // NoelleSilvaEntity, this subclass included.
        event.register(IxnetixModEntities.NOELLE_ELF_REINCARNATION.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, e -> e instanceof NoelleSilvaEntity), RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the parent attributes with the same values that readAdditionalSaveData applies
        // when upgrading.
        return NoelleSilvaEntity.createAttributes().add(Attributes.MAX_HEALTH, 160).add(Attributes.ARMOR, 4).add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.MOVEMENT_SPEED, 0.34);
    }
}
