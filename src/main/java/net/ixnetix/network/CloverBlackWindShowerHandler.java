/*
 * Casts the Black Wind Blade Shower: a player with active Anti Magic Infusion, or an infused
 * YunoFinalArcEntity, spawns up to 96 blade entities in a ring around itself, and a server tick
 * listener then flies each one. Each blade keeps all its state in its persistent NBT (owner,
 * direction, delay, age, distance, pierce count and which targets it already hit). On later ticks
 * it is recognised only by its custom name. Until its release tick a blade hovers and keeps
 * re-aiming with the caster's current look. After release it moves 3 blocks per tick, stops at
 * blocks, anti-magic barriers or magic projectiles not friendly to the owner, and hits up to three
 * living targets.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.UUID;

import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

/**
 * Registered on the NeoForge event bus so onEntityTick receives entity post-tick events; the class
 * holds no instance state.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackWindShowerHandler {
    public static final String WIND_TRIDENT_MARKER = "ixnetix:wind_trident";
    /**
     * Gives six release groups of 16. Both launch and updateStagedDirection space angles as
     * i*2π/BLADE_COUNT, so changing it changes ring spacing and the group count.
     */
    public static final int BLADE_COUNT = 96;
    /**
     * SPEED is both the step per flight tick and the amount added to traveled. RANGE is both the
     * aim distance of an untargeted cast and the flight limit: at 3 per tick a blade ends after 27
     * steps (81 >= 80).
     */
    public static final float BASE_DAMAGE = 10f, SPEED = 3f, RANGE = 80f;
    /**
     * NBT keys in each blade's persistent data; the "pierced" and "hit_<uuid>" keys used in flight
     * are unprefixed literals.
     */
    private static final String INITIALIZED_KEY = "ixnetix_black_wind_blade_initialized";
    private static final String OWNER_KEY = "ixnetix_black_wind_blade_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_black_wind_blade_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_black_wind_blade_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_black_wind_blade_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_black_wind_blade_damage_multiplier";
    private static final String DELAY_KEY = "ixnetix_black_wind_blade_delay";
    private static final String AGE_KEY = "ixnetix_black_wind_blade_age";
    private static final String TRAVELED_KEY = "ixnetix_black_wind_blade_traveled";
    private static final String INDEX_KEY = "ixnetix_black_wind_blade_index";
    private static final String PHASE_KEY = "ixnetix_black_wind_blade_phase";
    /**
     * Black dust of scale 1.3, used for hover, trail and impact particles.
     */
    private static final DustParticleOptions BLACK_WIND_DUST =
            new DustParticleOptions(new Vector3f(0f, 0f, 0f), 1.3f);
    private CloverBlackWindShowerHandler() {}
    /**
     * Player entry point. It does nothing unless the caster is alive and eligible, with no
     * action-bar message; otherwise it spends 60 Anti Magic reserve before launching.
     */
    public static void cast(ServerPlayer caster, float damageMultiplier) {
        if (caster == null || !caster.isAlive() || !eligible(caster, false)) return;
        CloverStarInfusion.consume(caster, 60f); launch(caster, damageMultiplier);
    }
    /**
     * Mob entry point with no reserve cost. It fires only while the entity reports anti-magic
     * infusion.
     */
    public static void castMob(YunoFinalArcEntity caster, float damageMultiplier) {
        if (caster.antiMagicInfused()) {
            launch(caster, damageMultiplier);
        }
    }
    /**
     * Builds a frame from the look where side is horizontal and up is perpendicular to both.
     * Looking straight up or down makes the cross product with world up near zero, so side falls
     * back to +X.
     */
    private static void launch(LivingEntity caster, float damageMultiplier) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = normalized(caster.getLookAngle(), new Vec3(0, 0, 1));
        Vec3 side = look.cross(new Vec3(0, 1, 0)); if (side.lengthSqr() < .000001) side = new Vec3(1, 0, 0); side = side.normalize();
        Vec3 up = side.cross(look).normalize(); Vec3 eye = caster.getEyePosition();
        // A YunoFinalArcEntity with a target aims at its target's box centre with a tight spread
        // (1.5 by 1.0). Otherwise the aim is 80 blocks along the look with a wide spread (12 by
        // 8).
        boolean mobAim = caster instanceof YunoFinalArcEntity y && y.getTarget() != null;
        Vec3 aim = mobAim ? ((YunoFinalArcEntity)caster).getTarget().getBoundingBox().getCenter() : eye.add(look.scale(RANGE));
        // The multiplier is floored at 0.05, so a zero or negative request still deals 0.5 per
        // hit. The random phase rotates the whole ring and is stored so re-aiming rebuilds the
        // same spread.
        float multiplier = Math.max(.05f, damageMultiplier); float phase = caster.getRandom().nextFloat()*(float)Math.PI*2f;
        // Blades are laid out on a ring around the caster and released in staggered groups of 16
        for (int i=0; i<BLADE_COUNT; i++) {
            // Origins form an ellipse in the side/up plane. Horizontal radius cycles 3.0, 3.65,
            // 4.3, 4.95 with i % 4, vertical half-height is a fixed 3.4, and each group of 16 sits
            // 0.32 higher. Example: i = 50 is group 3, so y = 1.0 + sin(t)*3.4 + 0.96.
            float t = phase + i*(float)Math.PI*2f/BLADE_COUNT;
            double radius = 3.0 + (i % 4) * .65, x = Mth.cos(t)*radius, y = 1.0 + Mth.sin(t)*3.4 + (i/16)*.32;
            // Alternate blades start 0.45 or 0.8 blocks in front of the eye.
            double depth = .45 + (i % 2)*.35; Vec3 origin = eye.add(side.scale(x)).add(up.scale(y)).add(look.scale(depth));
            double waveScale = .78 + (i % 5) * .11;
            // Each blade gets its own point around the aim. Offsets use sine and cosine of t at
            // different frequencies, scaled 0.78 to 1.22 by i % 5, so the shower fans out.
            Vec3 target = aim.add(side.scale(Mth.cos(t * 1.7f + i * .31f) * (mobAim ? 1.5 : 12.0) * waveScale))
                    .add(up.scale(Mth.sin(t * 1.3f - i * .27f) * (mobAim ? 1.0 : 8.0) * waveScale));
            // Falls back to the look when origin and target coincide.
            Vec3 direction = normalized(target.subtract(origin), look);
            WindBladesShowerEntity blade = (WindBladesShowerEntity) IxnetixModEntities.WIND_BLADES_SHOWER.get().create(level);
            // A failed create skips that blade, so fewer than 96 may spawn.
            if (blade == null) continue;
            // This hidden name is what isBlack reads, letting onEntityTick tell these blades from
            // other WindBladesShowerEntity instances.
            blade.setCustomName(Component.literal("ixnetix:black_wind_shower")); blade.setCustomNameVisible(false);
            blade.setPos(origin.x, origin.y, origin.z); configure(blade); setRotation(blade, direction);
            // The initialized flag is written before the entity is added. A blade with this name
            // but without the flag is discarded on its first handled tick.
            CompoundTag data = blade.getPersistentData(); data.putBoolean(INITIALIZED_KEY, true); data.putUUID(OWNER_KEY, caster.getUUID());
            data.putDouble(DIRECTION_X_KEY, direction.x); data.putDouble(DIRECTION_Y_KEY, direction.y); data.putDouble(DIRECTION_Z_KEY, direction.z);
            data.putFloat(DAMAGE_MULTIPLIER_KEY, multiplier);
            CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            // Release tick per group of 16: 8, 11, 14, 17, 20, 23. Example: i = 50 gives 8 + 3*3 =
            // 17.
            data.putInt(DELAY_KEY, 8 + (i / 16) * 3);
            // Index and phase let updateStagedDirection recompute this blade's own offset.
            data.putInt(INDEX_KEY, i); data.putFloat(PHASE_KEY, phase); data.putInt(AGE_KEY, 0); data.putFloat(TRAVELED_KEY, 0f);
            level.addFreshEntity(blade);
        }
        // Cast sounds play once at the caster, not per blade.
        level.playSound(null, caster.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.65f, 1.65f);
        level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.45f, 1.12f);
        net.ixnetix.network.CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 24.0f, 7, .16f, 0);
    }

    /**
     * Works on the server side only; entities that are not black shower blades are ignored.
     */
    @SubscribeEvent public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof WindBladesShowerEntity blade) || blade.level().isClientSide) return;
        if (!isBlack(blade)) return; ServerLevel level = (ServerLevel)blade.level(); CompoundTag data = blade.getPersistentData();
        if (!data.getBoolean(INITIALIZED_KEY)) { blade.discard(); return; }
        // Flags are re-applied each tick. Age is counted here rather than taken from tickCount, so
        // the first handled tick has age 1.
        configure(blade); int age = data.getInt(AGE_KEY)+1; data.putInt(AGE_KEY, age);
        // While waiting for release, blades keep re-aiming at where the caster is looking
        int delay = data.getInt(DELAY_KEY); if (age <= delay) updateStagedDirection(level, blade, data); Vec3 direction = direction(data); setRotation(blade, direction);
        // Hover phase: the blade stays put and puffs dust every sixth tick.
        if (age < delay) {
            if (age % 6 == 0) level.sendParticles(BLACK_WIND_DUST, blade.getX(), blade.getY(), blade.getZ(), 1, .16,.16,.16,.015);
            return;
        }
        // On the release tick age equals delay, so the blade re-aims once more, plays a sweep
        // sound and takes its first step in the same tick.
        if (age == delay) level.playSound(null, blade.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                .72f, 1.72f + blade.getRandom().nextFloat()*.18f);
        // The step is clipped at the first block collider, and end becomes the hit point.
        Vec3 start = blade.position(), intendedEnd = start.add(direction.scale(SPEED));
        BlockHitResult blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, blade));
        Vec3 end = blockHit.getType()==HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
        // Barriers and projectiles are checked before targets, so a blade stopped this way deals
        // no damage that tick.
        if (intercept(level, blade, start, end, data)) { impact(level, end); blade.discard(); return; }
        // Hits targets along this step nearest first, recording each so later searches skip it.
        // The pierce count persists across ticks, so the third hit in total ends the blade, even
        // when several happen in one step.
        LivingEntity target; while (data.getInt("pierced") < 3 && (target = firstTarget(level, blade, start, end, data)) != null) {
            hitTarget(level, blade, target, direction, data); data.putBoolean("hit_" + target.getUUID(), true);
            data.putInt("pierced", data.getInt("pierced") + 1); if (data.getInt("pierced") >= 3) { impact(level, end); blade.discard(); return; }
        }
        // Targets in front of a wall are hit first; then the blade stops at the wall.
        if (blockHit.getType()==HitResult.Type.BLOCK) { impact(level, end); blade.discard(); return; }
        // Position is set directly because configure disables physics.
        blade.setPos(end.x, end.y, end.z); blade.hurtMarked=true; float traveled=data.getFloat(TRAVELED_KEY)+SPEED; data.putFloat(TRAVELED_KEY,traveled);
        spawnTrail(level, blade, direction);
        // With SPEED 3 and RANGE 80 the range check ends a blade at age delay + 26.
        if (traveled >= RANGE || age >= delay + 50) blade.discard();
    }
    private static LivingEntity firstTarget(ServerLevel level, WindBladesShowerEntity blade, Vec3 start, Vec3 end, CompoundTag data) {
        UUID ownerId = data.hasUUID(OWNER_KEY)?data.getUUID(OWNER_KEY):null; Entity owner = ownerId==null?null:level.getEntity(ownerId);
        // Broad phase: the box spanning the step, grown by 0.8, gathers candidates.
        AABB area = new AABB(Math.min(start.x,end.x),Math.min(start.y,end.y),Math.min(start.z,end.z),Math.max(start.x,end.x),Math.max(start.y,end.y),Math.max(start.z,end.z)).inflate(.8);
        // A candidate counts when its box, grown by 0.5, contains the start or is crossed by the
        // step. Excluded are the owner, other blades, spectators, armor stands, already-hit or
        // friendly entities and those canSpellHit rejects. The nearest by position to start wins.
        return level.getEntitiesOfClass(LivingEntity.class, area, target -> target.isAlive() && !(target instanceof WindBladesShowerEntity) && target != owner
                        && !target.isSpectator() && !(target instanceof ArmorStand) && !data.getBoolean("hit_" + target.getUUID())
                        && (!(owner instanceof LivingEntity caster) || !CloverBlackCrescentHandler.friendly(caster,target))
                        && (target.getBoundingBox().inflate(.5).contains(start) || target.getBoundingBox().inflate(.5).clip(start,end).isPresent())
                        && CloverBlackCocoonServerHandler.canSpellHit(target, ownerId)).stream()
                .min(Comparator.comparingDouble(target -> target.position().distanceToSqr(start))).orElse(null);
    }
    private static void hitTarget(ServerLevel level, WindBladesShowerEntity blade, LivingEntity target, Vec3 direction, CompoundTag data) {
        Entity owner = data.hasUUID(OWNER_KEY)?level.getEntity(data.getUUID(OWNER_KEY)):null;
        // Same 0.05 floor as launch; multiplier 1.5 gives 15, multiplier 0 gives 0.5.
        float requestedDamage = BASE_DAMAGE*Math.max(.05f,data.getFloat(DAMAGE_MULTIPLIER_KEY));
        // Includes absorption, so damage soaked by absorption still counts toward XP.
        float healthBefore = target.getHealth()+target.getAbsorptionAmount();
        boolean hurt = CloverWindLightDamage.hit(blade, target, level.damageSources().indirectMagic(blade,owner), requestedDamage);
        if (hurt && owner instanceof ServerPlayer caster) {
            // XP uses the actual drop, clamped at 0, not the requested damage; only player owners
            // earn it.
            float dealt=Math.max(0,healthBefore-target.getHealth()-target.getAbsorptionAmount());
            CloverSpellProgressionData.addDamageXp(caster,"Black Wind Blade Shower",dealt);
        }
        // Knockback of 0.45 along the flight direction applies only when the hit landed.
        if (!hurt) return; target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(.45))); target.hasImpulse=true; target.hurtMarked=true;
    }
    /**
     * Keeps the entity inert (no AI, gravity or physics, invulnerable, never despawning, zero
     * velocity), because onEntityTick moves it with setPos alone.
     */
    private static void configure(WindBladesShowerEntity blade) { blade.setNoAi(true); blade.setNoGravity(true); blade.setInvisible(false); blade.setInvulnerable(true); blade.setPersistenceRequired(); blade.noPhysics=true; blade.setDeltaMovement(Vec3.ZERO); }
    /**
     * Repeats launch's target formula with the caster's current look and target, but from the
     * blade's current position. With a missing, non-living or dead owner the stored direction
     * stays unchanged.
     */
    private static void updateStagedDirection(ServerLevel level, WindBladesShowerEntity blade, CompoundTag data) {
        if (!data.hasUUID(OWNER_KEY)) return;
        Entity owner = level.getEntity(data.getUUID(OWNER_KEY));
        if (!(owner instanceof LivingEntity caster) || !caster.isAlive()) return;
        // Clamped so a bad stored index still lands on the ring.
        int i = Mth.clamp(data.getInt(INDEX_KEY), 0, BLADE_COUNT - 1);
        float phase = data.getFloat(PHASE_KEY);
        Vec3 look = normalized(caster.getLookAngle(), new Vec3(0, 0, 1));
        Vec3 side = look.cross(new Vec3(0, 1, 0)); if (side.lengthSqr() < .000001) side = new Vec3(1, 0, 0); side = side.normalize();
        Vec3 up = side.cross(look).normalize();
        float t = phase + i * (float)Math.PI * 2f / BLADE_COUNT;
        double waveScale = .78 + (i % 5) * .11;
        boolean mobAim = caster instanceof YunoFinalArcEntity y && y.getTarget() != null;
        Vec3 aim = mobAim ? ((YunoFinalArcEntity)caster).getTarget().getBoundingBox().getCenter() : caster.getEyePosition().add(look.scale(RANGE));
        Vec3 target = aim.add(side.scale(Mth.cos(t * 1.7f + i * .31f) * (mobAim ? 1.5 : 12.0) * waveScale))
                .add(up.scale(Mth.sin(t * 1.3f - i * .27f) * (mobAim ? 1.0 : 8.0) * waveScale));
        Vec3 direction = normalized(target.subtract(blade.position()), look);
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
        setRotation(blade, direction);
    }
    private static void setRotation(WindBladesShowerEntity blade, Vec3 direction) {
        // Converts to yaw and pitch in degrees (57.295776 is 180/π). Example: (0,0,1) gives yaw 0
        // and pitch 0, (-1,0,0) gives yaw 90, and straight up gives pitch -90.
        float yaw = (float)(Mth.atan2(-direction.x, direction.z)*57.295776f);
        float pitch = (float)(-Math.asin(Mth.clamp(direction.y,-1,1))*57.295776f);
        // Previous-tick rotations are set too, so clients do not interpolate from an older angle.
        blade.setYRot(yaw); blade.setXRot(pitch); blade.yRotO=yaw; blade.xRotO=pitch;
    }
    private static void spawnTrail(ServerLevel level, WindBladesShowerEntity blade, Vec3 direction) {
        // Uses tickCount, not the stored age: dust every 4th tick, ink every 8th, 0.55 blocks
        // behind the blade.
        if (blade.tickCount % 4 != 0) return; Vec3 back=blade.position().subtract(direction.scale(.55));
        level.sendParticles(BLACK_WIND_DUST,back.x,back.y,back.z,1,.13,.13,.13,.025);
        if (blade.tickCount % 8 == 0) level.sendParticles(ParticleTypes.SQUID_INK,back.x,back.y,back.z,1,.09,.09,.09,.015);
    }
    /**
     * Particle burst and crit sound at the stop point, shared by every stopping case.
     */
    private static void impact(ServerLevel level, Vec3 position) {
        level.sendParticles(BLACK_WIND_DUST,position.x,position.y,position.z,2,.48,.48,.48,.1);
        level.sendParticles(ParticleTypes.SQUID_INK,position.x,position.y,position.z,1,.4,.4,.4,.08);
        level.playSound(null,position.x,position.y,position.z,SoundEvents.PLAYER_ATTACK_CRIT,SoundSource.PLAYERS,.9f,1.65f);
    }
    /**
     * Missing keys read as 0, so an unset direction falls back to +Z.
     */
    private static Vec3 direction(CompoundTag data) { return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY), data.getDouble(DIRECTION_Y_KEY), data.getDouble(DIRECTION_Z_KEY)), new Vec3(0, 0, 1)); }
    /**
     * Vectors shorter than 0.001 return the fallback instead of being normalized.
     */
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) { return vector.lengthSqr() < .000001 ? fallback : vector.normalize(); }
    public static boolean isWindTrident(WindBladesShowerEntity entity) { return entity.getCustomName()!=null && WIND_TRIDENT_MARKER.equals(entity.getCustomName().getString()); }
    public static boolean isBlack(WindBladesShowerEntity entity) { return entity.getCustomName()!=null && "ixnetix:black_wind_shower".equals(entity.getCustomName().getString()); }
    /**
     * True only for the spell named Black Wind Blade Shower within the wind_yuno magic.
     */
    public static boolean matches(int magic,int spell) { return "wind_yuno".equals(CloverMagicData.magicId(magic))&&"Black Wind Blade Shower".equals(CloverMagicData.spellName(magic,spell)); }
    /**
     * Checks in order and reports only the first failure: infusion active, at least 60 reserve,
     * then spell 2 of wind_yuno usable. With message set, the reason goes to the action bar.
     */
    public static boolean eligible(ServerPlayer p,boolean message){ String reason=!CloverStarInfusion.active(p)?"Activate Anti Magic Infusion first":CloverStarInfusion.reserve(p)<60f?"Black Wind Blade Shower requires 60 Anti Magic reserve":!CloverSpellDiscoveryData.canUseSpell(p,CloverMagicData.findMagicType("wind_yuno"),2,false)?"Learn Wind Blades Shower first":null; if(reason!=null&&message)p.displayClientMessage(Component.literal(reason),true);return reason==null;}
    /**
     * Without a living owner nothing can intercept.
     */
    public static boolean intercept(ServerLevel level,WindBladesShowerEntity blade,Vec3 a,Vec3 b,CompoundTag data){Entity owner=data.hasUUID(OWNER_KEY)?level.getEntity(data.getUUID(OWNER_KEY)):null;return owner instanceof LivingEntity p&&intercept(level,blade,a,b,p);}
    /**
     * The first anti-magic barrier on the segment takes a 24 strike and stops the blade.
     * Otherwise, a nearby magic projectile stops it if its swept path comes within 0.5 and no
     * block lies between a and it. That projectile is discarded.
     */
    public static boolean intercept(ServerLevel level,WindBladesShowerEntity blade,Vec3 a,Vec3 b,LivingEntity p){for(CloverScutumServerHandler.AntiMagicBarrier barrier:CloverScutumServerHandler.antiMagicBarriers(p,a,b)){CloverScutumServerHandler.strikeAntiMagic(barrier,24f);return true;}for(Projectile q:level.getEntitiesOfClass(Projectile.class,new AABB(a,b).inflate(1),q->!q.isRemoved()&&CloverStarInfusion.magic(q)&&!CloverBlackCrescentHandler.friendly(p,q.getOwner()))){if(CloverFlagellumServerHandler.sweptContact(a,b,q.position(),q.position().add(q.getDeltaMovement()),.5)!=null&&level.clip(new ClipContext(a,q.position(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,blade)).getType()==HitResult.Type.MISS){q.discard();return true;}}return false;}
}
