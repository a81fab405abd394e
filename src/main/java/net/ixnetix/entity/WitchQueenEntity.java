/*
 * Drives a boss monster that keeps its own mana pool and fights through a single goal, Combat,
 * which runs each tick while it has a live, non-creative target within 64 blocks. The entity tick
 * refills mana every second and counts down the synced action pose that Combat sets through
 * animate. Combat picks among a self heal, a scaffold cast, a scythe sweep and plain scythe melee,
 * and each spell has a wind-up during which the queen stands still. It can also take over a bound,
 * half-dead target as a puppet and steer it against nearby enemies.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.CloverBloodItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBloodCocoon;
import net.ixnetix.network.CloverBloodScaffold;
import net.ixnetix.network.CloverForestAttack;
import net.ixnetix.network.CloverLifebloodScythe;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.network.CloverQueenPuppet;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class WitchQueenEntity extends Monster {
    /**
     * Synced to clients so they can read the current pose through combatAction; 0 means no action,
     * and Combat sets 2, 3 or 4.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WitchQueenEntity.class, EntityDataSerializers.INT);
    /**
     * Server-side countdown that clears ACTION to 0 when it reaches zero; a value of 0 means the
     * pose is held until changed.
     */
    private int poseTicks;

    /** Deducts {@code cost} mana; false (and no deduction) when short. */
    private boolean spend(int cost) {
        // Mana is read against the mob's own maximum, so the check and the deduction use the same
        // cap.
        int max = CloverMobManaData.maxMana(this);
        int mana = CloverLivingMana.current(this, max);
        if (mana < cost) return false;
        CloverLivingMana.set(this, mana - cost);
        return true;
    }

    public WitchQueenEntity(EntityType<WitchQueenEntity> type, Level level) {
        super(type, level);
        // setPersistenceRequired keeps the queen from despawning when no player is near.
        xpReward = 60;
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(ACTION, 0); }
    public int combatAction() { return entityData.get(ACTION); }
    /**
     * Sets the pose and how many ticks it lasts, for example animate(4, 14) shows action 4 and
     * then resets it 14 ticks later.
     */
    public void animate(int action, int ticks) { entityData.set(ACTION, action); poseTicks = ticks; }

    @Override
    public void tick() {
        super.tick();
        // Every 20 ticks the server adds 20 mana, capped at the maximum. This is skipped while
        // CloverPuppetBloodflow reports the queen as controlled.
        if (!level().isClientSide && tickCount % 20 == 0 && !CloverPuppetBloodflow.controlled(this)) {
            int max = CloverMobManaData.maxMana(this);
            CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + 20));
        }
        // The pre-decrement runs only when poseTicks is positive, so a zero duration never clears
        // a pose.
        if (!level().isClientSide && poseTicks > 0 && --poseTicks == 0) entityData.set(ACTION, 0);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer visitor) {
            // meetWitchQueen is called before the || so it runs even when audience succeeds.
            // Either result consumes the interaction.
            boolean training = CloverAntiMagicTree.meetWitchQueen(visitor);
            if (CloverForestAttack.audience(visitor, this) || training) return InteractionResult.CONSUME;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Combat());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A saved base max health of exactly 10 is lifted to the boss stats while keeping the
        // health fraction, for example 5 of 10 health becomes 200 of 400.
        if (getAttributeBaseValue(Attributes.MAX_HEALTH) == 10.0) {
            float ratio = getHealth() / 10.0F;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
            getAttribute(Attributes.ARMOR).setBaseValue(18.0);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(12.0);
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(40.0);
            setHealth(ratio * 400.0F);
        }
    }

    public static void init(RegisterSpawnPlacementsEvent event) {}

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.65)
                .add(Attributes.ATTACK_DAMAGE, 12.0).add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Holds every fight timer as a per-tick countdown. The cooldowns keep their values across stop
     * and start, so a new fight can open straight into a ready spell.
     */
    private class Combat extends Goal {
        Mob puppet;
        LivingEntity oldTarget;
        int puppetTicks;
        int puppetCooldown = 200;
        int sweep = 40;
        int scaffold = 80;
        int heal = 160;
        int melee;
        int windup;
        int spell;
        int path;
        int unseen;

        Combat() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // 4096 is 64 squared, so the target must be within 64 blocks.
            return t != null && t.isAlive() && !t.isSpectator() && !(t instanceof Player p && p.isCreative()) && distanceToSqr(t) < 4096;
        }

        @Override
        public boolean canContinueToUse() {
            // Gives up after 100 counted ticks without line of sight. The counter only advances on
            // ticks that reach the sight check.
            return canUse() && unseen < 100;
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void stop() {
            // Frees any puppet, cancels both spells, clears the pose and the held scythe, and
            // zeroes windup so an interrupted cast never fires later.
            releasePuppet();
            CloverBloodCocoon.cancel(WitchQueenEntity.this);
            getNavigation().stop();
            CloverBloodScaffold.cancel(WitchQueenEntity.this);
            animate(0, 0);
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            unseen = 0;
            windup = 0;
        }

        private void releasePuppet() {
            CloverQueenPuppet.release(WitchQueenEntity.this);
            if (puppet != null) {
                // Gives the puppet back its old target only if that target is still alive,
                // otherwise it is left with none.
                puppet.setTarget(oldTarget != null && oldTarget.isAlive() ? oldTarget : null);
                puppet = null;
            }
            puppetTicks = 0;
        }

        @Override
        public void tick() {
            WitchQueenEntity q = WitchQueenEntity.this;
            LivingEntity t = getTarget();
            if (t == null) return;
            // While blocked by the restraint gate no timer advances at all.
            if (CloverRestraintGate.blocked(q)) return;
            if (puppetCooldown > 0) puppetCooldown--;
            if (puppet != null) {
                // The puppet is let go after 100 ticks, on death, or once it is more than 30
                // blocks away (900 squared).
                if (--puppetTicks <= 0 || !puppet.isAlive() || distanceToSqr(puppet) > 900) {
                    releasePuppet();
                } else {
                    LivingEntity enemy = level().getEntitiesOfClass(LivingEntity.class, puppet.getBoundingBox().inflate(16),
                        v -> v != q && v != puppet && v.isAlive() && (v instanceof BanditEntity || v.getLastHurtByMob() == q)).stream().findFirst().orElse(null);
                    puppet.setTarget(enemy);
                    if (enemy != null) {
                        puppet.getNavigation().moveTo(enemy, 1.2);
                        // The puppet strikes at most once per 20 ticks, and only within 3 blocks
                        // and with line of sight.
                        if (puppetTicks % 20 == 0 && puppet.distanceToSqr(enemy) < 9 && puppet.hasLineOfSight(enemy))
                            puppet.doHurtTarget(enemy);
                    }
                }
            }
            // A mob target that is bound by the scaffold and below half health becomes the puppet
            // for 100 ticks, with a 500-tick cooldown. The queen's own scaffold is cancelled when
            // this happens.
            if (puppetCooldown == 0 && puppet == null && t instanceof Mob mob && CloverBloodScaffold.bound(t) && t.getHealth() < t.getMaxHealth() * 0.5) {
                puppet = mob;
                oldTarget = mob.getTarget();
                puppetTicks = 100;
                puppetCooldown = 500;
                CloverBloodScaffold.cancel(q);
                animate(3, 30);
                q.getPersistentData().putInt("QueenPuppets", q.getPersistentData().getInt("QueenPuppets") + 1);
            }
            // A player target under the same conditions goes to CloverQueenPuppet instead. The
            // cooldown and pose are set only if start reports success.
            if (puppetCooldown == 0 && t instanceof ServerPlayer player && CloverBloodScaffold.bound(t) && t.getHealth() < t.getMaxHealth() * 0.5
                    && CloverQueenPuppet.start(q, player)) {
                puppetCooldown = 500;
                animate(3, 30);
            }
            // Either kind of puppet stops the rest of the attack logic, so spell timers freeze
            // meanwhile.
            if (CloverQueenPuppet.active(t)) return;
            if (t == puppet) return;

            boolean sight = hasLineOfSight(t);
            unseen = sight ? 0 : unseen + 1;
            getLookControl().setLookAt(t, 30, 30);
            if (sweep > 0) sweep--;
            if (scaffold > 0) scaffold--;
            if (heal > 0) heal--;
            if (melee > 0) melee--;

            // Movement is halted during a wind-up, and the chosen spell is resolved on its last
            // tick. If mana is short nothing is cast and the cooldown stays 0, so a heal that
            // failed this way is wound up again next tick while health is still low.
            if (windup > 0) {
                getNavigation().stop();
                if (--windup == 0) {
                    if (spell == 2 && spend(1200)) {
                        CloverBloodCocoon.cast(q, q, 1);
                        heal = 900;
                        q.getPersistentData().putInt("QueenHeals", q.getPersistentData().getInt("QueenHeals") + 1);
                    } else if (sight && spell == 3 && spend(400)) {
                        CloverBloodScaffold.cast(q, 2);
                        scaffold = 360;
                        q.getPersistentData().putInt("QueenScaffolds", q.getPersistentData().getInt("QueenScaffolds") + 1);
                    } else if (sight && spell == 1 && distanceToSqr(t) < 25 && spend(120)) {
                        q.lookAt(EntityAnchorArgument.Anchor.EYES, t.getEyePosition());
                        if (CloverLifebloodScythe.sweepNpc(q))
                            q.getPersistentData().putInt("QueenSweeps", q.getPersistentData().getInt("QueenSweeps") + 1);
                        sweep = 100;
                    }
                }
                return;
            }
            // With 400 max health the heal triggers below 180, and the heal branch outranks every
            // other attack.
            if (heal == 0 && getHealth() < getMaxHealth() * 0.45) {
                spell = 2;
                windup = 35;
                animate(2, 115);
                return;
            }
            double range = distanceToSqr(t);
            // A scaffold cast needs sight, a range within 10 blocks and a height difference under
            // 2 blocks.
            if (scaffold == 0 && sight && range < 100 && Math.abs(t.getY() - getY()) < 2) {
                spell = 3;
                windup = 25;
                animate(3, 45);
                return;
            }
            if (sweep == 0 && sight && range < 16) {
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(CloverBloodItems.LIFEBLOOD_SCYTHE.get()));
                // A drop chance of 0 keeps the summoned scythe from dropping on death.
                setDropChance(EquipmentSlot.MAINHAND, 0);
                spell = 1;
                windup = 18;
                animate(4, 32);
                return;
            }
            // Inside 4 blocks the scythe is held and a melee hit lands every 30 ticks. Farther out
            // the hand is emptied.
            if (range < 16 && sight) {
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(CloverBloodItems.LIFEBLOOD_SCYTHE.get()));
                setDropChance(EquipmentSlot.MAINHAND, 0);
                if (melee == 0) {
                    animate(4, 14);
                    swing(InteractionHand.MAIN_HAND);
                    doHurtTarget(t);
                    melee = 30;
                }
            } else {
                setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
            // Pathing is recomputed every 10 ticks. Without sight or beyond 3 blocks the queen
            // chases; otherwise she stops and strafes, switching side every 60 ticks.
            if (--path <= 0) {
                path = 10;
                if (!sight || range > 9) {
                    getNavigation().moveTo(t, 1.05);
                } else {
                    getNavigation().stop();
                    getMoveControl().strafe(0, tickCount / 60 % 2 == 0 ? 0.4F : -0.4F);
                }
            }
        }
    }
}
