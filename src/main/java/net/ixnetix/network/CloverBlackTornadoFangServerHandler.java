/*
 * Runs a black tornado spell on the server: a cast spawns a tornado entity tagged by its custom
 * name and stores its owner, heading, damage multiplier, age and distance travelled in the
 * entity's persistent data. The post-tick event then drives the entity each tick. It reapplies the
 * entity's flags, steers the stored heading and carves terrain ahead. It then clips against
 * blocks, lets enemy barriers, magic projectiles and slashes drain the tornado's strength, and
 * damages and flings living targets near the end of the tick's segment. The static hit map keeps
 * one set per live tornado, and both finish and the leave event drop that set. A tornado ends on
 * block impact, owner loss, spent strength, range or duration.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

/**
 * Registers the static event handlers below on the mod's event bus, so ticking and cleanup need no
 * manual wiring.
 */
@EventBusSubscriber(
      modid = "ixnetix"
   )
public final class CloverBlackTornadoFangServerHandler {
   /**
    * Same text as the custom name that launch sets and isTornadoFang compares.
    */
   public static final String MARKER = "ixnetix:black_tornado_fang";
   /**
    * Default lifetime in ticks; the tick handler passes it through CloverRuneEntity.duration
    * before comparing it with the age.
    */
   public static final int DURATION_TICKS = 80;
   /**
    * Base radius at scale 1, which radius multiplies by the entity scale (1 to 5), giving 3.76 to
    * 18.8 blocks.
    */
   public static final float RADIUS = 3.76F;
   public static final float LENGTH = 11.0F;
   public static final float BASE_DAMAGE = 64.0F;
   /**
    * Base distance per tick: movement passes it through CloverRuneEntity.speed, but the travelled
    * counter always adds exactly this value.
    */
   public static final float SPEED = 1.2F;
   /**
    * With the travelled counter growing by 1.2 per tick, the range cap is reached after about 70
    * ticks, before the 80-tick default duration.
    */
   public static final float RANGE = 84.0F;
   private static final String INITIALIZED_KEY = "ixnetix_black_tornado_fang_initialized";
   private static final String OWNER_KEY = "ixnetix_black_tornado_fang_owner";
   private static final String DIRECTION_X_KEY = "ixnetix_black_tornado_fang_direction_x";
   private static final String DIRECTION_Y_KEY = "ixnetix_black_tornado_fang_direction_y";
   private static final String DIRECTION_Z_KEY = "ixnetix_black_tornado_fang_direction_z";
   private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_black_tornado_fang_damage_multiplier";
   private static final String AGE_KEY = "ixnetix_black_tornado_fang_age";
   private static final String TRAVELED_KEY = "ixnetix_black_tornado_fang_traveled";
   /**
    * Per-tree UUIDs already damaged, keyed by tornado UUID; held only in memory, so hitTargets
    * recreates a missing set.
    */
   private static final Map<UUID, Set<UUID>> HIT_TARGETS = new HashMap<>();
   /**
    * Black dust at size 1.55, shared by the trail, hit and finish effects.
    */
   private static final DustParticleOptions BLACK_WIND_DUST = new DustParticleOptions(new Vector3f(0.0F, 0.0F, 0.0F), 1.55F);

   private CloverBlackTornadoFangServerHandler() {
   }

   /**
    * Player path: the 60 Anti Magic reserve is consumed only after eligible passes, which is
    * called silently here.
    */
   public static void cast(ServerPlayer caster, float damageMultiplier, float output) {
      if (caster != null && caster.isAlive() && eligible(caster, false)) {
         CloverStarInfusion.consume(caster, 60.0F);
         launch(caster, damageMultiplier, output);
      }
   }

   /** Cast the tornado fang from a Yuno entity while it has Anti Magic infused. */
   public static void castMob(net.ixnetix.entity.YunoFinalArcEntity caster, float multiplier) {
      if (caster.antiMagicInfused()) launch(caster, multiplier, 1.0F);
   }

   /**
    * Shared launch for players and mobs; output sets the entity scale and therefore the hit
    * radius, while damageMultiplier sets the damage.
    */
   private static void launch(LivingEntity caster, float damageMultiplier, float output) {
      ServerLevel level = (ServerLevel)caster.level();
      Vec3 direction = normalized(caster.getLookAngle());
      // Spawns 2.2 blocks ahead of the eyes along the look direction, so the first segment starts
      // clear of the caster.
      Vec3 origin = caster.getEyePosition().add(direction.scale(2.2D));
      ToweringTornadoEntity fang = IxnetixModEntities.TOWERING_TORNADO.get().create(level);
      if (fang == null) return;
      // Clamps output to 1 to 5; for example an output of 7 gives scale 5 and a radius of 18.8.
      fang.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE)
            .setBaseValue(net.minecraft.util.Mth.clamp(output, 1.0F, 5.0F));
      // Strength starts at 120, and damage scales by strength / 120, so intercepts that drain
      // strength also weaken later hits.
      fang.getPersistentData().putFloat("black_fang_strength", 120F);
      // The hidden custom name is the only marker the tick and leave handlers use to recognise
      // this tornado.
      fang.setCustomName(Component.literal("ixnetix:black_tornado_fang"));
      fang.setCustomNameVisible(false);
      fang.setPos(origin.x, origin.y, origin.z);
      configure(fang);
      setRotation(fang, direction);
      CompoundTag data = fang.getPersistentData();
      data.putBoolean("ixnetix_black_tornado_fang_initialized", true);
      data.putUUID("ixnetix_black_tornado_fang_owner", caster.getUUID());
      data.putDouble("ixnetix_black_tornado_fang_direction_x", direction.x);
      data.putDouble("ixnetix_black_tornado_fang_direction_y", direction.y);
      data.putDouble("ixnetix_black_tornado_fang_direction_z", direction.z);
      // Floors the multiplier at 0.05, so zero or negative input still deals 5% of the base
      // damage.
      data.putFloat("ixnetix_black_tornado_fang_damage_multiplier", Math.max(0.05F, damageMultiplier));
      CloverWindLightDamage.capture(data, data.getFloat("ixnetix_black_tornado_fang_damage_multiplier"));
      data.putInt("ixnetix_black_tornado_fang_age", 0);
      data.putFloat("ixnetix_black_tornado_fang_traveled", 0.0F);
      // The hit set and the cast sounds apply only if the level accepted the entity.
      if (level.addFreshEntity(fang)) {
         HIT_TARGETS.put(fang.getUUID(), new HashSet<>());
         level.playSound(null, caster.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.8F, 0.68F);
         level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.7F, 0.62F);
         CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 32.0F, 9, 0.26F, 0);
      }
   }

   /**
    * Runs after each entity tick, so the position and rotation written here override whatever the
    * entity's own tick did.
    */
   @SubscribeEvent
   public static void onEntityTick(EntityTickEvent.Post event) {
      if (event.getEntity() instanceof ToweringTornadoEntity fang && !fang.level().isClientSide() && isTornadoFang(fang)) {
         ServerLevel level = (ServerLevel)fang.level();
         CompoundTag data = fang.getPersistentData();
         // A tagged tornado without launch data has no owner or heading to fly with, so it is
         // removed at once.
         if (!data.getBoolean("ixnetix_black_tornado_fang_initialized")) {
            fang.discard();
         } else {
            // Reapplied every tick so that the zeroed velocity and the disabled AI and gravity
            // hold even if something changed them.
            configure(fang);
            int age = data.getInt("ixnetix_black_tornado_fang_age") + 1;
            data.putInt("ixnetix_black_tornado_fang_age", age);
            // Reads the stored launch heading each tick and steers it; the steered vector is used
            // only for this tick and is not written back.
            Vec3 direction = CloverRuneEntity.steer(fang, direction(data));
            setRotation(fang, direction);
            Vec3 start = fang.position();
            Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(fang, SPEED)));
            // The owner is resolved by UUID in this level only; an owner that is missing or dead
            // ends the tornado silently in the else branch.
            Entity owner = data.hasUUID("ixnetix_black_tornado_fang_owner") ? level.getEntity(data.getUUID("ixnetix_black_tornado_fang_owner")) : null;
            if (owner != null && owner.isAlive()) {
               // Clears terrain at the intended end before the block clip, so a player-owned
               // tornado usually carves through instead of stopping.
               breakBlocks(level, intendedEnd, owner, radius(fang));
               BlockHitResult blockHit = CloverSpellTerrain.flightCollision(level,
                     new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fang));
               // On a block hit the segment is cut at the impact point, so targets beyond the wall
               // are not reached this tick.
               Vec3 end = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
               // Interception needs a living owner for the friend checks, and a drained tornado
               // ends before it deals any damage.
               if (owner instanceof LivingEntity caster && intercept(fang, caster, start, end)) {
                  finish(level, fang, true);
                  return;
               }
               // Damage is applied before the block-hit finish, so a tornado striking a wall still
               // hits what stands at the impact point.
               hitTargets(level, fang, start, end, direction, data, owner);
               if (blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                  finish(level, fang, true);
               } else {
                  fang.setPos(end.x, end.y, end.z);
                  fang.hurtMarked = true;
                  // Counts the fixed base speed, not the possibly modified per-tick step, toward
                  // the range limit.
                  float traveled = data.getFloat("ixnetix_black_tornado_fang_traveled") + SPEED;
                  data.putFloat("ixnetix_black_tornado_fang_traveled", traveled);
                  spawnTravelEffects(level, fang, direction, age);
                  if (age % 10 == 0) {
                     level.playSound(null, fang.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.5F + fang.getRandom().nextFloat() * 0.12F);
                  }

                  // Whichever limit comes first ends the tornado, with the full finish effects.
                  if (traveled >= RANGE || age >= CloverRuneEntity.duration(fang, DURATION_TICKS)) {
                     finish(level, fang, true);
                  }
               }
            } else {
               finish(level, fang, false);
            }
         }
      }
   }

   @SubscribeEvent
   public static void onEntityLeave(EntityLeaveLevelEvent event) {
      if (event.getEntity() instanceof ToweringTornadoEntity fang && !fang.level().isClientSide() && isTornadoFang(fang)) {
         HIT_TARGETS.remove(fang.getUUID());
      }
   }

   /**
    * Damages each eligible living target once per tornado, inside a zone around the segment end,
    * and knocks it along the flight line.
    */
   private static void hitTargets(ServerLevel level, ToweringTornadoEntity fang, Vec3 start, Vec3 end, Vec3 direction, CompoundTag data, Entity owner) {
      UUID ownerId = data.hasUUID("ixnetix_black_tornado_fang_owner") ? data.getUUID("ixnetix_black_tornado_fang_owner") : null;
      // Falls back to a new set when the map lost the entry, for example for a tornado that was
      // reloaded from a save.
      Set<UUID> hit = HIT_TARGETS.computeIfAbsent(fang.getUUID(), ignored -> new HashSet<>());
      float radius = radius(fang);
      // A box around the whole start-to-end segment widened by the radius picks the candidates;
      // the finer distance test follows.
      AABB area = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
            Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius);

      // Excludes other tornadoes, the owner, spectators, armor stands, the owner's friends,
      // targets already hit and any that canSpellHit rejects.
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
            candidate -> candidate.isAlive()
                  && !(candidate instanceof ToweringTornadoEntity)
                  && candidate != owner
                  && !candidate.isSpectator()
                  && !(candidate instanceof ArmorStand)
                  && (!(owner instanceof LivingEntity livingOwner) || !net.ixnetix.network.CloverBlackCrescentHandler.friendly(livingOwner, candidate))
                  && !hit.contains(candidate.getUUID())
                  && CloverBlackCocoonServerHandler.canSpellHit(candidate, ownerId))) {
         Vec3 offset = target.getBoundingBox().getCenter().subtract(end);
         // Keeps targets whose centre is within radius times the square root of 1.35 of the
         // segment end, and in line of sight; at scale 1 that is 14.14 × 1.35 = 19.09, about 4.37
         // blocks.
         if (!(offset.lengthSqr() > radius * radius * 1.35D) && clear(level, fang, end, target.getBoundingBox().getCenter())) {
            // Marked before damage is tried, so a target whose hit does not land is still never
            // retried by this tornado.
            hit.add(target.getUUID());
            float before = target.getHealth() + target.getAbsorptionAmount();
            // For example a multiplier of 1.5 and strength drained to 60 gives 64 × 1.5 × 0.5 =
            // 48.
            float damage = BASE_DAMAGE
                  * Math.max(0.05F, data.getFloat("ixnetix_black_tornado_fang_damage_multiplier"))
                  * Math.max(0.0F, data.getFloat("black_fang_strength") / 120F);
            boolean landed = CloverWindLightDamage.hit(fang, target, level.damageSources().indirectMagic(fang, owner), damage);
            if (landed && owner instanceof ServerPlayer caster) {
               // XP uses the health plus absorption actually lost, clamped at zero, not the
               // nominal damage.
               float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
               net.ixnetix.progression.CloverSpellProgressionData.addDamageXp(
                     caster, "Black Tornado Fang", dealt);
            }
            if (landed) {
               // Strips the part of the offset along the heading, leaving the sideways push away
               // from the tornado's axis.
               Vec3 radial = offset.subtract(direction.scale(offset.dot(direction)));
               if (radial.lengthSqr() > 1.0E-5D) radial = radial.normalize().scale(1.2D);
               // Sets velocity outright: 4.5 along the heading, 1.2 outward and 0.45 upward,
               // replacing the target's current motion.
               target.setDeltaMovement(direction.scale(4.5D).add(radial).add(0.0D, 0.45D, 0.0D));
               target.hasImpulse = true;
               target.hurtMarked = true;
               level.sendParticles(BLACK_WIND_DUST, target.getX(), target.getY() + (double)target.getBbHeight() * 0.5D, target.getZ(), 26, 0.7D, 0.7D, 0.7D, 0.16D);
            }
         }
      }
   }

   /**
    * Only player owners break terrain; mob-cast tornadoes fly without carving.
    */
   private static void breakBlocks(ServerLevel level, Vec3 center, Entity owner, double radius) {
      if (owner instanceof ServerPlayer player) {
         int broken = net.ixnetix.network.CloverImpactTerrain.breakQuietSphere(player, center, radius);
         // Ink puffs appear on every fourth game tick only, and only when something broke.
         if (broken > 0 && level.getGameTime() % 4L == 0L) {
            level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 4, radius * 0.45D, radius * 0.45D, radius * 0.45D, 0.02D);
         }
      }
   }

   /**
    * Draws the trail behind the tornado and, on even ages, a dust point orbiting the axis.
    */
   private static void spawnTravelEffects(ServerLevel level, ToweringTornadoEntity fang, Vec3 direction, int age) {
      // Puts the trail 2 blocks behind the current position, opposite the heading.
      Vec3 back = fang.position().subtract(direction.scale(2.0D));
      level.sendParticles(BLACK_WIND_DUST, back.x, back.y, back.z, 8, 1.0D, 1.0D, 1.0D, 0.10D);
      level.sendParticles(ParticleTypes.SQUID_INK, back.x, back.y, back.z, 6, 0.85D, 0.85D, 0.85D, 0.08D);
      if ((age & 1) == 0) {
         Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
         // A vertical heading has no cross product with the world up axis, so the side vector
         // falls back to +X.
         if (side.lengthSqr() < 1.0E-6D) side = new Vec3(1.0D, 0.0D, 0.0D);
         side = side.normalize();
         Vec3 up = side.cross(direction).normalize();
         // Advances 0.72 radians per tick, so one orbit takes about 8.7 ticks; the ring uses the
         // unscaled RADIUS.
         double angle = (double)age * 0.72D;
         Vec3 ring = fang.position().subtract(direction.scale(1.1D))
               .add(side.scale(Math.cos(angle) * (double)RADIUS * 0.82D))
               .add(up.scale(Math.sin(angle) * (double)RADIUS * 0.82D));
         // With a count of 0 the offset arguments act as the particle's motion, so the dust drifts
         // forward along the heading.
         level.sendParticles(BLACK_WIND_DUST, ring.x, ring.y, ring.z, 0, direction.x * 0.08D, direction.y * 0.08D, direction.z * 0.08D, 1.0D);
      }
   }

   /**
    * Ends the tornado, with the burst, sound and shake only when effects is true.
    */
   private static void finish(ServerLevel level, ToweringTornadoEntity fang, boolean effects) {
      if (effects) {
         Vec3 position = fang.position();
         level.sendParticles(BLACK_WIND_DUST, position.x, position.y, position.z, 55, 1.65D, 1.65D, 1.65D, 0.20D);
         level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z, 42, 1.50D, 1.50D, 1.50D, 0.18D);
         level.playSound(null, fang.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.75F, 0.65F);
         CloverMagicServerHandler.sendSpellScreenShake(level, position, 36.0F, 8, 0.28F, 0);
      }

      // Removed here as well as in the leave handler, so the set is gone even before the leave
      // event fires.
      HIT_TARGETS.remove(fang.getUUID());
      fang.discard();
   }

   /**
    * Turns the entity into a pure projectile shell with no AI, gravity, damage intake or
    * collision, whose movement only the tick handler sets.
    */
   private static void configure(ToweringTornadoEntity fang) {
      fang.setNoAi(true);
      fang.setNoGravity(true);
      fang.setInvisible(false);
      fang.setInvulnerable(true);
      fang.setPersistenceRequired();
      fang.noPhysics = true;
      fang.setDeltaMovement(Vec3.ZERO);
   }

   /**
    * Points the entity along the heading; 57.2957763671875 converts radians to degrees.
    */
   private static void setRotation(ToweringTornadoEntity fang, Vec3 direction) {
      // Yaw uses Minecraft's convention, where heading (0, 0, 1) gives 0° and (-1, 0, 0) gives
      // 90°.
      float yaw = (float)(Mth.atan2(-direction.x, direction.z) * 57.2957763671875D);
      float pitch = (float)(-Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)) * 57.2957763671875D);
      fang.setYRot(yaw);
      fang.setXRot(pitch);
      // Setting the previous-tick rotations to the same values stops rendering from turning in
      // between the old and new angles.
      fang.yRotO = yaw;
      fang.xRotO = pitch;
   }

   private static Vec3 direction(CompoundTag data) {
      return normalized(new Vec3(
            data.getDouble("ixnetix_black_tornado_fang_direction_x"),
            data.getDouble("ixnetix_black_tornado_fang_direction_y"),
            data.getDouble("ixnetix_black_tornado_fang_direction_z")));
   }

   /**
    * A near-zero vector falls back to +Z instead of being normalised.
    */
   private static Vec3 normalized(Vec3 vector) {
      return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
   }

   /**
    * True when the magic is wind_yuno and the chosen spell slot is named Black Tornado Fang.
    */
   public static boolean matches(int magic, int spell) {
      return "wind_yuno".equals(CloverMagicData.magicId(magic))
            && "Black Tornado Fang".equals(CloverMagicData.spellName(magic, spell));
   }

   /**
    * Returns whether the player may cast; the first unmet requirement becomes the action-bar
    * message, shown only when message is true.
    */
   public static boolean eligible(ServerPlayer p, boolean message) {
      // The checks run in order: infusion active, Demon-Dweller Sword held, reserve of at least
      // 60, then spell 5 of wind_yuno learned.
      String reason = !CloverStarInfusion.active(p) ? "Activate Anti Magic Infusion first"
            : !CloverStarInfusion.holdsDweller(p) ? "Hold the Demon-Dweller Sword in either hand"
            : CloverStarInfusion.reserve(p) < 60F ? "Black Tornado Fang requires 60 Anti Magic reserve"
            : !CloverSpellDiscoveryData.canUseSpell(p, CloverMagicData.findMagicType("wind_yuno"), 5, false) ? "Learn Tornado Fang first"
            : null;
      if (reason != null && message) p.displayClientMessage(Component.literal(reason), true);
      return reason == null;
   }

   /**
    * Scales with the entity scale that launch set from output.
    */
   public static float radius(ToweringTornadoEntity fang) { return RADIUS * fang.getScale(); }

   /**
    * True only when no block collider lies on the straight line from a to b; fluids are ignored.
    */
   private static boolean clear(ServerLevel level, Entity source, Vec3 a, Vec3 b) {
      return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
   }

   /**
    * Spends the tornado's strength against enemy barriers, magic projectiles and slashes along
    * this tick's segment, and returns true once it is used up.
    */
   public static boolean intercept(ToweringTornadoEntity fang, LivingEntity owner, Vec3 start, Vec3 end) {
      float strength = fang.getPersistentData().getFloat("black_fang_strength");
      float radius = radius(fang);
      // Builds a right and up basis around the heading so the barrier probes can sample the
      // tornado's cross-section.
      Vec3 direction = end.subtract(start).normalize();
      Vec3 right = direction.cross(new Vec3(0, 1, 0));
      if (right.lengthSqr() < 0.001D) right = new Vec3(1, 0, 0);
      right = right.normalize();
      Vec3 up = right.cross(direction).normalize();
      java.util.HashSet<UUID> seen = new java.util.HashSet<>();
      // Probe 0 runs along the axis and probes 1 to 8 run on the rim at 45° steps, so barriers off
      // the centre line are found too.
      for (int i = 0; i < 9; i++) {
         Vec3 offset = i == 0 ? Vec3.ZERO
               : right.scale(Math.cos(i * Math.PI / 4.0D) * radius).add(up.scale(Math.sin(i * Math.PI / 4.0D) * radius));
         for (CloverScutumServerHandler.AntiMagicBarrier barrier : CloverScutumServerHandler.antiMagicBarriers(owner, start.add(offset), end.add(offset))) {
            // Each barrier owner is charged only once per tick, even when several probes cross
            // that owner's barrier.
            if (seen.add(barrier.owner())) { strength -= CloverScutumServerHandler.strikeAntiMagic(barrier, strength); if (strength <= 0F) { fang.getPersistentData().putFloat("black_fang_strength", 0F); return true; } }
         }
      }
      // Only non-friendly magic projectiles within radius plus 2 of the segment are considered.
      java.util.List<Projectile> projectiles = ((ServerLevel)owner.level()).getEntitiesOfClass(Projectile.class, new AABB(start, end).inflate(radius + 2.0F),
            p -> !p.isRemoved() && CloverStarInfusion.magic(p) && !net.ixnetix.network.CloverBlackCrescentHandler.friendly(owner, p.getOwner()));
      // Nearest projectiles are absorbed first, so the order in which strength runs out follows
      // distance from the start.
      projectiles.sort(java.util.Comparator.comparingDouble(p -> p.distanceToSqr(start)));
      for (Projectile projectile : projectiles) {
         Vec3 at = projectile.position();
         if (CloverFlagellumServerHandler.sweptContact(start, end, at, at.add(projectile.getDeltaMovement()), radius) != null && clear((ServerLevel)owner.level(), fang, start, at)) {
            // Each absorbed projectile costs 12 strength; from 120 the tornado absorbs ten, and an
            // eleventh ends it.
            if (strength < 12F) { fang.getPersistentData().putFloat("black_fang_strength", 0F); return true; }
            strength -= 12F; projectile.discard(); ((ServerLevel)owner.level()).sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 10, .25D, .25D, .25D, .02D);
         }
      }
      // Initialized slashes within 100 blocks of the segment are checked with the same 12-strength
      // cost as projectiles.
      for (LightlessSlashEntity slash : ((ServerLevel)owner.level()).getEntitiesOfClass(LightlessSlashEntity.class, new AABB(start, end).inflate(100.0D), q -> !q.isRemoved() && q.initialized())) {
         Entity caster = slash.ownerUuid().map(((ServerLevel)owner.level())::getEntity).orElse(null); if (net.ixnetix.network.CloverBlackCrescentHandler.friendly(owner, caster)) continue;
         Vec3 head = slash.visualHeadPosition(); if (CloverFlagellumServerHandler.sweptContact(start, end, head, head.add(slash.direction().scale(slash.speed())), radius) != null && clear((ServerLevel)owner.level(), fang, start, head)) {
            if (strength < 12F) { fang.getPersistentData().putFloat("black_fang_strength", 0F); return true; }
            strength -= 12F; slash.discard();
         }
      }
      fang.getPersistentData().putFloat("black_fang_strength", strength);
      // Stores what is left, so damage later this tick already uses the reduced strength; exactly
      // zero also counts as drained.
      return strength <= 0F;
   }

   /**
    * Identifies tornadoes of this spell by their custom name alone.
    */
   public static boolean isTornadoFang(ToweringTornadoEntity entity) {
      return entity.getCustomName() != null && "ixnetix:black_tornado_fang".equals(entity.getCustomName().getString());
   }
}
