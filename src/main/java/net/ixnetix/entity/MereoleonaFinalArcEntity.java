/*
 * A boss variant of the spade-raid Mereoleona with retuned heat, timing, cost and cooldown hooks,
 * plus a ninth action that summons allied warriors. trySpecialAttack and beginAttack allow that
 * action only while hellfire is active, heat is at least 50 and no summoned warrior is alive, and
 * they record its target. tickAttack then runs the action tick by tick and summons the warriors at
 * SUMMON_IMPACT. tickForm prunes the army, triggers a one-time last stand and drains mana. The
 * army list is emptied whenever the form stops, the entity dies or is removed, or a save is
 * loaded.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.transformation.CloverHellfirePalette;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class MereoleonaFinalArcEntity extends MereoleonaSpadeRaidEntity {

    /**
     * Action id 9, also returned by maximumAction, so it is the highest action number this entity
     * uses.
     */
    public static final int EXERCITUS = 9;
    /**
     * The action tick on which the warriors appear; it must stay below attackDuration(EXERCITUS),
     * which is 42, or the action ends before summoning.
     */
    public static final int SUMMON_IMPACT = 28;

    /**
     * Holds the warriors from the latest summon; removed entities are pruned lazily, and the list
     * is not saved but dismissed on load.
     */
    private final List<ExercitusLeonumWarriorEntity> army = new ArrayList<>();
    /**
     * UUID of the target the summon action began on; tickAttack cancels the action if the current
     * target differs.
     */
    private UUID specialTarget;
    /**
     * Set once per hellfire form and cleared by stopForm, so the last-stand boost fires at most
     * once per form.
     */
    private boolean lastStand;

    public MereoleonaFinalArcEntity(EntityType<? extends MereoleonaFinalArcEntity> type, Level level) {
        super(type, level);
        // Starting mana, drained by 60 each second while heat is above 100.
        mana = 24000;
    }

    @Override protected int maximumHeat() { return 2400; }
    @Override protected int initialHeat() { return 300; }
    @Override protected int heatGain() { return 2; }
    @Override protected int ignitionDelay() { return 20; }
    @Override public float purgatoryRadius() { return 40F; }
    @Override public int comboInterval() { return 6; }
    @Override public int comboFirstImpact() { return 4; }
    @Override public int calidusImpact() { return 10; }
    @Override public int barrageFirstImpact() { return 6; }
    @Override public int zoneInterval() { return 8; }
    @Override public int zoneImpactPhase() { return 5; }
    @Override public int zonePunches() { return 8; }
    @Override protected int maximumAction() { return EXERCITUS; }
    @Override protected boolean supportsFlameBurial() { return true; }

    @Override
    public int attackDuration(int action) {
        // Ticks each action lasts; any action not listed uses the parent's duration.
        return switch (action) {
            case 1 -> 22;
            case 2 -> 19;
            case 4 -> 68;
            case 8 -> 48;
            case EXERCITUS -> 42;
            default -> super.attackDuration(action);
        };
    }

    @Override
    protected int actionCost(int action) {
        return action == 8 ? 850 : action == EXERCITUS ? 2000 : super.actionCost(action);
    }

    @Override
    protected int actionCooldown(int action) {
        // Other actions take the parent cooldown scaled by 0.88, rounded and floored at 30, e.g.
        // 100 becomes 88 and 30 becomes 26, then 30.
        return action == 8 ? 300 : action == EXERCITUS ? 900 : Math.max(30, Math.round(super.actionCooldown(action) * 0.88F));
    }

    @Override
    protected int attackRecovery(int action) {
        // Every action except 5, 8 and EXERCITUS gets 6 recovery ticks here, ignoring the parent's
        // value.
        return action == 5 ? 24 : action == 8 || action == EXERCITUS ? 16 : 6;
    }

    @Override
    protected boolean holdsAirPosition() {
        return super.holdsAirPosition() || combatAction() == 9 || combatAction() == 8;
    }

    public int armySize() {
        // Pruning before counting makes the result count only live warriors, which is what the
        // summon gate relies on.
        army.removeIf(Entity::isRemoved);
        return army.size();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Since && binds tighter than ||, only warriors whose summoner is this entity are allies;
        // anything else falls back to the parent's rule.
        return other instanceof ExercitusLeonumWarriorEntity w && w.summoner() == this || super.isAlliedTo(other);
    }

    @Override
    protected boolean trySpecialAttack(LivingEntity target) {
        // Summoning is tried before the parent's specials; beginAttack re-checks the same
        // conditions.
        if (hellfireActive() && hellfireHeat() >= 50F && armySize() == 0 && beginAttack(EXERCITUS, target)) return true;
        return super.trySpecialAttack(target);
    }

    @Override
    public boolean beginAttack(int action, LivingEntity target) {
        // The gate is repeated here so direct callers also cannot start a summon while warriors
        // live or heat is under 50.
        if (action == EXERCITUS && (!hellfireActive() || hellfireHeat() < 50F || armySize() > 0)) return false;
        boolean started = super.beginAttack(action, target);
        // The target is recorded only when the action actually started.
        if (started && action == EXERCITUS) specialTarget = target.getUUID();
        return started;
    }

    @Override
    protected void tickForm(ServerLevel level, LivingEntity target) {
        super.tickForm(level, target);
        army.removeIf(Entity::isRemoved);
        // Pruning above runs every tick, but last stand and mana drain apply only in hellfire.
        if (!hellfireActive()) return;

        // Last stand: once health drops to 35%, the heat jumps to at least 2100
        if (target != null && !lastStand && getHealth() <= getMaxHealth() * 0.35F) {
            lastStand = true;
            // Twenty times the current heat wins when larger, e.g. heat 120 gives 2400 while heat
            // 80 gives 2100.
            setHeat(Math.max(2100, (int) (hellfireHeat() * 20F)));
            level.sendParticles(CloverHellfirePalette.embers(hellfireHeat()), getX(), getY() + 1, getZ(), 45, 0.5, 0.8, 0.5, 0.08);
            level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.6F, 0.7F);
        }

        // while the heat is above 100, mana drains once per second
        if (hellfireHeat() > 100F && tickCount % 20 == 0) mana = Math.max(0, mana - 60);
    }

    @Override
    protected void tickAttack(ServerLevel level, LivingEntity target) {
        // Every action other than the summon is handled entirely by the parent.
        int action = combatAction();
        if (action != EXERCITUS) {
            super.tickAttack(level, target);
            return;
        }
        // The action is cancelled if hellfire ended, the target changed from the recorded UUID, or
        // the target cannot be damaged.
        if (!hellfireActive() || specialTarget == null || !specialTarget.equals(target.getUUID()) || !canDamageTarget(target)) {
            cancelAttack();
            return;
        }
        int t = actionTime() + 1;
        // The action clock is advanced here and written to the synced TIME data.
        entityData.set(TIME, t);
        getNavigation().stop();
        face(target);
        // Horizontal motion is zeroed and vertical motion can only be downward, or zero while air
        // stepping, so the caster stays in place.
        setDeltaMovement(0D, airStepping() ? 0D : Math.min(0D, getDeltaMovement().y), 0D);

        if (action == EXERCITUS) {
            // six embers spiral inward until the army is summoned
            if (t < SUMMON_IMPACT) {
                // The radius shrinks linearly from about 3.39 at t=1 to about 0.61 at t=27.
                double radius = 3.0 * (1.0 - t / (double) SUMMON_IMPACT) + 0.5;
                for (int i = 0; i < 6; i++) {
                    // Six points 60 degrees apart, turning 0.13 radians per tick.
                    double a = i * Math.PI / 3.0 + t * 0.13;
                    level.sendParticles(CloverHellfirePalette.embers(hellfireHeat()),
                            getX() + Math.cos(a) * radius, getY() + 0.2, getZ() + Math.sin(a) * radius, 2, 0, 0.2, 0, 0.01);
                }
            }
            // The clock rises by one per tick, so the summon fires once per action.
            if (t == SUMMON_IMPACT) summonArmy(level, target);
        }

        // At t=42 the action ends and 16 recovery ticks follow.
        if (t >= attackDuration(action)) {
            cancelAttack();
            recovery = attackRecovery(action);
        }
    }

    private void summonArmy(ServerLevel level, LivingEntity target) {
        // Any earlier army is dissolved first, so at most one summon's warriors exist.
        dismissArmy();
        // One map instance is passed to all warriors of this summon.
        Map<UUID, Long> armyHitReady = new HashMap<>();
        for (int slot = 0; slot < 6; slot++) {
            ExercitusLeonumWarriorEntity w = IxnetixModEntities.EXERCITUS_LEONUM_WARRIOR.get().create(level);
            if (w == null) continue;
            // The value passed scales with heat as 0.55 times (1 + heat times 0.003), e.g. heat
            // 100 gives 0.715 and heat 2100 gives about 4.02.
            w.bind(this, slot, 0.55F * (1F + hellfireHeat() * 0.003F), armyHitReady);
            Vec3 point = w.formationPosition();
            w.moveTo(point.x, point.y, point.z, getYRot(), 0F);
            // A warrior whose formation spot is blocked is discarded, so a summon may yield fewer
            // than six.
            if (!level.noCollision(w)) {
                w.discard();
                continue;
            }
            w.setTarget(target);
            // Only warriors the level accepted are tracked.
            if (level.addFreshEntity(w)) army.add(w);
        }
        level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.7F, 0.65F);
    }

    private void dismissArmy() {
        army.forEach(ExercitusLeonumWarriorEntity::dissolve);
        army.clear();
    }

    @Override
    protected void stopForm() {
        super.stopForm();
        dismissArmy();
        // Clearing the flag lets the next hellfire form trigger its own last stand.
        lastStand = false;
    }

    @Override
    public void die(DamageSource source) {
        dismissArmy();
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only the server side fills the army, so dismissal runs there alone.
        if (!level().isClientSide()) dismissArmy();
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("MereoleonaLastStand", lastStand);
        // Always writing this marker makes later loads skip the attribute upgrade below.
        tag.putBoolean("MereoleonaFinalProfile", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Taken before the parent reads the tag: a save with Health but no combat version key is
        // treated as old.
        boolean old = !tag.contains("MereoleonaCombatVersion") && tag.contains("Health");
        super.readAdditionalSaveData(tag);
        dismissArmy();
        // Old saves whose four base attributes all match the weaker profile are raised to the
        // values in createAttributes.
        if (old && !tag.getBoolean("MereoleonaFinalProfile")
                && getAttributeBaseValue(Attributes.MAX_HEALTH) == 300D
                && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 10D
                && getAttributeBaseValue(Attributes.ARMOR) == 16D
                && getAttributeBaseValue(Attributes.ARMOR_TOUGHNESS) == 6D) {
            // The health fraction is captured before max health changes, e.g. 150 of 300 becomes
            // 270 of 540.
            float fraction = getHealth() / getMaxHealth();
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(540D);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(18D);
            getAttribute(Attributes.ARMOR).setBaseValue(30D);
            getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(14D);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.43D);
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48D);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.75D);
            setHealth(getMaxHealth() * fraction);
        }
        // The last-stand flag survives loading only if hellfire is still active.
        lastStand = hellfireActive() && tag.getBoolean("MereoleonaLastStand");
        // With no recorded target, any summon action in progress is cancelled on its next tick.
        specialTarget = null;
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Replaces the placement rule: natural spawns are refused, and other spawn reasons use the
        // standard mob rules on the ground.
        event.register(IxnetixModEntities.MEREOLEONA_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random) ->
                        reason != MobSpawnType.NATURAL && Mob.checkMobSpawnRules(type, world, reason, pos, random),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These values must match the upgrade targets in readAdditionalSaveData, except step
        // height, which the upgrade does not set.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 540D)
                .add(Attributes.MOVEMENT_SPEED, 0.43D)
                .add(Attributes.ARMOR, 30D)
                .add(Attributes.ARMOR_TOUGHNESS, 14D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75D)
                .add(Attributes.ATTACK_DAMAGE, 18D)
                .add(Attributes.FOLLOW_RANGE, 48D)
                .add(Attributes.STEP_HEIGHT, 1.2D);
    }
}
