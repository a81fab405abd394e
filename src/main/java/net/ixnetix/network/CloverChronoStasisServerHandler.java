/*
 * Freezes living entities in place on the server by storing each target's pre-freeze state in the
 * static STASES map and pinning the target to its anchor on every entity tick until the entry
 * expires or is released. There are three ways to freeze: a charged cast emits a timed series of
 * ChronoProjectileEntity bubbles that capture nearby entities; an area cast spawns an invisible
 * field that grows and gives each entity it reaches its own ChronoStasisEntity shell; and
 * bindLucius freezes a single target. Callers must call prepare before cast, because cast consumes
 * the prepared entry. Event handlers tick the bubbles, fields, shells and frozen targets, and undo
 * the freeze on expiry, death, logout, dimension change or shell removal. Spawned entities are
 * recognised by custom-name prefixes that also carry their radius or scale.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.ChronoStasisEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverChronoStasisServerHandler {
   /**
    * Length of a bindLucius freeze: 100 ticks, which is five seconds at the standard 20 ticks per
    * second.
    */
   public static final int LIFETIME_TICKS = 100;
   public static final double TARGET_RANGE = 5.0;
   public static final String AREA_MARKER = "ixnetix:chrono_stasis_area";
   public static final String CHARGED_BUBBLE_MARKER = "ixnetix:chrono_stasis_charged_bubble";
   private static final String STASIS_SHELL_MARKER = "ixnetix:chrono_stasis_shell";
   private static final String AREA_SCALE_KEY = "ixnetix_chrono_stasis_area_scale";
   private static final int AREA_DELAY_TICKS = 20;
   private static final int AREA_EXPANSION_TICKS = 20;
   private static final int AREA_HOLD_TICKS = 10;
   private static final int AREA_LIFETIME_TICKS = 50;
   private static final float AREA_MAX_RADIUS = 5.7F;
   private static final double REMOVAL_RANGE = 64.0;
   /**
    * Dimension of each caster whose pending area cast will spawn a field, keyed by caster UUID and
    * consumed by cast.
    */
   private static final Map<UUID, ResourceKey<Level>> PREPARED_AREAS = new HashMap<>();
   /**
    * Caster UUID mapped to the frozen target that was under the crosshair when an area cast was
    * prepared, so cast can release it even if the aim has drifted.
    */
   private static final Map<UUID, UUID> PREPARED_REMOVALS = new HashMap<>();
   /**
    * Dimension in which each caster prepared a charged cast; cast only fires if the caster is
    * still in that dimension.
    */
   private static final Map<UUID, ResourceKey<Level>> PREPARED_TARGETS = new HashMap<>();
   /**
    * Active freezes keyed by target UUID. A key is present exactly while the target counts as
    * frozen, and most guards in this class check this map.
    */
   private static final Map<UUID, CloverChronoStasisServerHandler.StasisState> STASES = new HashMap<>();
   /**
    * Entities already caught by each field or bubble, keyed by the field's or bubble's UUID. This
    * stops one area from freezing the same entity twice.
    */
   private static final Map<UUID, Set<UUID>> AREA_CAPTURED = new HashMap<>();
   /**
    * Charged bubble series still being emitted, keyed by caster UUID. onPlayerTick advances each
    * series.
    */
   private static final Map<UUID, CloverChronoStasisServerHandler.ChargedBubbleSequence> CHARGED_BUBBLES = new HashMap<>();

   private CloverChronoStasisServerHandler() {
   }

   public static boolean prepare(ServerPlayer caster) {
      return prepare(caster, false);
   }

   /**
    * Always returns true. An area cast prepares either a release or a new field, depending on what
    * the crosshair rests on now. Both area entries are cleared first, so only one of them can be
    * pending at a time.
    */
   public static boolean prepare(ServerPlayer caster, boolean areaCast) {
      if (areaCast) {
         PREPARED_AREAS.remove(caster.getUUID());
         PREPARED_REMOVALS.remove(caster.getUUID());
         LivingEntity aimed = findFrozenCrosshairTarget(caster);
         if (aimed != null && STASES.containsKey(aimed.getUUID())) {
            PREPARED_REMOVALS.put(caster.getUUID(), aimed.getUUID());
            return true;
         } else {
            PREPARED_AREAS.put(caster.getUUID(), caster.level().dimension());
            return true;
         }
      } else {
         PREPARED_TARGETS.remove(caster.getUUID());
         PREPARED_TARGETS.put(caster.getUUID(), caster.level().dimension());
         return true;
      }
   }

   /**
    * Drops every pending preparation for the caster. A null caster is ignored, so logout and other
    * callers need no check of their own.
    */
   public static void clearPrepared(ServerPlayer caster) {
      if (caster != null) {
         PREPARED_TARGETS.remove(caster.getUUID());
         PREPARED_AREAS.remove(caster.getUUID());
         PREPARED_REMOVALS.remove(caster.getUUID());
      }
   }

   public static void cast(ServerPlayer caster, float chargeMultiplier) {
      cast(caster, chargeMultiplier, false);
   }

   /**
    * Runs in priority order. In an area cast, a frozen target under the crosshair at release time
    * wins even if nothing was prepared. Next comes a prepared removal, then a prepared field.
    * Every branch removes its prepared entry, so a second cast without a new prepare does nothing.
    */
   public static void cast(ServerPlayer caster, float chargeMultiplier, boolean areaCast) {
      if (areaCast) {
         LivingEntity crosshairTarget = findFrozenCrosshairTarget(caster);
         if (crosshairTarget != null) {
            PREPARED_REMOVALS.remove(caster.getUUID());
            PREPARED_AREAS.remove(caster.getUUID());
            release(crosshairTarget, true);
            return;
         }

         // The prepared target is released only if it still exists in the caster's current level.
         // The removal entry is consumed either way.
         UUID removalId = PREPARED_REMOVALS.remove(caster.getUUID());
         if (removalId != null) {
            Entity entity = caster.serverLevel().getEntity(removalId);
            if (entity instanceof LivingEntity target) {
               release(target, true);
            }

            return;
         }

         ResourceKey<Level> dimension = PREPARED_AREAS.remove(caster.getUUID());
         // The dimension check stops a field from spawning in a world other than the one where the
         // cast was prepared.
         if (dimension != null && caster.level().dimension() == dimension) {
            spawnArea(caster, chargeMultiplier);
         }

         return;
      }

      ResourceKey<Level> dimension = PREPARED_TARGETS.remove(caster.getUUID());
      if (dimension != null && caster.level().dimension() == dimension) {
         startChargedBubbleSequence(caster, chargeMultiplier);
      }
   }

   private static void startChargedBubbleSequence(ServerPlayer caster, float chargeMultiplier) {
      // Each full 0.1 of charge above 1.0 adds one bubble, up to 25 in total. For example, charge
      // 1.5 gives round(5) = 5, so 6 bubbles; charge 4.0 gives 30, clamped to 24, so 25 bubbles;
      // any charge at or below 1.0 gives one bubble.
      int total = 1 + Mth.clamp(Math.round((chargeMultiplier - 1.0F) * 10.0F), 0, 24);
      Vec3 direction = caster.getLookAngle().normalize();
      // The first bubble is placed at once, 5 blocks along the look direction. The recorded series
      // therefore starts with emitted = 1, and onPlayerTick spawns the rest every 5 ticks.
      spawnChargedBubble(caster, bubblePlacement(caster, direction, 5.0), 1.29F);
      if (total > 1) {
         CHARGED_BUBBLES.put(caster.getUUID(), new CloverChronoStasisServerHandler.ChargedBubbleSequence(
               caster.level().dimension(), direction, 1, total, caster.serverLevel().getGameTime() + 5L
         ));
      }
   }

   /**
    * Aims distance blocks along the eye ray. If a block is in the way, the point moves to 0.42
    * blocks off the face it hit, so the bubble sits in front of the wall and not inside it. The
    * point is then shifted to the nearest spot with room.
    */
   private static Vec3 bubblePlacement(ServerPlayer caster, Vec3 direction, double distance) {
      Vec3 start = caster.getEyePosition();
      Vec3 requested = start.add(direction.scale(distance));
      HitResult hit = caster.pick(distance, 1.0F, false);
      Vec3 center = requested;
      if (hit instanceof BlockHitResult blockHit) {
         Vec3 surfaceNormal = Vec3.atLowerCornerOf(blockHit.getDirection().getNormal());
         center = blockHit.getLocation().add(surfaceNormal.scale(0.42));
      }

      return nearestValidBubblePlacement(caster, center);
   }

   /**
    * Searches a 13×13×13 grid at 0.5-block spacing, up to 3 blocks from the desired point on each
    * axis, for the closest point whose 0.7-block cube has no block collision. If the desired point
    * itself is clear, it wins at distance 0. If nothing is clear, the desired point is used
    * anyway.
    */
   private static Vec3 nearestValidBubblePlacement(ServerPlayer caster, Vec3 desired) {
      ServerLevel level = caster.serverLevel();
      Vec3 closest = null;
      double closestDistance = Double.POSITIVE_INFINITY;

      for (int x = -6; x <= 6; x++) {
         for (int y = -6; y <= 6; y++) {
            for (int z = -6; z <= 6; z++) {
               Vec3 candidate = desired.add(x * 0.5, y * 0.5, z * 0.5);
               double distance = candidate.distanceToSqr(desired);
               // The check is strict, so on equal distance the candidate found first keeps the
               // spot.
               if (!(distance >= closestDistance)
                  && level.noBlockCollision(caster, new AABB(candidate, candidate).inflate(0.35))) {
                  closest = candidate;
                  closestDistance = distance;
               }
            }
         }
      }

      return closest == null ? desired : closest;
   }

   /**
    * Centres the bubble on the valid entity nearest the chosen point, if any, so it wraps that
    * entity. It then freezes every valid entity within radius of that centre, with all of them
    * sharing the bubble's UUID as their shell. An empty bubble lives 300 ticks and acts as a
    * platform; a bubble that caught anything lives 160 ticks, matching the freeze length.
    */
   private static void spawnChargedBubble(ServerPlayer caster, Vec3 center, float radius) {
      ServerLevel level = caster.serverLevel();
      AABB initialBounds = new AABB(center, center).inflate(radius);
      LivingEntity focus = level.getEntitiesOfClass(
            LivingEntity.class, initialBounds, candidate -> validChargedBubbleTarget(caster, candidate, center, radius)
         )
         .stream()
         .min((first, second) -> Double.compare(
            first.getBoundingBox().getCenter().distanceToSqr(center), second.getBoundingBox().getCenter().distanceToSqr(center)
         ))
         .orElse(null);
      Vec3 bubbleCenter = focus == null ? center : focus.getBoundingBox().getCenter();
      ChronoProjectileEntity bubble = IxnetixModEntities.CHRONO_PROJECTILE
         .get()
         .spawn(level, BlockPos.containing(bubbleCenter), MobSpawnType.MOB_SUMMONED);
      if (bubble != null) {
         // The name carries the radius × 100, so 1.29 becomes "…:129". chargedBubbleRadius reads
         // it back on either side.
         bubble.setCustomName(Component.literal("ixnetix:chrono_stasis_charged_bubble:" + Math.round(radius * 100.0F)));
         bubble.setCustomNameVisible(false);
         configureChargedBubbleShell(bubble, bubbleCenter);
         bubble.getPersistentData().putUUID("ixnetix_chrono_stasis_owner", caster.getUUID());
         bubble.getPersistentData().putFloat("ixnetix_chrono_stasis_charged_radius", radius);
         bubble.getPersistentData().putInt("ixnetix_chrono_stasis_charged_lifetime", 300);
         Set<UUID> captured = new HashSet<>();
         // The capture set is registered before any target is frozen, so the set exists as soon as
         // the bubble is live.
         AREA_CAPTURED.put(bubble.getUUID(), captured);
         AABB bounds = new AABB(bubbleCenter, bubbleCenter).inflate(radius);

         for (LivingEntity target : level.getEntitiesOfClass(
            LivingEntity.class, bounds, candidate -> validChargedBubbleTarget(caster, candidate, bubbleCenter, radius)
         )) {
            applyStasisUsingBubble(caster, target, bubble, radius, 160);
            // applyStasisUsingBubble may skip a target, for example one protected from time, so
            // only targets that really entered STASES are counted as captured.
            if (STASES.containsKey(target.getUUID())) {
               captured.add(target.getUUID());
            }
         }

         if (!captured.isEmpty()) {
            bubble.getPersistentData().putInt("ixnetix_chrono_stasis_charged_lifetime", 160);
         }

         // The ":captured" suffix makes isCapturedBubble true, which shrinks the bubble's bounds
         // to a speck and removes it from the platform search.
         if (!captured.isEmpty()) {
            bubble.setCustomName(Component.literal("ixnetix:chrono_stasis_charged_bubble:" + Math.round(radius * 100.0F) + ":captured"));
            bubble.setCustomNameVisible(false);
            setChargedBubbleBounds(bubble, bubbleCenter);
         }

         sendPlacedBubbleVisual(level, bubble, bubbleCenter, radius, captured.isEmpty() ? 300 : 160, caster.getRandom().nextInt());
      }
   }

   /**
    * A target must be alive, must not be the caster, an armour stand, another stasis or bubble
    * entity, or already frozen, and must pass canSpellHit. Its bounding-box centre must also lie
    * inside the sphere; for radius 1.29 that is a squared distance of at most about 1.664.
    */
   private static boolean validChargedBubbleTarget(ServerPlayer caster, LivingEntity candidate, Vec3 center, float radius) {
      return candidate.isAlive()
         && candidate != caster
         && !candidate.getUUID().equals(caster.getUUID())
         && !(candidate instanceof ArmorStand)
         && !(candidate instanceof ChronoStasisEntity)
         && !(candidate instanceof ChronoProjectileEntity)
         && !STASES.containsKey(candidate.getUUID())
         && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID())
         && candidate.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius;
   }

   /**
    * Freezes the target at its current position for duration ticks, using the bubble's UUID as
    * shellId. Several targets can therefore share one shell entry, which release and the leave
    * handlers must allow for.
    */
   private static void applyStasisUsingBubble(
      ServerPlayer caster, LivingEntity target, ChronoProjectileEntity bubble, float radius, int duration
   ) {
      if (!CloverNeverlandServerHandler.protectsFromTime(target, caster)) {
         if (target == caster
            || target.getUUID().equals(caster.getUUID())
            || STASES.containsKey(target.getUUID())) {
            return;
         }

         CloverChronoStasisServerHandler.StasisState state = new CloverChronoStasisServerHandler.StasisState(
            bubble.getUUID(),
            caster.getUUID(),
            caster.level().dimension(),
            target.position(),
            radius,
            caster.serverLevel().getGameTime() + duration,
            duration,
            target.isNoGravity(),
            target instanceof Mob mob && mob.isNoAi(),
            target.getYRot(),
            target.getXRot(),
            target.getYHeadRot(),
            target.yBodyRot,
            caster.getRandom().nextInt()
         );
         STASES.put(target.getUUID(), state);
         lock(target, state);
      }
   }

   /**
    * Sends the bubble visual to every player within 128 blocks (128² = 16384). A random UUID fills
    * the target slot because a bubble is not bound to one entity.
    */
   private static void sendPlacedBubbleVisual(ServerLevel level, ChronoProjectileEntity bubble, Vec3 center, float radius, int duration, int seed) {
      CloverChronoStasisVisualPayload payload = new CloverChronoStasisVisualPayload(
         bubble.getUUID(), UUID.randomUUID(), center.x, center.y, center.z, radius, duration, seed, 0
      );

      for (ServerPlayer player : level.players()) {
         if (player.distanceToSqr(center) <= 16384.0) {
            PacketDistributor.sendToPlayer(player, payload);
         }
      }
   }

   /**
    * Spawns the field 3 blocks ahead of the caster's eyes. It stays dormant until handleAreaField
    * grows it. The charge is clamped to a 1–3 scale and stored both in the name (×100) and in
    * persistent data; handleAreaField reads the persistent-data copy.
    */
   private static void spawnArea(ServerPlayer caster, float chargeMultiplier) {
      ServerLevel level = caster.serverLevel();
      Vec3 direction = caster.getLookAngle().normalize();
      Vec3 center = caster.getEyePosition().add(direction.scale(3.0));
      ChronoProjectileEntity shell = IxnetixModEntities.CHRONO_PROJECTILE
         .get()
         .spawn(level, BlockPos.containing(center), MobSpawnType.MOB_SUMMONED);
      if (shell != null) {
         float scale = Mth.clamp(chargeMultiplier, 1.0F, 3.0F);
         shell.setCustomName(Component.literal("ixnetix:chrono_stasis_area:" + Math.round(scale * 100.0F)));
         shell.setCustomNameVisible(false);
         configureAreaShell(shell, center);
         shell.getPersistentData().putUUID("ixnetix_chrono_stasis_owner", caster.getUUID());
         shell.getPersistentData().putFloat("ixnetix_chrono_stasis_area_scale", scale);
         AREA_CAPTURED.put(shell.getUUID(), new HashSet<>());
         level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.92F, 1.12F);
      }
   }

   private static void applyStasis(ServerPlayer caster, LivingEntity target, float chargeMultiplier, Vec3 anchor) {
      applyStasis(caster, target, chargeMultiplier, anchor, 1.0F);
   }

   /**
    * Freezes one target inside its own ChronoStasisEntity shell. An already frozen or
    * time-protected target is left alone. Nothing is recorded if the shell fails to spawn.
    */
   private static void applyStasis(ServerPlayer caster, LivingEntity target, float chargeMultiplier, Vec3 anchor, float radiusScale) {
      if (!CloverNeverlandServerHandler.protectsFromTime(target, caster)) {
         if (STASES.containsKey(target.getUUID())) {
            return;
         }

         ServerLevel level = caster.serverLevel();
         // The radius follows the target's size (see bubbleRadius) and can only be shrunk: a
         // radiusScale outside 0.1–1 is clamped.
         float radius = bubbleRadius(target) * Mth.clamp(radiusScale, 0.1F, 1.0F);
         ChronoStasisEntity shell = IxnetixModEntities.CHRONO_STASIS
            .get()
            .spawn(level, BlockPos.containing(anchor), MobSpawnType.MOB_SUMMONED);
         if (shell != null) {
            shell.setCustomName(Component.literal("ixnetix:chrono_stasis_shell:" + Math.round(radius * 100.0F)));
            shell.setCustomNameVisible(false);
            configureShell(shell, anchor, centerOf(target, anchor), radius);
            // The duration is 100 ticks per unit of charge, limited to 100–300. For example,
            // charge 1.0 gives 100 ticks, 2.5 gives 250, and 5.0 is clamped to 300. The area field
            // always passes 1.0, so its captures last 100 ticks.
            int duration = Mth.clamp(Math.round(100.0F * Mth.clamp(chargeMultiplier, 1.0F, 3.0F)), 100, 300);
            CloverChronoStasisServerHandler.StasisState state = new CloverChronoStasisServerHandler.StasisState(
               shell.getUUID(),
               caster.getUUID(),
               caster.level().dimension(),
               anchor,
               radius,
               level.getGameTime() + duration,
               duration,
               target.isNoGravity(),
               target instanceof Mob mob && mob.isNoAi(),
               target.getYRot(),
               target.getXRot(),
               target.getYHeadRot(),
               target.yBodyRot,
               caster.getRandom().nextInt()
            );
            STASES.put(target.getUUID(), state);
            lock(target, state);
            sendVisual(level, target, state);
            Vec3 center = centerOf(target, anchor);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, 1.55F);
         }
      }
   }

   /**
    * Time Binding: Chrono Lock. Freezes the target where it stands for LIFETIME_TICKS, held by a
    * stasis shell named "ixnetix_lucius_clock:radius:floor:height:duration", which
    * CloverLuciusTimeEffects draws as the clock with chains.
    */
   public static void bindLucius(ServerPlayer caster, LivingEntity target) {
      // The caster, an already frozen target and a time-protected target are refused, so an
      // existing freeze is never overwritten.
      if (target == null
         || target == caster
         || STASES.containsKey(target.getUUID())
         || CloverNeverlandServerHandler.protectsFromTime(target, caster)) {
         return;
      }

      ServerLevel level = caster.serverLevel();
      Vec3 anchor = target.position();
      float radius = bubbleRadius(target);
      ChronoStasisEntity clock = IxnetixModEntities.CHRONO_STASIS
         .get()
         .spawn(level, BlockPos.containing(anchor), MobSpawnType.MOB_SUMMONED);
      if (clock != null) {
         // The radius, anchor height and target height go into the name as plain decimals and not
         // ×100, so the name parsers in this class do not read this shell.
         clock.setCustomName(Component.literal(CloverLuciusTimeSpells.CLOCK_MARKER + ":" + radius + ":" + anchor.y
            + ":" + target.getBbHeight() + ":" + LIFETIME_TICKS));
         clock.setCustomNameVisible(false);
         configureShell(clock, anchor, centerOf(target, anchor), radius);
         CloverChronoStasisServerHandler.StasisState state = new CloverChronoStasisServerHandler.StasisState(
            clock.getUUID(),
            caster.getUUID(),
            caster.level().dimension(),
            anchor,
            radius,
            level.getGameTime() + LIFETIME_TICKS,
            LIFETIME_TICKS,
            target.isNoGravity(),
            target instanceof Mob mob && mob.isNoAi(),
            target.getYRot(),
            target.getXRot(),
            target.getYHeadRot(),
            target.yBodyRot,
            caster.getRandom().nextInt()
         );
         STASES.put(target.getUUID(), state);
         lock(target, state);
         Vec3 center = centerOf(target, anchor);
         level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, 0.9F);
      }
   }

   /**
    * Null-safe check used by other code; true exactly while STASES holds an entry for the target.
    */
   public static boolean frozen(LivingEntity target) {
      return target != null && STASES.containsKey(target.getUUID());
   }

   /**
    * Ticks left on the target's stasis, 0 when it is not frozen.
    */
   public static int remainingTicks(LivingEntity target) {
      CloverChronoStasisServerHandler.StasisState state = target == null ? null : STASES.get(target.getUUID());
      if (state == null) {
         return 0;
      }

      // The target's own level clock is compared with the stored expiry, and negatives are
      // clamped. An expired freeze that has not been released yet still reports 0.
      return (int)Math.max(0L, state.expiresAt() - target.level().getGameTime());
   }

   @SubscribeEvent
   public static void onEntityTick(EntityTickEvent.Pre event) {
      // On the client only the bounds are touched. A charged bubble gets a full cube of its
      // encoded radius, and a stasis shell gets a 0.01-block speck so it cannot be hit or bumped
      // into.
      if (event.getEntity().level().isClientSide()) {
         if (event.getEntity() instanceof ChronoProjectileEntity charged && isChargedBubble(charged)) {
            Vec3 center = charged.position();
            float radius = chargedBubbleRadius(charged);
            charged.setBoundingBox(
               new AABB(
                  center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius
               )
            );
         } else if (event.getEntity() instanceof ChronoStasisEntity shell) {
            Vec3 center = shell.position();
            shell.setBoundingBox(new AABB(center.x - 0.005, center.y - 0.005, center.z - 0.005, center.x + 0.005, center.y + 0.005, center.z + 0.005));
         }
      } else {
         // Checks are ordered so that each entity is handled by one branch only. Bubbles and
         // fields return early, and a shell returns before it could reach the frozen-target
         // branch.
         if (event.getEntity() instanceof ChronoProjectileEntity chargedBubble && isChargedBubble(chargedBubble)) {
            handleChargedBubble(chargedBubble);
            return;
         }

         if (event.getEntity() instanceof ChronoProjectileEntity area && isAreaField(area)) {
            handleAreaField(area);
            return;
         }

         if (event.getEntity() instanceof ChronoStasisEntity shell && !shell.level().isClientSide()) {
            Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> owner = null;

            // The owning entry is found by a linear scan over STASES, matching on shellId. A shell
            // with no entry is left over from an ended freeze or a reload and is removed.
            for (Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> entry : STASES.entrySet()) {
               if (entry.getValue().shellId().equals(shell.getUUID())) {
                  owner = entry;
                  break;
               }
            }

            if (owner == null) {
               shell.discard();
               return;
            }

            // A shell whose target is gone or dead is also discarded. Its removal reaches
            // onEntityLeave, which cleans up whatever entry still names it.
            Entity frozen = ((ServerLevel)shell.level()).getEntity(owner.getKey());
            if (!(frozen instanceof LivingEntity target) || !target.isAlive()) {
               shell.discard();
               return;
            }

            CloverChronoStasisServerHandler.StasisState state = owner.getValue();
            // The shell is moved back to the middle of the target's body every tick, so it stays
            // aligned with the anchor whatever moved it.
            configureShell(shell, state.anchor(), centerOf(target, state.anchor()), state.radius());
            return;
         }

         if (event.getEntity() instanceof LivingEntity target && !target.level().isClientSide()) {
            CloverChronoStasisServerHandler.StasisState state = STASES.get(target.getUUID());
            if (state == null) {
               return;
            }

            // A freeze ends when its target dies, leaves the dimension it was frozen in, or
            // reaches expiresAt. Otherwise the target is pinned again for this tick.
            if (!(target.level() instanceof ServerLevel level)
               || !target.isAlive()
               || target.level().dimension() != state.dimension()
               || level.getGameTime() >= state.expiresAt()) {
               release(target, true);
               return;
            }

            lock(target, state);
            return;
         }

         return;
      }
   }

   /**
    * Runs on both sides after the entity's own tick, so whatever that tick did to the box, a
    * charged bubble ends each tick with the bounds from setChargedBubbleBounds.
    */
   @SubscribeEvent
   public static void onEntityTickPost(EntityTickEvent.Post event) {
      if (event.getEntity() instanceof ChronoProjectileEntity bubble && isChargedBubble(bubble)) {
         setChargedBubbleBounds(bubble, bubble.position());
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof ServerPlayer caster) {
         // Runs the platform check for every server player each tick, whether or not that player
         // has a series running.
         applyNearbyBubblePlatforms(caster);
         CloverChronoStasisServerHandler.ChargedBubbleSequence sequence = CHARGED_BUBBLES.get(caster.getUUID());
         if (sequence != null) {
            long now = caster.serverLevel().getGameTime();
            if (caster.isAlive() && caster.level().dimension() == sequence.dimension()) {
               // Until the next spawn tick comes round, the series waits without changes.
               if (now < sequence.nextSpawnTick()) {
                  return;
               }

               // Each later bubble goes 2 blocks further than the one before, along the caster's
               // current aim. For total 3, the bubbles land at 5, 7 and 9 blocks, 5 ticks apart,
               // and the entry is removed once emitted reaches 3.
               spawnChargedBubble(caster, bubblePlacement(caster, caster.getLookAngle().normalize(), 5.0 + sequence.emitted() * 2.0), 1.29F);
               int emitted = sequence.emitted() + 1;
               if (emitted >= sequence.total()) {
                  CHARGED_BUBBLES.remove(caster.getUUID());
               } else {
                  CHARGED_BUBBLES.put(
                     caster.getUUID(),
                     new CloverChronoStasisServerHandler.ChargedBubbleSequence(
                        sequence.dimension(), sequence.direction(), emitted, sequence.total(), now + 5L
                     )
                  );
               }
            } else {
               // A series stops for good if the caster dies or changes dimension; the bubbles
               // still to come are never spawned.
               CHARGED_BUBBLES.remove(caster.getUUID());
            }
         }
      }
   }

   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      if (!event.getEntity().level().isClientSide()) {
         release(event.getEntity(), true);
      }
   }

   /**
    * A logging-out player loses its pending casts and any freeze on itself, so it does not log
    * back in pinned.
    */
   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         clearPrepared(player);
         release(player, true);
      }
   }

   /**
    * When a charged bubble leaves the level, every target sharing its UUID is restored directly.
    * release is not used here because the bubble is already on its way out.
    */
   @SubscribeEvent
   public static void onAreaLeave(EntityLeaveLevelEvent event) {
      if (!event.getLevel().isClientSide() && event.getEntity() instanceof ChronoProjectileEntity area) {
         // This runs on the server for every ChronoProjectileEntity, so an area's capture set is
         // dropped as soon as it leaves.
         AREA_CAPTURED.remove(area.getUUID());
         if (!event.getLevel().isClientSide() && isChargedBubble(area)) {
            // Iterates over a copy so entries can be removed from STASES during the loop.
            for (Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> entry : new HashMap<>(STASES).entrySet()) {
               if (entry.getValue().shellId().equals(area.getUUID())) {
                  STASES.remove(entry.getKey());
                  Entity target = ((ServerLevel)event.getLevel()).getEntity(entry.getKey());
                  if (target instanceof LivingEntity living) {
                     restore(living, entry.getValue());
                  }
               }
            }
         }
      }
   }

   /**
    * A ChronoStasisEntity shell holds one target, so the loop stops at the first matching entry.
    * The target is restored even when its shell was removed by something other than release.
    */
   @SubscribeEvent
   public static void onEntityLeave(EntityLeaveLevelEvent event) {
      if (!event.getLevel().isClientSide() && event.getEntity() instanceof ChronoStasisEntity shell) {
         for (Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> entry : new HashMap<>(STASES).entrySet()) {
            CloverChronoStasisServerHandler.StasisState state = entry.getValue();
            if (state.shellId().equals(shell.getUUID())) {
               STASES.remove(entry.getKey());
               Entity target = ((ServerLevel)event.getLevel()).getEntity(entry.getKey());
               if (target instanceof LivingEntity living) {
                  restore(living, state);
               }
               break;
            }
         }
      }
   }

   @SubscribeEvent
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      // A target saved while frozen (its chunk unloaded or the server stopped) loads with the
      // stasis flags set. With no entry left to release it, its own flags are put back now.
      CompoundTag data = event.getEntity().getPersistentData();
      // Only entities with no live entry are touched, so a target that is still tracked keeps its
      // lock.
      if (!event.getLevel().isClientSide()
         && data.contains("ixnetix_chrono_stasis_was_no_gravity")
         && !STASES.containsKey(event.getEntity().getUUID())) {
         event.getEntity().setNoGravity(data.getBoolean("ixnetix_chrono_stasis_was_no_gravity"));
         if (event.getEntity() instanceof Mob mob) {
            mob.setNoAi(data.getBoolean("ixnetix_chrono_stasis_was_no_ai"));
         }

         data.remove("ixnetix_chrono_stasis_was_no_gravity");
         data.remove("ixnetix_chrono_stasis_was_no_ai");
      }
   }

   /**
    * Makes the shell an inert, invisible, silent and invulnerable marker at the target's centre,
    * with a 0.01-block box so it is nearly impossible to collide with.
    */
   private static void configureShell(ChronoStasisEntity shell, Vec3 anchor, Vec3 center, float radius) {
      shell.setNoAi(true);
      shell.setNoGravity(true);
      shell.setInvisible(true);
      shell.setInvulnerable(true);
      shell.setSilent(true);
      shell.noPhysics = true;
      shell.setDeltaMovement(Vec3.ZERO);
      shell.setPos(center.x, center.y, center.z);
      shell.setBoundingBox(new AABB(center.x - 0.005, center.y - 0.005, center.z - 0.005, center.x + 0.005, center.y + 0.005, center.z + 0.005));
   }

   /**
    * Like configureShell, but the field keeps its normal box and is marked persistent. It is
    * called again every tick to hold the field at its own position.
    */
   private static void configureAreaShell(ChronoProjectileEntity shell, Vec3 anchor) {
      shell.setNoAi(true);
      shell.setNoGravity(true);
      shell.setInvisible(true);
      shell.setInvulnerable(true);
      shell.setSilent(true);
      shell.setPersistenceRequired();
      shell.noPhysics = true;
      shell.setDeltaMovement(Vec3.ZERO);
      shell.setPos(anchor.x, anchor.y, anchor.z);
   }

   /**
    * Unlike the other shells, the bubble stays visible; its bounds come from
    * setChargedBubbleBounds.
    */
   private static void configureChargedBubbleShell(ChronoProjectileEntity shell, Vec3 anchor) {
      shell.setNoAi(true);
      shell.setNoGravity(true);
      shell.setInvisible(false);
      shell.setInvulnerable(true);
      shell.setSilent(true);
      shell.noPhysics = true;
      shell.setDeltaMovement(Vec3.ZERO);
      shell.setPos(anchor.x, anchor.y, anchor.z);
      setChargedBubbleBounds(shell, anchor);
   }

   /**
    * An uncaptured bubble gets a thin slab at the top of its sphere, which players can stand on.
    * For radius 1.29, the slab is 2 × 1.161 = 2.322 blocks square and runs from 0.1 below to 0.02
    * above centre.y + 1.161. A captured bubble gets a speck, so it cannot be stood on.
    */
   private static void setChargedBubbleBounds(ChronoProjectileEntity shell, Vec3 center) {
      float radius = chargedBubbleRadius(shell);
      if (isCapturedBubble(shell)) {
         shell.setBoundingBox(new AABB(center.x - 0.005, center.y - 0.005, center.z - 0.005, center.x + 0.005, center.y + 0.005, center.z + 0.005));
      } else {
         double collisionRadius = radius * 0.9;
         double top = center.y + collisionRadius;
         shell.setBoundingBox(
            new AABB(center.x - collisionRadius, top - 0.1, center.z - collisionRadius, center.x + collisionRadius, top + 0.02, center.z + collisionRadius)
         );
      }
   }

   /**
    * Runs on a 50-tick timeline counted in persistent data. Ages 1–19 are dormant, 20–40 grow the
    * radius, 40–50 hold it at full size, and at age 51 the field is removed. A field whose owner
    * is offline or dead is removed at once.
    */
   private static void handleAreaField(ChronoProjectileEntity area) {
      if (area.level() instanceof ServerLevel level) {
         Entity ownerEntity = area.getPersistentData().hasUUID("ixnetix_chrono_stasis_owner")
            ? level.getEntity(area.getPersistentData().getUUID("ixnetix_chrono_stasis_owner"))
            : null;
         if (ownerEntity instanceof ServerPlayer caster && caster.isAlive()) {
            configureAreaShell(area, area.position());
            int age = area.getPersistentData().getInt("ixnetix_chrono_stasis_age") + 1;
            area.getPersistentData().putInt("ixnetix_chrono_stasis_age", age);
            if (age > 50) {
               AREA_CAPTURED.remove(area.getUUID());
               area.discard();
               return;
            }

            if (age < 20) {
               return;
            }

            // The growth eases out. For example, at age 30, progress is 0.5, eased is 0.75, and at
            // scale 1 the radius is 0.38 + 0.75 × (5.7 − 0.38) ≈ 4.37 blocks.
            float progress = Mth.clamp((age - 20) / 20.0F, 0.0F, 1.0F);
            float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
            float scale = Mth.clamp(area.getPersistentData().getFloat("ixnetix_chrono_stasis_area_scale"), 1.0F, 3.0F);
            float radius = Mth.lerp(eased, minAreaRadius(), 5.7F * scale);
            // computeIfAbsent rebuilds the set if it was dropped, for example after a reload, so
            // catching can go on, though entities caught before could be caught again.
            Set<UUID> captured = AREA_CAPTURED.computeIfAbsent(area.getUUID(), ignored -> new HashSet<>());
            AABB bounds = new AABB(area.position(), area.position()).inflate(radius);
            UUID casterId = caster.getUUID();

            for (LivingEntity target : level.getEntitiesOfClass(
               LivingEntity.class,
               bounds,
               candidate -> candidate.isAlive()
                  && candidate != caster
                  && candidate != area
                  && !candidate.getUUID().equals(casterId)
                  && !(candidate instanceof ArmorStand)
                  && !(candidate instanceof ChronoStasisEntity)
                  && !(candidate instanceof ChronoProjectileEntity)
                  && !STASES.containsKey(candidate.getUUID())
                  && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID())
                  && candidate.getBoundingBox().getCenter().distanceToSqr(area.position()) <= radius * radius
            )) {
               // The set's add returns false for an entity caught before, so each entity is frozen
               // by a given field at most once, even after its freeze ends while the field is
               // still growing.
               if (captured.add(target.getUUID())) {
                  applyStasis(caster, target, 1.0F, target.position());
               }
            }
         } else {
            AREA_CAPTURED.remove(area.getUUID());
            area.discard();
         }
      }
   }

   /**
    * Counts age in persistent data and also checks tickCount, so the bubble ends at whichever
    * counter reaches the lifetime first. Discarding it sends it through onAreaLeave, which
    * restores the targets it holds.
    */
   private static void handleChargedBubble(ChronoProjectileEntity bubble) {
      if (bubble.level() instanceof ServerLevel level) {
         CompoundTag data = bubble.getPersistentData();
         Entity ownerEntity = data.hasUUID("ixnetix_chrono_stasis_owner") ? level.getEntity(data.getUUID("ixnetix_chrono_stasis_owner")) : null;
         if (ownerEntity instanceof ServerPlayer caster && caster.isAlive()) {
            configureChargedBubbleShell(bubble, bubble.position());
            int age = data.getInt("ixnetix_chrono_stasis_charged_age") + 1;
            data.putInt("ixnetix_chrono_stasis_charged_age", age);
            int lifetime = data.getInt("ixnetix_chrono_stasis_charged_lifetime");
            if (age <= lifetime && bubble.tickCount < lifetime) {
               return;
            }

            AREA_CAPTURED.remove(bubble.getUUID());
            bubble.discard();
         } else {
            AREA_CAPTURED.remove(bubble.getUUID());
            bubble.discard();
         }
      }
   }

   /**
    * Searches 18 blocks around the player for live, uncaptured bubbles and gives the player a
    * boost if standing on one.
    */
   private static void applyNearbyBubblePlatforms(ServerPlayer player) {
      ServerLevel level = player.serverLevel();
      AABB search = player.getBoundingBox().inflate(18.0);

      for (ChronoProjectileEntity bubble : level.getEntitiesOfClass(
         ChronoProjectileEntity.class, search, candidate -> !candidate.isRemoved() && isChargedBubble(candidate) && !isCapturedBubble(candidate)
      )) {
         applyBubblePlatform(player, bubble);
      }
   }

   private static void applyBubblePlatform(ServerPlayer player, ChronoProjectileEntity bubble) {
      AABB platform = bubble.getBoundingBox();
      AABB feet = player.getBoundingBox();
      // The test passes when the player's box overlaps the slab horizontally and the player's feet
      // are within 0.18 blocks of the slab top.
      boolean overlapsTop = feet.maxX > platform.minX
         && feet.minX < platform.maxX
         && feet.maxZ > platform.minZ
         && feet.minZ < platform.maxZ
         && Math.abs(feet.minY - platform.maxY) <= 0.18;
      // A player rising faster than 0.2 blocks per tick is skipped, so the boost is not renewed in
      // mid-jump. The effect is Jump Boost amplifier 4 for 12 ticks, marked ambient, with no
      // particles but with its icon shown, so it lapses soon after the player steps off.
      if (overlapsTop && player.getDeltaMovement().y <= 0.2) {
         player.addEffect(new MobEffectInstance(MobEffects.JUMP, 12, 4, true, false, true));
      }
   }

   /**
    * Starting radius of a field before it grows.
    */
   private static float minAreaRadius() {
      return 0.38F;
   }

   /**
    * Holds the target on its anchor with no motion, no fall damage build-up and its rotation from
    * the moment of the freeze. This must be repeated every tick because physics, AI and client
    * input move entities between ticks.
    */
   private static void lock(LivingEntity target, CloverChronoStasisServerHandler.StasisState state) {
      // A caster can never stay frozen by its own stasis, so such an entry is released instead.
      if (target.getUUID().equals(state.casterId())) {
         release(target, true);
      } else {
         Vec3 anchor = state.anchor();
         // Teleports only when drift is more than about 0.003 blocks (√1e-5), so a target that has
         // not moved is not re-teleported.
         if (target.position().distanceToSqr(anchor) > 1.0E-5) {
            target.teleportTo(anchor.x, anchor.y, anchor.z);
         }

         // The host may save the target while these flags are set, so its own flags are kept with
         // it; onEntityJoin puts them back if it loads again with no entry left.
         target.getPersistentData().putBoolean("ixnetix_chrono_stasis_was_no_gravity", state.wasNoGravity());
         target.getPersistentData().putBoolean("ixnetix_chrono_stasis_was_no_ai", state.wasNoAi());
         target.setNoGravity(true);
         if (target instanceof Mob mob) {
            mob.setNoAi(true);
         }

         target.setDeltaMovement(Vec3.ZERO);
         target.fallDistance = 0.0F;
         // Setting hasImpulse and hurtMarked makes the server send the zeroed motion to clients.
         target.hasImpulse = true;
         target.hurtMarked = true;
         target.setYRot(state.yaw());
         target.setXRot(state.pitch());
         target.setYHeadRot(state.headYaw());
         target.setYBodyRot(state.bodyYaw());
         // A player's client keeps control of its own position, so the player is also sent a
         // teleport that resets position and view.
         if (target instanceof ServerPlayer player) {
            player.connection.teleport(anchor.x, anchor.y, anchor.z, state.yaw(), state.pitch());
         }
      }
   }

   /**
    * Checks this only when the caster is online. With the caster offline, a freeze started before
    * protection was gained stays in place.
    */
   public static void releaseIfNeverlandProtected(LivingEntity target) {
      CloverChronoStasisServerHandler.StasisState state = STASES.get(target.getUUID());
      if (state != null && target.level() instanceof ServerLevel level) {
         ServerPlayer caster = level.getServer().getPlayerList().getPlayer(state.casterId());
         if (caster != null && CloverNeverlandServerHandler.protectsFromTime(target, caster)) {
            release(target, true);
         }
      }
   }

   /**
    * The entry is removed before the shared check, so the check sees only other targets. A bubble
    * that still holds other targets is therefore not discarded, and the last target to leave takes
    * it down.
    */
   public static void release(LivingEntity target, boolean discardShell) {
      CloverChronoStasisServerHandler.StasisState state = STASES.remove(target.getUUID());
      if (state != null) {
         restore(target, state);
         if (discardShell && target.level() instanceof ServerLevel level) {
            Entity shell = level.getEntity(state.shellId());
            boolean shared = STASES.values().stream().anyMatch(other -> other.shellId().equals(state.shellId()));
            if (!shared && shell != null && !shell.isRemoved()) {
               shell.discard();
            }
         }
      }
   }

   /**
    * Puts back the gravity and AI flags saved at freeze time, then clears the copy kept for
    * reloads. The rotation is set again and sent to a player's client, leaving the position where
    * the freeze left it.
    */
   private static void restore(LivingEntity target, CloverChronoStasisServerHandler.StasisState state) {
      target.getPersistentData().remove("ixnetix_chrono_stasis_was_no_gravity");
      target.getPersistentData().remove("ixnetix_chrono_stasis_was_no_ai");
      target.setNoGravity(state.wasNoGravity());
      if (target instanceof Mob mob) {
         mob.setNoAi(state.wasNoAi());
      }

      target.setYRot(state.yaw());
      target.setXRot(state.pitch());
      target.setYHeadRot(state.headYaw());
      target.setYBodyRot(state.bodyYaw());
      if (target instanceof ServerPlayer player) {
         player.connection.teleport(target.getX(), target.getY(), target.getZ(), state.yaw(), state.pitch());
      }
   }

   /**
    * Accepts both the bare marker and the marker followed by a ":scale" suffix.
    */
   public static boolean isAreaField(ChronoProjectileEntity entity) {
      if (entity == null) {
         return false;
      } else {
         Component name = entity.getCustomName();
         return name != null && ("ixnetix:chrono_stasis_area".equals(name.getString()) || name.getString().startsWith("ixnetix:chrono_stasis_area:"));
      }
   }

   public static boolean isChargedBubble(ChronoProjectileEntity entity) {
      return entity != null && entity.getCustomName() != null && entity.getCustomName().getString().startsWith("ixnetix:chrono_stasis_charged_bubble:");
   }

   /**
    * Parses the radius from the name. For example, "…charged_bubble:129:captured" becomes "129",
    * which gives 1.29. A null entity, a missing name, a name too short to cut, or a value that is
    * not a number all give 5.0.
    */
   public static float chargedBubbleRadius(ChronoProjectileEntity entity) {
      if (entity == null || entity.getCustomName() == null) {
         return 5.0F;
      } else {
         try {
            String value = entity.getCustomName().getString();
            String encoded = value.substring("ixnetix:chrono_stasis_charged_bubble".length() + 1);
            // 58 is ':' (strips a trailing ":captured" suffix)
            int separator = encoded.indexOf(58);
            if (separator >= 0) {
               encoded = encoded.substring(0, separator);
            }

            return Float.parseFloat(encoded) / 100.0F;
         } catch (RuntimeException ignored) {
            return 5.0F;
         }
      }
   }

   /**
    * True only for a charged bubble whose name ends in ":captured"; spawnChargedBubble adds that
    * suffix once something is caught.
    */
   public static boolean isCapturedBubble(ChronoProjectileEntity entity) {
      return isChargedBubble(entity) && entity.getCustomName().getString().endsWith(":captured");
   }

   /**
    * Reads the ×100 radius from a shell name. For example, "…shell:150" gives 1.5. Any other name
    * or a value that is not a number gives −1.
    */
   private static float stasisShellRadius(ChronoStasisEntity entity) {
      if (entity != null && entity.getCustomName() != null) {
         String value = entity.getCustomName().getString();
         if (!value.startsWith("ixnetix:chrono_stasis_shell:")) {
            return -1.0F;
         } else {
            try {
               return Float.parseFloat(value.substring("ixnetix:chrono_stasis_shell".length() + 1)) / 100.0F;
            } catch (RuntimeException ignored) {
               return -1.0F;
            }
         }
      } else {
         return -1.0F;
      }
   }

   /**
    * Reads the ×100 scale from a field name and clamps it to 1–3. For example, "…area:250" gives
    * 2.5, and "…area:50" gives 1.0. The startsWith check ensures the cut is in range, so only a
    * bad number needs catching.
    */
   public static float areaScale(ChronoProjectileEntity entity) {
      if (entity != null && entity.getCustomName() != null) {
         String value = entity.getCustomName().getString();
         if (!value.startsWith("ixnetix:chrono_stasis_area:")) {
            return 1.0F;
         } else {
            try {
               return Mth.clamp(Integer.parseInt(value.substring("ixnetix:chrono_stasis_area".length() + 1)) / 100.0F, 1.0F, 3.0F);
            } catch (NumberFormatException ignored) {
               return 1.0F;
            }
         }
      } else {
         return 1.0F;
      }
   }

   /**
    * Returns true only if something was actually released. It also clears all of the caster's
    * pending casts.
    */
   public static boolean releaseFrozenCrosshairTarget(ServerPlayer caster) {
      LivingEntity target = findFrozenCrosshairTarget(caster);
      if (target != null && STASES.containsKey(target.getUUID())) {
         release(target, true);
         clearPrepared(caster);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sends each player within 128 blocks the shell id, target id, body centre, radius, duration
    * and seed, so clients can draw the freeze.
    */
   private static void sendVisual(ServerLevel level, LivingEntity target, CloverChronoStasisServerHandler.StasisState state) {
      Vec3 center = centerOf(target, state.anchor());
      CloverChronoStasisVisualPayload payload = new CloverChronoStasisVisualPayload(
         state.shellId(),
         target.getUUID(),
         center.x,
         center.y,
         center.z,
         state.radius(),
         state.durationTicks(),
         state.seed(),
         0
      );

      for (ServerPlayer player : level.players()) {
         if (player.distanceToSqr(center) <= 16384.0) {
            PacketDistributor.sendToPlayer(player, payload);
         }
      }
   }

   /**
    * Finds the first valid living entity along a 5-block look ray.
    */
   private static LivingEntity findLookTarget(ServerPlayer caster) {
      Vec3 eye = caster.getEyePosition();
      Vec3 end = eye.add(caster.getLookAngle().normalize().scale(5.0));
      AABB search = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.15);
      EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster, eye, end, search, entity -> entity instanceof LivingEntity candidate && validTarget(caster, candidate));
      return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
   }

   /**
    * Finds a frozen entity along the caster's aim, up to 64 blocks, stopping at the first block. A
    * shell hit is mapped back to its target. If the ray hits nothing directly, the code falls back
    * to a nearest-along-the-ray scan with a small margin.
    */
   private static LivingEntity findFrozenCrosshairTarget(ServerPlayer caster) {
      Vec3 eye = caster.getEyePosition();
      HitResult blockHit = caster.pick(64.0, 1.0F, false);
      Vec3 end = blockHit.getType() == HitResult.Type.MISS ? eye.add(caster.getLookAngle().normalize().scale(64.0)) : blockHit.getLocation();
      AABB search = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
      EntityHitResult hit = ProjectileUtil.getEntityHitResult(
         caster.serverLevel(),
         caster,
         eye,
         end,
         search,
         candidate -> candidate instanceof ChronoStasisEntity || candidate instanceof LivingEntity living && living != caster && STASES.containsKey(living.getUUID())
      );
      // A shell is linked to its target through the first STASES entry found with that shellId.
      if (hit != null && hit.getEntity() instanceof ChronoStasisEntity shell) {
         for (Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> entry : STASES.entrySet()) {
            if (entry.getValue().shellId().equals(shell.getUUID())) {
               Entity target = caster.serverLevel().getEntity(entry.getKey());
               return target instanceof LivingEntity living && living.isAlive() ? living : null;
            }
         }
      }

      if (hit != null && hit.getEntity() instanceof LivingEntity living) {
         return living == caster ? null : living;
      } else {
         // The fallback tests every frozen entity in this dimension. Each box is grown by 0.35 and
         // clipped against the eye-to-end segment, and the entity whose entry point is closest to
         // the eye wins. This makes thin or partly covered targets easier to select.
         LivingEntity closest = null;
         double closestDistance = Double.POSITIVE_INFINITY;

         for (Map.Entry<UUID, CloverChronoStasisServerHandler.StasisState> entry : STASES.entrySet()) {
            CloverChronoStasisServerHandler.StasisState state = entry.getValue();
            if (state.dimension() == caster.level().dimension()) {
               Entity entity = caster.serverLevel().getEntity(entry.getKey());
               if (entity instanceof LivingEntity living && living.isAlive()) {
                  Optional<Vec3> intersection = living.getBoundingBox().inflate(0.35).clip(eye, end);
                  if (intersection.isEmpty()) {
                     continue;
                  }

                  double distance = intersection.get().distanceToSqr(eye);
                  if (distance < closestDistance) {
                     closest = living;
                     closestDistance = distance;
                  }
               }
            }
         }

         return closest;
      }
   }

   /**
    * A target must be alive, visible from the caster and within 5 blocks (25 = 5²). Spectators,
    * armour stands and stasis shells are not accepted.
    */
   private static boolean validTarget(ServerPlayer caster, LivingEntity target) {
      return target != caster
         && target.isAlive()
         && !target.isSpectator()
         && !(target instanceof ArmorStand)
         && !(target instanceof ChronoStasisEntity)
         && caster.hasLineOfSight(target)
         && caster.distanceToSqr(target) <= 25.0;
   }

   /**
    * The radius comes from the larger of 0.72 × width and 0.58 × height, plus 0.35, limited to
    * 1.28–3.0. For example, width 0.6 and height 1.8 give 1.044 + 0.35 = 1.394; height 0.7 gives
    * 0.756, raised to 1.28; height 5 gives 3.25, capped at 3.0.
    */
   private static float bubbleRadius(LivingEntity target) {
      return (float)Mth.clamp(Math.max(1.28, Math.max(target.getBbWidth() * 0.72, target.getBbHeight() * 0.58) + 0.35), 1.28, 3.0);
   }

   /**
    * The middle of the target's body, half its height above the anchor. Shells and visuals are
    * centred here.
    */
   private static Vec3 centerOf(LivingEntity target, Vec3 anchor) {
      return anchor.add(0.0, target.getBbHeight() * 0.5, 0.0);
   }

   /**
    * Progress of one charged series: bubbles emitted so far, the total to emit, and the game time
    * at which the next one is due.
    */
   private record ChargedBubbleSequence(
      ResourceKey<Level> dimension, Vec3 direction, int emitted, int total, long nextSpawnTick
   ) {
   }
   /**
    * Everything needed to hold and later restore a frozen target. shellId names either the
    * target's own ChronoStasisEntity or a bubble shared by several targets, and seed is sent to
    * clients for the visual.
    */
   private record StasisState(
      UUID shellId,
      UUID casterId,
      ResourceKey<Level> dimension,
      Vec3 anchor,
      float radius,
      long expiresAt,
      int durationTicks,
      boolean wasNoGravity,
      boolean wasNoAi,
      float yaw,
      float pitch,
      float headYaw,
      float bodyYaw,
      int seed
   ) {
   }
}
