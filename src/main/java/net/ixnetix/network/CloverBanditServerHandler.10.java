package net.ixnetix.network;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
   public static final List<String> ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice", "lightning", "poison", "plant",
      "sand", "smoke", "steel", "light", "dark", "spatial", "blood"
   );
   /**
    * Weak keys let a level's spell lists be dropped once the level itself is no longer referenced.
    */
   private static final Map<ServerLevel, List<CloverBanditServerHandler.MagicProjectile>> PROJECTILES = new WeakHashMap<>();
   private static final Map<ServerLevel, List<CloverBanditServerHandler.AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
   private static final Map<ServerLevel, List<CloverBanditServerHandler.ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();

   private static String normalizeAttribute(String id) {
      if (id == null) {
         return null;
      } else {
         String needle = id.trim().toLowerCase(Locale.ROOT);
         // Input is trimmed and lower-cased, and anything outside ATTRIBUTE_IDS becomes null.
         return !ATTRIBUTE_IDS.contains(needle) ? null : needle;
      }
   }

   private static String title(String id) {
      // Returns an empty string for null or empty input.
      return id != null && !id.isEmpty() ? Character.toUpperCase(id.charAt(0)) + id.substring(1) : "";
   }

   /**
    * Tries the exact column first, then random columns up to 3 blocks out, each from 4 above mobY
    * down to 5 below. A spot needs a sturdy top face underneath and two blocks with no collision
    * above it. Only X and Z of the wanted position are used, unless nothing fits and it is
    * returned unchanged.
    */
   private static BlockPos safeGround(ServerLevel level, BlockPos wanted, int mobY) {
      for (int radius = 0; radius <= 3; radius++) {
         for (int drop = 4; drop >= -5; drop--) {
            int x = wanted.getX() + (radius == 0 ? 0 : level.random.nextInt(radius * 2 + 1) - radius);
            int z = wanted.getZ() + (radius == 0 ? 0 : level.random.nextInt(radius * 2 + 1) - radius);
            BlockPos feet = new BlockPos(x, mobY + drop, z);
            BlockState ground = level.getBlockState(feet.below());
            if (ground.isFaceSturdy(level, feet.below(), Direction.UP)
               && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
               && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
               return feet;
            }
         }
      }

      return wanted;
   }

   private static enum SpellKind {
      BOLT("bolt"),
      VOLLEY("volley"),
      BURST("burst"),
      CONTROL("control"),
      ULTIMATE("ultimate");

      private final String id;

      private SpellKind(String id) {
         this.id = id;
      }

      private static CloverBanditServerHandler.SpellKind byId(String id) {
         for (CloverBanditServerHandler.SpellKind kind : values()) {
            if (kind.id.equals(id)) {
               return kind;
            }
         }

         // Unknown, empty or missing ids fall back to BOLT, which the forecast never draws.
         return BOLT;
      }
   }

   private static final class AreaSpell {
      private final UUID caster;
      private final Vec3 position;
      private final String attribute;
      private final int tier;
      private int delay;
      private final float damage;
      private final float radius;
      private final boolean ultimate;

      private AreaSpell(UUID caster, Vec3 position, String attribute, int tier, int delay, float damage, float radius, boolean ultimate) {
         this.caster = caster;
         this.position = position;
         this.attribute = attribute;
         this.tier = tier;
         this.delay = delay;
         this.damage = damage;
         this.radius = radius;
         this.ultimate = ultimate;
      }
   }

   public record ManaSenseProfile(int tier, String attribute, int mana, int maxMana, int color) {
   }

   private record SpawnRequest(int tier, String attribute, boolean groupChild, boolean commandSpawn, boolean forceBroom) {
   }

   private static final class MagicProjectile {
      private final UUID id = CloverSharedCast.spellId();
      private boolean magna;
      private boolean volley;
      private boolean batShot;
      private boolean prison;
      private boolean hiddenSent;
      private int hiddenTicks;
      private int magnaMode;
      private int fuse;
      private boolean waitingFuse;
      private Vec3 vanishBend;
      private Vec3 vanishEnd;
      private boolean removed;
      private UUID caster;
      private final UUID target;
      private Vec3 position;
      private Vec3 velocity;
      private final String attribute;
      private final int tier;
      private float damage;
      private final float radius;
      private int life;
      private final boolean homing;
      private final boolean piercing;
      private int homingTicks = 20;
      private final Set<UUID> hitTargets = new HashSet<>();
      private Vec3 blackHoleCenter;
      private int blackHolePullTicks;

      private MagicProjectile(
         UUID caster, UUID target, Vec3 position, Vec3 velocity, String attribute, int tier, float damage, float radius, int life, boolean homing,
         boolean piercing
      ) {
         this.caster = caster;
         this.target = target;
         this.position = position;
         this.velocity = velocity;
         this.attribute = attribute;
         this.tier = tier;
         this.damage = damage;
         this.radius = radius;
         this.life = life;
         this.homing = homing;
         // Steel steers for only 20 ticks, while other attributes may steer for their whole life.
         this.homingTicks = "steel".equals(attribute) ? 20 : life;
         this.piercing = piercing;
      }
   }

   public static boolean hasForecast(UUID spellId) {
      for (List<CloverBanditServerHandler.MagicProjectile> projectiles : PROJECTILES.values()) {
         for (CloverBanditServerHandler.MagicProjectile projectile : projectiles) {
            if (projectile.id.equals(spellId)) {
               return true;
            }
         }
      }

      return false;
   }

   public static void forecast(ServerLevel level, ServerPlayer owner, List<CloverForesightPayload.Shape> shapes) {
      for (CloverBanditServerHandler.MagicProjectile projectile : PROJECTILES.getOrDefault(level, List.of())) {
         Entity e = level.getEntity(projectile.caster);
         // 4096 is 64 squared, so only projectiles within 64 blocks of the owner are forecast.
         if (e instanceof LivingEntity caster && caster.isAlive() && !projectile.removed && !(projectile.position.distanceToSqr(owner.position()) > 4096.0)) {
            Vec3 position = projectile.position;
            Vec3 velocity = projectile.velocity;
            // These locals are copies, so the simulation below never changes the live projectile's
            // steering or pull counters.
            int homingTicks = projectile.homingTicks;
            int pullTicks = projectile.blackHolePullTicks;

            // Simulates at most 20 ticks ahead and stops one tick short of the projectile's
            // remaining life. A projectile waiting on its fuse or held gets no steps and is shown
            // where it is now.
            for (int drawn = 0; drawn < Math.min(20, projectile.life - 1) && !projectile.waitingFuse && !CloverProjectileInteractions.held(projectile.id); drawn++) {
               if (pullTicks > 0 && projectile.blackHoleCenter != null) {
                  Vec3 pull = projectile.blackHoleCenter.subtract(position);
                  if (pull.lengthSqr() > 1.0E-5) {
                     // Keeps 24% of the old velocity and adds a pull toward the centre of 0.32 +
                     // 0.12 per block, capped at 0.92. At 2 blocks away that is 0.56, and from 5
                     // blocks on it is 0.92.
                     velocity = velocity.scale(0.24).add(pull.normalize().scale(Math.min(0.92, 0.32 + pull.length() * 0.12)));
                  }

                  pullTicks--;
               } else if (projectile.homing && homingTicks-- > 0 && !projectile.hitTargets.contains(projectile.target)) {
                  Entity target = level.getEntity(projectile.target);
                  if (target instanceof LivingEntity living && living.isAlive()) {
                     Entity lead = living.getVehicle() == null ? living : living.getVehicle();
                     // Aims ahead of the target using the vehicle's motion when it rides one, by 3
                     // + 0.35·tier ticks. At tier 4 that is 4.4 ticks.
                     Vec3 goal = living.getEyePosition().add(lead.getDeltaMovement().scale(3.0 + projectile.tier * 0.35));
                     Vec3 toward = goal.subtract(position);
                     if (toward.lengthSqr() > 1.0E-5) {
                        double baseSpeed = homingProjectileSpeed(projectile.tier);
                        // Steering never slows the projectile below its tier's base speed.
                        double speed = Math.max(velocity.length(), baseSpeed);
                        Vec3 steered = velocity.lerp(toward.normalize().scale(speed), 0.16 + projectile.tier * 0.02);
                        if (steered.lengthSqr() > 1.0E-5) {
                           velocity = steered.normalize().scale(speed);
                        }
                     }
                  }
               }

               velocity = CloverGravityHandler.warpVelocity(level, position, velocity, projectile.caster);
               Vec3 next = CloverSpellForesightServer.endpoint(level, caster, position, velocity, 1);
               // Throwaway projectile with homing off, used only for the hit test. Its hit set is
               // a copy, so the scan cannot change the real one.
               CloverBanditServerHandler.MagicProjectile scan = new CloverBanditServerHandler.MagicProjectile(
                  projectile.caster, projectile.target, position, velocity, projectile.attribute, projectile.tier, projectile.damage, projectile.radius, projectile.life, false, projectile.piercing
               );
               scan.hitTargets.addAll(projectile.hitTargets);
               LivingEntity hit = findProjectileHit(level, caster, scan, next);
               if (hit != null && !projectile.piercing) {
                  // Places the marker where the path enters the target's box grown by the spell
                  // radius. If the segment never crosses the box, the step's endpoint is used.
                  position = hit.getBoundingBox().inflate(projectile.radius).clip(position, next).orElse(next);
                  break;
               }

               // The endpoint falls short of the full step only when something stopped it, so the
               // path ends there.
               boolean blocked = next.distanceToSqr(position.add(velocity)) > 1.0E-8;
               position = next;
               if (blocked) {
                  break;
               }
            }

            shapes.add(new CloverForesightPayload.Shape(-1, position, projectile.radius, false));
         }
      }

      for (CloverBanditServerHandler.AreaSpell area : AREA_SPELLS.getOrDefault(level, List.of())) {
         if (area.delay <= 20) {
            shapes.add(new CloverForesightPayload.Shape(-1, area.position, area.radius, true));
         }
      }

      for (CloverBanditServerHandler.ZoneSpell zone : ZONE_SPELLS.getOrDefault(level, List.of())) {
         // The zone must still be running 20 ticks from now. With delay 5, age 0 and duration 30,
         // 0 + 15 < 30, so it is shown.
         if (zone.delay <= 20 && zone.age + 20 - zone.delay < zone.duration) {
            Vec3 displayed = zone.position;
            if (("wind".equals(zone.attribute) || "dark".equals(zone.attribute)) && level.getEntity(zone.target) instanceof LivingEntity target) {
               // Replays the per-tick drift toward the target once for each tick left in the
               // 20-tick window. Wind moves 1.4% of the way per tick and dark 2.2%.
               for (int frame = 0; frame < 20 - zone.delay; frame++) {
                  displayed = displayed.lerp(target.position().add(0.0, 0.12, 0.0), "wind".equals(zone.attribute) ? 0.014 : 0.022);
               }
            }

            shapes.add(new CloverForesightPayload.Shape(-1, displayed, zone.radius, true));
         }
      }

      for (Monster bandit : level.getEntitiesOfClass(Monster.class, owner.getBoundingBox().inflate(64.0))) {
         CompoundTag data = bandit.getPersistentData();
         long remaining = data.getLong("ixnetix_bandit_cast_end") - level.getGameTime();
         if (remaining > 0L && remaining <= 20L && data.hasUUID("ixnetix_bandit_cast_target") && level.getEntity(data.getUUID("ixnetix_bandit_cast_target")) instanceof LivingEntity target) {
            CloverBanditServerHandler.SpellKind kind = CloverBanditServerHandler.SpellKind.byId(data.getString("ixnetix_bandit_cast_kind"));
            int tier = tier(bandit);
            int startup = kind == CloverBanditServerHandler.SpellKind.BURST ? 5 : (kind == CloverBanditServerHandler.SpellKind.CONTROL ? 8 : (kind == CloverBanditServerHandler.SpellKind.ULTIMATE ? 18 : 100));
            // The cast must land within 20 ticks once its startup is added. BURST at 10 ticks
            // remaining gives 15 and is shown, while ULTIMATE needs 2 or fewer. BOLT and VOLLEY
            // use 100, so they never pass.
            if (remaining + startup <= 20L) {
               // The last branch is reached only by ULTIMATE. At tier 3 a BURST has radius 2.35 +
               // 0.48 = 2.83.
               float radius = kind == CloverBanditServerHandler.SpellKind.BURST
                  ? 2.35F + tier * 0.16F
                  : (kind == CloverBanditServerHandler.SpellKind.CONTROL ? 3.45F + tier * 0.2F : 5.0F + tier * 0.28F);
               shapes.add(new CloverForesightPayload.Shape(-1, target.position().add(0.0, 0.12, 0.0), radius, true));
            }
         }
      }
   }

   private static final class ZoneSpell {
      private final UUID caster;
      private final UUID target;
      private Vec3 position;
      private final String attribute;
      private final int tier;
      private int delay;
      private int age;
      private final int duration;
      private final int pulseEvery;
      private final float damage;
      private final float radius;
      private final boolean ultimate;

      private ZoneSpell(
         UUID caster,
         UUID target,
         Vec3 position,
         String attribute,
         int tier,
         int delay,
         int duration,
         int pulseEvery,
         float damage,
         float radius,
         boolean ultimate
      ) {
         this.caster = caster;
         this.target = target;
         this.position = position;
         this.attribute = attribute;
         this.tier = tier;
         this.delay = delay;
         this.duration = duration;
         // The pulse interval is never below one tick, even for zero or negative input.
         this.pulseEvery = Math.max(1, pulseEvery);
         this.damage = damage;
         this.radius = radius;
         this.ultimate = ultimate;
      }
   }
}
