/*
 * Runs a boss mob that can hang motionless above a sanctum room until a player enters the room and
 * is in sight, then descends over about a hundred ticks and attacks that player. While the sanctum
 * position is set, tick hands control to awaken and skips normal combat; reaching the BLITZ age
 * clears the sanctum and turns the mob into an ordinary fighter. In combat it picks moves by
 * distance, sidesteps when hurt close up, flies after airborne targets, and chains a rising strike
 * into an air pursuit and a heel drop. The synced AWAKENING and WITNESS values mirror the descent
 * to clients, and the sanctum bounds are saved so a reload puts it back into waiting.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.ixnetix.dungeon.DungeonProtection;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpellTerrain;
import net.ixnetix.network.CloverTravellingArrow;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Licht variant that can wait suspended above a sanctum until a player sees it,
 * then descends and fights with both demon blades.
 */
public class LichtElfReincarnationEntity extends LichtEntity {
    /**
     * Encodes the phase: 0 means not suspended, -1 means waiting for a witness, and a positive
     * value is the game time plus one at which the descent began.
     */
    private static final EntityDataAccessor<Long> AWAKENING = SynchedEntityData.defineId(LichtElfReincarnationEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Entity id of the player who started the descent, or -1 when there is none.
     */
    private static final EntityDataAccessor<Integer> WITNESS = SynchedEntityData.defineId(
            LichtElfReincarnationEntity.class, EntityDataSerializers.INT);
    /**
     * Descent ages in ticks as returned by awakeningAge; LAND equals 10 + 55, the age at which the
     * smoothstep in awaken reaches the floor.
     */
    public static final int LAND = 65, LOOK = 82, CAMERA_BACK = 98, BLITZ = 107;
    /**
     * Floor position of the room; non-null exactly while waiting or descending, which is what
     * makes tick route to awaken.
     */
    private BlockPos sanctum;
    /**
     * Half-widths and height of the room, read by insideSanctum and reused when the mob resets to
     * waiting.
     */
    private int radiusX, radiusZ, roomHeight;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AWAKENING, 0L);
        builder.define(WITNESS, -1);
    }

    public boolean suspended() {
        // True both while waiting (-1) and while descending (positive).
        return entityData.get(AWAKENING) != 0L;
    }

    public int awakeningAge() {
        long at = entityData.get(AWAKENING);
        // The +1 cancels the +1 stored by awaken, so the start tick T gives T + 1 - (T + 1) = 0
        // and the next tick gives 1; waiting and normal states give -1.
        return at <= 0L ? -1 : (int) (level().getGameTime() + 1L - at);
    }

    public boolean watching(int id) {
        return entityData.get(WITNESS) == id;
    }

    /**
     * Puts the mob into the waiting state: no AI, no gravity, invulnerable, 9.7 blocks above the
     * floor centre. It is also how a lost witness or a reload resets it.
     */
    public void suspendInSanctum(BlockPos feet, int rx, int rz, int height) {
        sanctum = feet.immutable();
        radiusX = rx;
        radiusZ = rz;
        roomHeight = height;
        setNoAi(true);
        setNoGravity(true);
        setInvulnerable(true);
        setTarget(null);
        entityData.set(AWAKENING, -1L);
        entityData.set(WITNESS, -1);
        setDeltaMovement(Vec3.ZERO);
        setPos(feet.getX() + 0.5, feet.getY() + 9.7, feet.getZ() + 0.5);
    }

    private boolean insideSanctum(ServerPlayer p) {
        // Offsets are measured from the centre of the floor block.
        double x = Math.abs(p.getX() - sanctum.getX() - 0.5), z = Math.abs(p.getZ() - sanctum.getZ() - 0.5);
        // The room is shrunk by one block on each side and has its corners cut by the x + z test;
        // with rx = rz = 8 a player needs x < 7, z < 7 and x + z < 9.
        return p.isAlive() && !p.isSpectator() && p.getY() >= sanctum.getY() - 0.5
                && p.getY() < sanctum.getY() + roomHeight && x < radiusX - 1 && z < radiusZ - 1
                && x + z < radiusX + radiusZ - 7;
    }

    /**
     * Starts the descent when a qualifying player appears, then advances it once per tick until
     * the BLITZ age.
     */
    private void awaken(ServerLevel level) {
        int age = awakeningAge();
        ServerPlayer witness = null;
        if (age < 0) {
            // While waiting, players are only searched every third tick.
            if (tickCount % 3 != 0)
                return;
            // Pick the nearest player in sight, preferring those not in creative.
            witness = level.players().stream().filter(this::insideSanctum).filter(this::hasLineOfSight)
                    .min(java.util.Comparator.comparing(ServerPlayer::isCreative)
                            .thenComparingDouble(this::distanceToSqr))
                    .orElse(null);
            // Nobody qualifies, so the mob stays waiting.
            if (witness == null)
                return;
            entityData.set(WITNESS, witness.getId());
            // Storing time + 1 keeps the value positive even at game time 0, so it cannot be
            // confused with the 0 and -1 states.
            entityData.set(AWAKENING, level.getGameTime() + 1L);
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.8F, .65F);
            // Setting age to 0 lets the descent steps below run on the very tick the witness is
            // found.
            age = 0;
        } else if (!(level.getEntity(entityData.get(WITNESS)) instanceof ServerPlayer p) || !insideSanctum(p))
            witness = null;
        else
            witness = p;
        if (witness == null) {
            // The witness left, so go back to waiting overhead.
            suspendInSanctum(sanctum, radiusX, radiusZ, roomHeight);
            return;
        }
        // Smoothstep descent from the ceiling to the sanctum floor.
        double u = Mth.clamp((age - 10.0) / 55.0, 0, 1);
        // The height stays at 9.7 until age 10 and reaches 0 at age 65; at age 37.5, u = 0.5 and
        // the smoothstep gives y = 9.7 × 0.5 = 4.85.
        double y = 9.7 * (1 - u * u * (3 - 2 * u));
        // Position is set directly each tick, so velocity and fall distance are zeroed so that no
        // drift or fall damage builds up.
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        setPos(sanctum.getX() + .5, sanctum.getY() + y, sanctum.getZ() + .5);
        // Two particles on opposite sides orbit every third tick, with a radius that shrinks from
        // about 1.67 at the top to 0.8 on the floor.
        if (age % 3 == 0 && age < LAND) {
            double angle = age * .12, radius = .8 + y * .09;
            for (int orbital = 0; orbital < 2; orbital++, angle += Math.PI)
                level.sendParticles(ParticleTypes.END_ROD, getX() + radius * Math.cos(angle),
                        getY() + 1.3, getZ() + radius * Math.sin(angle), 1, 0, .1, 0, .018);
        }
        if (age == LAND) {
            // Ring of particles on landing.
            for (int i = 0; i < 28; i++) {
                // Twenty-eight steps of π/14 cover a full circle.
                double angle = i * Math.PI / 14;
                level.sendParticles(ParticleTypes.END_ROD, getX() + 1.3 * Math.cos(angle), getY() + .1,
                        getZ() + 1.3 * Math.sin(angle), 1, .05, .08, .05, .02);
            }
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1F, .8F);
        }
        if (age >= 48) {
            // atan2 gives the mathematical angle, and subtracting 90 turns it into Minecraft yaw;
            // approachDegrees limits the turn to 8 degrees per tick.
            float yaw = (float) Math.toDegrees(Math.atan2(witness.getZ() - getZ(), witness.getX() - getX())) - 90;
            yaw = Mth.approachDegrees(getYRot(), yaw, 8);
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        if (age == LOOK)
            playSound(SoundEvents.TRIDENT_RETURN, .75F, 1.8F);
        // The mob stays suspended until age BLITZ; everything below runs once to end the sequence.
        if (age < BLITZ)
            return;
        // The light block ten blocks above the floor is removed, and only when it is actually a
        // light block.
        BlockPos core = sanctum.above(10);
        if (level.getBlockState(core).is(Blocks.LIGHT))
            DungeonProtection.edit(() -> level.removeBlock(core, false));
        // Clearing the sanctum and zeroing AWAKENING ends the routing in tick and makes
        // suspended() false, before AI, gravity and vulnerability are restored.
        sanctum = null;
        entityData.set(AWAKENING, 0L);
        entityData.set(WITNESS, -1);
        setNoGravity(false);
        setNoAi(false);
        setInvulnerable(false);
        Vec3 path = witness.position().subtract(position());
        // A witness more than 12 blocks away is closed to within about 10 blocks with one flash
        // step.
        if (path.length() > 12)
            flashStep(level, path.normalize(), path.length() - 10);
        if (witness.isCreative()) {
            // Creative witnesses get the cut directly instead of being targeted.
            passingCut(witness);
        } else {
            // A non-creative witness becomes the target and is opened on with a passing cut that
            // uses the dweller blade.
            setTarget(witness);
            begin(Move.PASSING_CUT, witness, IxnetixModItems.DEMON_DWELLER_LICHT.get());
        }
    }

    /**
     * Positions of a launched target, recorded each tick during AIR_PURSUIT and consumed in order
     * by followBreach.
     */
    private final ArrayDeque<Vec3> pursuitPath = new ArrayDeque<>();
    /**
     * Blocks broken during the current launch; reset by the rising strike and capped at 24 by
     * clearWallInFlight.
     */
    private int brokenBlocks;
    /**
     * Set when the heel kick connects, so the impact effects play once the target lands.
     */
    private boolean kicked;
    private Vec3 launchOrigin = Vec3.ZERO, lastFlightPosition = Vec3.ZERO;
    /**
     * Either 1 or -1; flipped after a passing cut and after a successful sidestep, so the mob
     * alternates sides.
     */
    private int flank = 1;
    /**
     * lastCombatTick starts at -200, so now - lastCombatTick is already above 100 and the
     * after-combat search stays off until the mob has fought.
     */
    private long nextApproach, lastCombatTick = -200, nextEvasion, nextThreatCheck;

    public LichtElfReincarnationEntity(EntityType<? extends LichtElfReincarnationEntity> type, Level level) {
        super(type, level);
        // Starts with the destroyer blade in the main hand; wield puts the dweller blade in the
        // off hand.
        wield(IxnetixModItems.DEMON_DESTROYER_LICHT.get());
        setDropChance(EquipmentSlot.OFFHAND, 0);
    }

    @Override
    protected void wield(Item blade) {
        Item dweller = IxnetixModItems.DEMON_DWELLER_LICHT.get(),
                destroyer = IxnetixModItems.DEMON_DESTROYER_LICHT.get();
        boolean cut = blade == destroyer;
        Item main = cut ? destroyer : dweller, off = cut ? dweller : destroyer;
        super.wield(main);
        // The off hand is only replaced when it lacks the partner blade, so an existing stack is
        // kept.
        if (!getOffhandItem().is(off))
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(off));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Sanctum data is written only while waiting or descending, so a mob that has finished the
        // sequence loads as a normal fighter.
        if (sanctum != null) {
            tag.putLong("GravitoSanctum", sanctum.asLong());
            tag.putIntArray("GravitoBounds", new int[] { radiusX, radiusZ, roomHeight });
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        int[] bounds = tag.getIntArray("GravitoBounds");
        // Both keys have to be present, with exactly three bounds, before the waiting state is
        // restored.
        if (tag.contains("GravitoSanctum") && bounds.length == 3)
            suspendInSanctum(BlockPos.of(tag.getLong("GravitoSanctum")), bounds[0], bounds[1], bounds[2]);
        // Re-wielding from the loaded main-hand item restores the matching off-hand blade.
        wield(getMainHandItem().getItem());
        setDropChance(EquipmentSlot.OFFHAND, 0);
    }

    @Override
    protected boolean canReflect() {
        return false;
    }

    @Override
    protected boolean guardWindow() {
        Move active = move();
        return super.guardWindow()
                || active == Move.PASSING_CUT && ageOfMove() > active.windup + 2;
    }

    @Override
    protected boolean acceptsGuardTarget(LivingEntity owner) {
        return owner != null && (owner == getTarget() || canStrike(owner) && hasLineOfSight(owner));
    }

    @Override
    protected void chooseAttack(ServerLevel level, LivingEntity enemy, double distance) {
        Item dweller = IxnetixModItems.DEMON_DWELLER_LICHT.get();
        if (distance <= 3.6 && ready(Move.RISING_STRIKE) && !enemy.isPassenger())
            begin(Move.RISING_STRIKE, enemy, dweller);
        else if (ready(Move.PASSING_CUT) && distance <= 17)
            begin(Move.PASSING_CUT, enemy, dweller);
        else if (distance < 3.8 && ready(Move.EDGE))
            begin(Move.EDGE, enemy, dweller);
        else if (distance > 4 && level.getGameTime() >= nextApproach
                && flashStep(level, enemy.position().subtract(position()).normalize(), Math.min(9, distance - 2.8)))
            nextApproach = level.getGameTime() + 38;
        else if (distance >= 12 && distance < 44 && ready(Move.BARRAGE))
            begin(Move.BARRAGE, enemy, dweller);
        else if (distance >= 4 && distance < 40 && ready(Move.FLASH))
            begin(Move.FLASH, enemy, dweller);
        else if (distance > 2.8)
            getNavigation().moveTo(enemy, 1.2);
        else
            getNavigation().stop();
    }

    @Override
    protected void passingCut(LivingEntity enemy) {
        Vec3 facing = enemy.getLookAngle().multiply(1, 0, 1).normalize();
        // A target looking straight up or down has no horizontal look direction.
        if (facing.lengthSqr() < .5)
            facing = position().subtract(enemy.position()).multiply(1, 0, 1).normalize();
        Vec3 side = new Vec3(-facing.z, 0, facing.x);
        Vec3 arrival = enemy.position().subtract(facing.scale(1.3)).add(side.scale(flank * 1.45));
        // The next cut uses the opposite side.
        flank = -flank;
        Vec3 path = arrival.subtract(position());
        if (path.length() > 1)
            flashStep((ServerLevel) level(), path.normalize(), Math.min(16, path.length()));
        face(enemy);
        swing(InteractionHand.MAIN_HAND, true);
        // The hit and the shove need the target within 3.8 blocks, clear of blocks, and a
        // successful hit.
        if (distanceTo(enemy) <= 3.8 && clear(enemy) && doHurtTarget(enemy)) {
            Vec3 shove = enemy.position().subtract(position()).multiply(1, 0, 1).normalize();
            // A grounded target is nudged slightly up, while an airborne one is driven down at
            // -0.7.
            enemy.push(shove.x * .65, enemy.onGround() ? .12 : -.7, shove.z * .65);
            enemy.hurtMarked = true;
        }
    }

    @Override
    public void tick() {
        // Periodically switch to the nearest mob attacking us while the current target is still healthy.
        if (level() instanceof ServerLevel decideLevel && !isNoAi()
                && isAlive() && move() == Move.IDLE
                && getTarget() != null && getTarget().isAlive()
                && decideLevel.getGameTime() >= nextThreatCheck) {
            LivingEntity witness = getTarget();
            // Checks run every 16 ticks; after a switch, the next check waits 85 ticks.
            nextThreatCheck = decideLevel.getGameTime() + 16;
            // Only switches after the first 40 ticks, and only while the current target has more
            // than 20% health, so a weakened target is kept.
            if (tickCount > 40 && witness.getHealth() > 0.2F * witness.getMaxHealth()
                    && canStrike(witness)) {
                Optional<Mob> rival = decideLevel.getEntitiesOfClass(Mob.class,
                                getBoundingBox().inflate(24),
                                m -> m != witness && m.getTarget() == this
                                        && canStrike(m) && clear(m))
                        .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr));
                if (rival.isPresent()) {
                    setTarget(rival.get());
                    nextThreatCheck = decideLevel.getGameTime() + 85;
                }
            }
        }
        super.tick();
        // While a sanctum is set, awaken replaces all combat logic below.
        if (sanctum != null && level() instanceof ServerLevel awakeningLevel && isAlive()) {
            awaken(awakeningLevel);
            return;
        }
        if (level() instanceof ServerLevel level && !isNoAi() && isAlive()) {
            LivingEntity target = getTarget();
            long now = level.getGameTime();
            if (target != null && target.isAlive()) {
                // Records the last tick with a live target, which the after-combat search below
                // depends on.
                lastCombatTick = now;
                // Sidestep when hurt at close range.
                if (hurtTime > 0 && distanceToSqr(target) < 16 && now >= nextEvasion
                        && move() == Move.IDLE && clear(target)
                        && !CloverRestraintGate.blocked(this)
                        && !CloverDarkBindingServerHandler.isBound(this)) {
                    Vec3 toward = target.position().subtract(position()).multiply(1, 0, 1).normalize();
                    // A step at a right angle to the target, tilted slightly upward, with flank
                    // choosing left or right.
                    Vec3 jink = new Vec3(-toward.z * flank, .18, toward.x * flank).normalize();
                    if (flashStep(level, jink, 3.8)) {
                        flank = -flank;
                        face(target);
                    }
                    nextEvasion = now + 52;
                }
            } else if (now - lastCombatTick <= 100 && tickCount % 8 == 0) {
                // Shortly after combat, pick up the nearest mob still targeting us.
                List<Mob> threats = level.getEntitiesOfClass(Mob.class,
                        getBoundingBox().inflate(48),
                        m -> m.getTarget() == this && canStrike(m) && clear(m));
                threats.stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).ifPresent(this::setTarget);
            }
        }
        // Flight is recomputed each tick after the base tick, so the velocity it sets is the one
        // used next.
        if (level() instanceof ServerLevel level && !isNoAi() && isAlive() && getTarget() != null
                && getTarget().isAlive()
                && !CloverRestraintGate.blocked(this)
                && !CloverDarkBindingServerHandler.isBound(this))
            flyInCombat(level, getTarget());
    }

    /**
     * Moves the mob through the air depending on the active move: held still during air pursuit,
     * lifted above the target before a heel drop, and otherwise gliding after airborne targets.
     */
    private void flyInCombat(ServerLevel level, LivingEntity target) {
        if (move() == Move.DWELLER_IMPACT)
            return;
        double height = target.getY() - getY();
        if (move() == Move.AIR_PURSUIT)
            setDeltaMovement(Vec3.ZERO);
        else if (move() == Move.HEEL_DROP && ageOfMove() < Move.HEEL_DROP.windup) {
            // The aim point leads the target by one tick of horizontal velocity and sits 0.6 above
            // its head.
            Vec3 stanchion = target.position().add(target.getDeltaMovement().multiply(1, 0, 1))
                    .add(0, target.getBbHeight() + .6, 0).subtract(position());
            double range = stanchion.length();
            if (range > .01) {
                Vec3 direction = stanchion.normalize();
                // Each tick's lift is capped at 0.95 and at the free distance safeTravel reports.
                Vec3 lift = direction.scale(CloverTravellingArrow.safeTravel(this, position(), direction,
                        Math.min(.95, range)));
                setDeltaMovement(lift);
            }
        } else {
            // No gliding when the target is grounded or blocked, or when the mob stands on the
            // ground with the target less than 1.2 above.
            if (target.onGround() || !clear(target) || (onGround() && height < 1.2))
                return;
            // Glide toward an airborne target, easing horizontally and climbing with the height difference.
            Vec3 path = target.position().subtract(position()), levelPath = path.multiply(1, 0, 1);
            // Horizontal speed is (distance - 3) × 0.1, clamped to 0–0.52: 0 within 3 blocks, 0.2
            // at 5 blocks, full speed from 8.2 blocks.
            Vec3 want = levelPath.normalize().scale(Math.clamp((levelPath.length() - 3) * .1, 0, .52));
            Vec3 velocity = getDeltaMovement();
            // A target 2 blocks higher gives 0.565 upward; 3 blocks lower gives -0.635, clamped to
            // -0.62.
            double vertical = Math.clamp(height * .24 + .085, -.62, .72);
            // Horizontal velocity moves 32% of the way toward the wanted value each tick, which
            // smooths turns.
            Vec3 desired = new Vec3(Mth.lerp(.32, velocity.x, want.x), vertical,
                    Mth.lerp(.32, velocity.z, want.z));
            double speed = desired.length();
            if (speed > .01) {
                double margin = CloverTravellingArrow.safeTravel(this, position(),
                        desired.normalize(), speed);
                // Scaling by margin / speed shortens the move to the free distance without
                // changing its direction.
                setDeltaMovement(desired.scale(margin / speed));
            }
            getNavigation().stop();
        }
        // Resetting fall distance keeps the flight from adding up fall damage.
        fallDistance = 0;
    }

    @Override
    protected void perform(LivingEntity enemy) {
        ServerLevel level = (ServerLevel) level();
        int age = ageOfMove();
        switch (move()) {
            case RISING_STRIKE -> {
                face(enemy);
                // The strike only acts on its windup tick; any later tick ends it.
                if (age > Move.RISING_STRIKE.windup) {
                    finish();
                    return;
                }
                if (age == Move.RISING_STRIKE.windup) {
                    swing(InteractionHand.MAIN_HAND, true);
                    // A miss, a blocked path, a failed hit or a dead target ends the combo.
                    if (distanceTo(enemy) > 4 || !clear(enemy) || !doHurtTarget(enemy)
                            || !enemy.isAlive()) {
                        finish();
                        return;
                    }
                    Vec3 heave = enemy.position().subtract(position()).multiply(1, 0, 1).normalize();
                    // With the target directly on top of the mob, the mob's own yaw is the launch
                    // direction.
                    if (heave.lengthSqr() < .5)
                        heave = Vec3.directionFromRotation(0, getYRot());
                    // Knockback resistance only removes part of the launch.
                    double yieldWeight = 1 - .45
                            * Math.clamp(enemy.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
                    enemy.setDeltaMovement(heave.scale(2.15 * yieldWeight).add(0, 1.4 * yieldWeight, 0));
                    enemy.hurtMarked = true;
                    // Starts a fresh pursuit record and block budget for this launch.
                    launchOrigin = enemy.position();
                    lastFlightPosition = launchOrigin;
                    pursuitPath.clear();
                    pursuitPath.add(launchOrigin);
                    brokenBlocks = 0;
                    // Clears a wall on the same tick so the launch is not stopped at once.
                    clearWallInFlight(level, enemy);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, enemy.getX(), enemy.getY(.55),
                            enemy.getZ(), 1, 0, 0, 0, 0);
                    playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.3F, .72F);
                    // Passing the current main-hand item keeps the blade pairing unchanged.
                    begin(Move.AIR_PURSUIT, enemy, getMainHandItem().getItem());
                }
            }
            case AIR_PURSUIT -> {
                // A jump of more than 5 blocks (25 squared) in one tick, or mounting, ends the
                // pursuit.
                if (enemy.isPassenger() || lastFlightPosition.distanceToSqr(enemy.position()) > 25) {
                    finish();
                    return;
                }
                lastFlightPosition = enemy.position();
                face(enemy);
                clearWallInFlight(level, enemy);
                pursuitPath.addLast(enemy.position());
                // Following starts at age 3, so the mob trails a few points behind the target.
                if (age >= 3)
                    followBreach(level);
                if (age < Move.AIR_PURSUIT.windup) {
                    return;
                }
                // Ends when the target lands, mounts, gets over 26 blocks away (676 squared), or
                // is still within about 1.41 blocks of the launch point.
                if (enemy.onGround() || enemy.isPassenger() || distanceToSqr(enemy) > 676
                        || launchOrigin.distanceToSqr(enemy.position()) < 2) {
                    finish();
                    return;
                }
                Vec3 freeze = enemy.getDeltaMovement();
                // The hover point predicts the target's position from 75% of its horizontal and
                // 70% of its vertical velocity, then adds its height plus 0.65.
                Vec3 hold = enemy.position().add(freeze.multiply(.75, .7, .75))
                        .add(0, enemy.getBbHeight() + .65, 0).subtract(position());
                double holdDistance = hold.length();
                // Needs the hover point under 29 blocks away, a fully free path, and a successful
                // flash step before the heel drop starts.
                if (holdDistance > .1 && holdDistance < 29
                        && CloverTravellingArrow.safeTravel(this, position(), hold.normalize(),
                                holdDistance) >= holdDistance - .01
                        && flashStep(level, hold.normalize(), holdDistance)) {
                    // Hover above the target, then drop into the heel kick.
                    setDeltaMovement(Vec3.ZERO);
                    begin(Move.HEEL_DROP, enemy, getMainHandItem().getItem());
                    kicked = false;
                    playSound(SoundEvents.TRIDENT_RETURN, .85F, 1.8F);
                } else if (age >= Move.AIR_PURSUIT.duration)
                    finish();
            }
            case HEEL_DROP -> {
                face(enemy);
                // The kick resolves on the windup tick only; after that, the branch below just
                // waits for the landing.
                if (age == Move.HEEL_DROP.windup) {
                    // Only kick an airborne target a short way below.
                    Vec3 kick = enemy.position().subtract(position());
                    // The target must be airborne, between 0.25 and 5.3 blocks below, and within
                    // about 3.16 blocks horizontally (10 squared).
                    if (enemy.onGround() || kick.y >= -.25 || kick.y < -5.3
                            || kick.horizontalDistanceSqr() > 10 || !clear(enemy)) {
                        finish();
                        return;
                    }
                    Vec3 stomp = enemy.position().add(0, enemy.getBbHeight() * .85, 0).subtract(position());
                    if (stomp.length() > 1)
                        flashStep(level, stomp.normalize(), stomp.length());
                    // With the attribute set in createAttributes this is 15 × 1.4 = 21, applied
                    // through hurt directly rather than doHurtTarget.
                    float damage = (float) getAttributeBaseValue(Attributes.ATTACK_DAMAGE) * 1.4F;
                    if (!enemy.hurt(damageSources().mobAttack(this), damage)) {
                        finish();
                        return;
                    }
                    // The target keeps 22% of its horizontal momentum and is driven down at -3.1.
                    Vec3 dive = enemy.getDeltaMovement().multiply(.22, 0, .22);
                    enemy.setDeltaMovement(dive.x, -3.1, dive.z);
                    enemy.hurtMarked = true;
                    kicked = true;
                    playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.5F, .65F);
                    level.sendParticles(ParticleTypes.CRIT, enemy.getX(), enemy.getY(.8), enemy.getZ(),
                            16, .3, .15, .3, .18);
                }
                // Impact effects once the kicked target hits the ground.
                if (kicked && enemy.onGround()) {
                    BlockPos under = enemy.getOnPos();
                    BlockParticleOption rubble = new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(under));
                    for (int i = 0; i < 16; i++) {
                        double angle = i * Math.PI / 8;
                        level.sendParticles(rubble, enemy.getX() + Math.cos(angle) * 1.3, enemy.getY() + .1,
                                enemy.getZ() + Math.sin(angle) * 1.3, 4, .2, .17, .2, .13);
                    }
                    level.playSound(null, enemy.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                            getSoundSource(), .95F, .8F);
                    // Screen shake is sent at the landing point, with impact particles taken from
                    // the block the target landed on.
                    CloverMagicServerHandler.sendSpellScreenShake(level, enemy.position(), 20, 6, .45F, 0);
                    finish();
                } else if (age >= Move.HEEL_DROP.duration)
                    finish();
            }
            default -> super.perform(enemy);
        }
    }

    // Follows the recorded flight path of the launched target while each segment is clear.
    private void followBreach(ServerLevel level) {
        // Consumes points in order and stops at the first that is more than 24 blocks away or not
        // fully free, leaving it for the next tick.
        while (!pursuitPath.isEmpty()) {
            Vec3 target = pursuitPath.peekFirst(), path = target.subtract(position());
            double distance = path.length();
            if (distance > 24)
                return;
            if (distance > .01) {
                Vec3 direction = path.normalize();
                if (CloverTravellingArrow.safeTravel(this, position(), direction, distance) < distance - .01)
                    return;
                // Hops under one block use teleportTo instead of a flash step; points within 0.01
                // are only dropped.
                if (distance >= 1)
                    flashStep(level, direction, distance);
                else
                    teleportTo(target.x, target.y, target.z);
            }
            pursuitPath.removeFirst();
        }
    }

    // Breaks soft blocks in the launched target's path, up to 24 per launch.
    private void clearWallInFlight(ServerLevel level, LivingEntity enemy) {
        // Breaks blocks along the next tick of the target's motion so the target keeps flying
        // through them.
        Vec3 velocity = enemy.getDeltaMovement();
        // Skips when horizontal speed is under about 0.35 (0.12 squared), terrain spells are off,
        // or griefing is denied.
        if (brokenBlocks >= 24 || velocity.horizontalDistanceSqr() < .12
                || !CloverSpellTerrain.enabled(level) || !EventHooks.canEntityGrief(level, this))
            return;
        // Looks ahead one tick of velocity, capped at 2.5 blocks.
        Vec3 frame = velocity.scale(Math.min(1, 2.5 / velocity.length()));
        AABB span = enemy.getBoundingBox().deflate(.005);
        // Samples every 0.4 blocks; a 2.5-block frame gives ceil(6.25) = 7 samples.
        int samples = (int) Math.ceil(frame.length() / .4);
        samples: for (int i = 1; i <= samples; i++) {
            // Each slice also reaches upward by the rising velocity, at most 0.9, so the ceiling
            // above a climbing target is cleared.
            AABB slice = span.move(frame.scale((double) i / samples))
                    .expandTowards(0, Math.clamp(velocity.y, 0, .9), 0);
            for (BlockPos blocker : BlockPos.betweenClosed(
                    BlockPos.containing(slice.minX, slice.minY, slice.minZ),
                    BlockPos.containing(slice.maxX, slice.maxY, slice.maxZ))) {
                // Stops the whole sweep when the budget runs out or the chunk is not loaded.
                if (brokenBlocks >= 24 || !level.hasChunkAt(blocker))
                    break samples;
                // Leave blocks below the target's feet.
                if (blocker.getY() + 1 <= enemy.getY() + .005)
                    continue;
                BlockState barrier = level.getBlockState(blocker);
                // Blocks with no collision shape are left in place.
                if (barrier.getCollisionShape(level, blocker).isEmpty())
                    continue;
                float hardness = barrier.getDestroySpeed(level, blocker);
                // Unbreakable blocks, blocks harder than 4, block entities and refused blocks stop
                // the whole sweep, so the target meets that wall instead of tunnelling past it.
                if (hardness < 0 || hardness > 4 || barrier.hasBlockEntity()
                        || !barrier.canEntityDestroy(level, blocker, this))
                    break samples;
                if (!EventHooks.onEntityDestroyBlock(this, blocker, barrier))
                    break samples;
                // Breaks the block through CloverSpellTerrain using the level's fake player, and
                // counts it only on success.
                if (CloverSpellTerrain.destroy(level, blocker, false, FakePlayerFactory.getMinecraft(level)))
                    brokenBlocks++;
                else
                    break samples;
            }
        }
    }

    /**
     * Replaces the spawn placement with ground spawning on the motion-blocking heightmap, passing
     * CloverCharacterSpawning.check a filter that matches any LichtEntity.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.LICHT_ELF_REINCARNATION.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> CloverCharacterSpawning.check(type, level, reason, pos, random,
                        mob -> mob instanceof LichtEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Extends the base Licht attributes; the attack damage of 15 is also the base for the heel
     * drop.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LichtEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 385).add(Attributes.ARMOR, 21)
                .add(Attributes.ARMOR_TOUGHNESS, 7).add(Attributes.ATTACK_DAMAGE, 15)
                .add(Attributes.KNOCKBACK_RESISTANCE, .5);
    }
}
