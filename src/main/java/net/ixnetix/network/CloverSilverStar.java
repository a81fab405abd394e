/*
 * Runs a mercury cage spell on the server: cast() places an ellipsoid shell at the caster's aim
 * point and stores it in ACTIVE under the caster's UUID, replacing any earlier cage of that
 * caster. On each server tick, tick() ends cages that fail valid() and re-sends the shell to
 * nearby clients every 4 ticks. Once the shell has formed, tick() also records the hostiles inside
 * it and fires spear volleys at them. clipMovement() cuts short the movement of recorded hostiles
 * at the shell, while projectile() and intercept() catch projectiles and spells crossing it,
 * draining its guard until it breaks. Every removal goes through end(), which also clears the
 * cage's spears and tells clients to drop the visual.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSilverStar {
  /**
   * Ticks after casting before the shell counts as formed; until then it is drawn but captures,
   * blocks and shoots nothing.
   */
  public static final int FORM_TICKS = 20;
  /**
   * Lifetime in ticks; valid() fails once age reaches this, so a cage lasts 11 seconds at 20 ticks
   * per second.
   */
  public static final int DURATION = 220;

  /**
   * At most one cage per caster UUID; insertion order fixes the order in which cages are checked
   * in clipMovement() and contact().
   */
  private static final Map<UUID, Cage> ACTIVE = new LinkedHashMap<>();

  /**
   * One cast shell: an ellipsoid around center with horizontal semi-axis radius and vertical
   * semi-axis height, plus the hostiles caught in it and its remaining guard.
   */
  private static final class Cage {
    /**
     * Budget and id are taken once at construction and reused for every spear this cage fires, and
     * end() passes the same id to clearCage.
     */
    final CloverSpellBudget budget = CloverSpellBudget.current();
    final UUID id = CloverSharedCast.spellId();
    final LivingEntity owner;
    final ServerLevel level;
    final Vec3 center;
    final long started;
    final float radius;
    final float height;
    final float scale;
    final float power;
    /**
     * UUIDs of hostiles whose box centre was inside the shell on the latest formed tick; rebuilt
     * from scratch each tick, so entities that leave or die drop out.
     */
    final Set<UUID> captured = new HashSet<>();
    /**
     * Game time of the last shield flash; starting far in the past lets the first contact always
     * show.
     */
    long lastShield = -1000L;
    /**
     * Remaining hit points of the shell; strike() subtracts damage and ends the cage at zero or
     * below.
     */
    float guard;

    /**
     * Output is clamped to 1–5 and square-rooted, so output 4 gives scale 2, radius 11 and height
     * 12. The centre is lifted by height − 0.25, so the shell's lowest point sits 0.25 below base.
     * Guard is 160·√power with power floored at 1, so power 4 gives 320.
     */
    Cage(LivingEntity caster, Vec3 base, float power, float output) {
      owner = caster;
      level = (ServerLevel) caster.level();
      started = level.getGameTime();
      this.power = power;
      scale = (float) Math.sqrt(Math.clamp(output, 1f, 5f));
      radius = 5.5f * scale;
      height = 6.0f * scale;
      center = base.add(0, height - 0.25, 0);
      guard = 160f * (float) Math.sqrt(Math.max(1f, power));
    }

    int age() {
      return (int) (level.getGameTime() - started);
    }

    /**
     * Checked every tick, and any failure makes tick() end the cage. The owner must be alive,
     * connected, not spectating, in the same level, within 64 blocks of the centre (4096 is 64
     * squared), before DURATION and not blocked by the restraint gate. It must also be a
     * NozelSilvaEntity or a player whose active magic is still mercury, so switching magic ends
     * the cage.
     */
    boolean valid() {
      return owner.isAlive()
          && (!(owner instanceof ServerPlayer p) || !p.hasDisconnected())
          && !owner.isSpectator()
          && owner.level() == level
          && age() < DURATION
          && owner.position().distanceToSqr(center) < 4096
          && (owner instanceof NozelSilvaEntity
              || owner instanceof ServerPlayer p
                  && "mercury".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(p))))
          && !CloverRestraintGate.blocked(owner);
    }

    /**
     * Capture, clipping, interception and volleys all require this; only drawing runs before it.
     */
    boolean formed() {
      return valid() && age() >= FORM_TICKS;
    }
  }

  /**
   * True only for spell index 6 of mercury magic.
   */
  public static boolean matches(int magic, int spell) {
    return "mercury".equals(CloverMagicData.magicId(magic)) && spell == 6;
  }

  /**
   * Unlike center() and guard(), this also requires valid(), so a cage that has expired but has
   * not yet been ended by tick() reports false.
   */
  public static boolean active(LivingEntity entity) {
    Cage cage = ACTIVE.get(entity.getUUID());
    return cage != null && cage.valid();
  }

  /**
   * Null when the entity has no cage; the stored centre is returned even if the cage no longer
   * passes valid().
   */
  public static Vec3 center(LivingEntity entity) {
    Cage cage = ACTIVE.get(entity.getUUID());
    return cage == null ? null : cage.center;
  }

  /**
   * 0 when the entity has no cage; otherwise the current guard, without checking valid().
   */
  public static float guard(LivingEntity entity) {
    Cage cage = ACTIVE.get(entity.getUUID());
    return cage == null ? 0f : cage.guard;
  }

  /**
   * Ending the previous cage first means recasting restarts rather than stacks. If the chunk at
   * the new centre is unloaded, nothing is stored, yet the old cage stays ended. On success the
   * shell is sent to clients in state 0 at once, before the first tick.
   */
  public static void cast(LivingEntity caster, float power, float output) {
    end(caster.getUUID());
    Cage cage = new Cage(caster, aim(caster), power, output);
    if (!cage.level.hasChunkAt(BlockPos.containing(cage.center))) {
      return;
    }
    ACTIVE.put(caster.getUUID(), cage);
    send(cage, 0, cage.center, Vec3.ZERO);
    cage.level.playSound(
        null,
        caster.blockPosition(),
        SoundEvents.BUCKET_EMPTY,
        SoundSource.PLAYERS,
        1.5f,
        0.55f);
  }

  /**
   * Mobs aim at their target; otherwise the nearest hostile on the look ray, or the point where
   * the ray (up to 28 blocks) hits a block.
   */
  private static Vec3 aim(LivingEntity caster) {
    // A mob with a target centres the cage on the target's feet and skips the ray.
    if (caster instanceof Mob mob && mob.getTarget() != null) {
      return mob.getTarget().position();
    }
    Vec3 eye = caster.getEyePosition();
    Vec3 end =
        ((ServerLevel) caster.level())
            .clip(
                new ClipContext(
                    eye,
                    eye.add(caster.getLookAngle().scale(28)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster))
            .getLocation();
    // Starting from the block hit distance means only entities closer than the first solid block
    // can be chosen.
    double nearest = eye.distanceToSqr(end);
    LivingEntity selected = null;
    for (LivingEntity target :
        ((ServerLevel) caster.level())
            .getEntitiesOfClass(
                LivingEntity.class,
                new AABB(eye, end).inflate(0.5),
                t -> hostile(caster, t))) {
      // Boxes are inflated by 0.3 so near misses on thin entities still count; the entity with the
      // closest entry point along the ray wins.
      Optional<Vec3> hit = target.getBoundingBox().inflate(0.3).clip(eye, end);
      if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
        selected = target;
        nearest = eye.distanceToSqr(hit.get());
      }
    }
    if (selected != null) {
      return selected.position();
    }
    return end;
  }

  /**
   * Shared test for aiming, capture and clipping. It accepts a living, non-spectator entity other
   * than the caster that is not an armor stand or projectile, is not friendly to the caster, and
   * can still be hit by the caster's spells.
   */
  private static boolean hostile(LivingEntity caster, Entity entity) {
    return entity instanceof LivingEntity living
        && living.isAlive()
        && !living.isSpectator()
        && !(living instanceof ArmorStand)
        && !CloverProjectileInteractions.projectile(living)
        && living != caster
        && !CloverBlackCrescentHandler.friendly(caster, living)
        && CloverBlackCocoonServerHandler.canSpellHit(living, caster.getUUID());
  }

  /**
   * Maps a world point into a space where the ellipsoid with the given semi-axes becomes the unit
   * sphere around the cage centre, so containment and crossing reduce to comparing a squared
   * length with 1.
   */
  private static Vec3 normalized(Cage cage, Vec3 at, double radius, double height) {
    Vec3 local = at.subtract(cage.center);
    return new Vec3(local.x / radius, local.y / height, local.z / radius);
  }

  /**
   * With radius 5.5 and height 6, a point 3 blocks out and 3 up gives 0.298 + 0.25 = 0.548, which
   * is inside; a point on the surface itself counts as outside.
   */
  private static boolean inside(Cage cage, Vec3 at) {
    return normalized(cage, at, cage.radius, cage.height).lengthSqr() < 1;
  }

  /**
   * Solves |local + t·delta|² = 1 in normalized space for where segment a→b meets the shell. The
   * smaller root (entering) is tried first; if it lies at or behind a, as when a is inside, the
   * larger root (leaving) is used. A near-zero segment, a line that misses, or a crossing outside
   * (0, 1] gives null.
   */
  private static Vec3 crossing(Cage cage, Vec3 a, Vec3 b) {
    Vec3 local = normalized(cage, a, cage.radius, cage.height);
    Vec3 delta = normalized(cage, b, cage.radius, cage.height).subtract(local);
    double quadA = delta.lengthSqr();
    double quadB = 2 * local.dot(delta);
    double quadC = local.lengthSqr() - 1;
    double disc = quadB * quadB - 4 * quadA * quadC;
    if (quadA < 1.0E-12 || disc < 0) {
      return null;
    }
    double t = (-quadB - Math.sqrt(disc)) / (2 * quadA);
    if (t < 1.0E-6) {
      t = (-quadB + Math.sqrt(disc)) / (2 * quadA);
    }
    return t >= 1.0E-6 && t <= 1 ? a.lerp(b, t) : null;
  }

  /**
   * Dividing by the squared semi-axes gives the gradient of the ellipsoid equation, which is the
   * true outward normal; a plain offset from the centre would tilt on a stretched shell.
   */
  private static Vec3 normal(Cage cage, Vec3 at) {
    Vec3 local = at.subtract(cage.center);
    return new Vec3(
            local.x / (cage.radius * cage.radius),
            local.y / (cage.height * cage.height),
            local.z / (cage.radius * cage.radius))
        .normalize();
  }

  /**
   * An entity is held if it is captured and still hostile, or if any entity riding it, directly or
   * indirectly, is; so a mount carrying a captured rider is stopped too.
   */
  private static boolean restricted(Cage cage, Entity entity) {
    if (cage.captured.contains(entity.getUUID()) && hostile(cage.owner, entity)) {
      return true;
    }
    for (Entity passenger : entity.getIndirectPassengers()) {
      if (cage.captured.contains(passenger.getUUID()) && hostile(cage.owner, passenger)) {
        return true;
      }
    }
    return false;
  }

  /** Shortens the movement of captured hostiles so they stay inside the shell. */
  public static Vec3 clipMovement(Entity entity, Vec3 movement) {
    // Client-side calls and near-zero moves pass through unchanged.
    if (!(entity.level() instanceof ServerLevel) || movement.lengthSqr() < 1.0E-12) {
      return movement;
    }
    for (Cage cage : ACTIVE.values()) {
      if (entity.level() != cage.level || !cage.formed() || !restricted(cage, entity)) {
        continue;
      }
      // Shrinking the semi-axes by half the entity's box lets the box centre stand in for the box
      // edge; the 0.2 floor keeps a large entity from producing a zero or negative axis.
      double radius = Math.max(0.2, cage.radius - entity.getBbWidth() * 0.5);
      double height = Math.max(0.2, cage.height - entity.getBbHeight() * 0.5);
      Vec3 start = entity.getBoundingBox().getCenter();
      Vec3 local = normalized(cage, start, radius, height);
      Vec3 dest = normalized(cage, start.add(movement), radius, height);
      // No clipping when the move ends inside, or when an entity already outside moves closer to
      // the centre, which lets it drift back in. For squared lengths 1.2 to 1.1 the move passes;
      // from 0.9 to 1.1 it is clipped.
      if (dest.lengthSqr() <= 1 || local.lengthSqr() > 1 && dest.lengthSqr() < local.lengthSqr()) {
        continue;
      }
      Vec3 delta = dest.subtract(local);
      double quadA = delta.lengthSqr();
      double quadB = 2 * local.dot(delta);
      double disc = quadB * quadB - 4 * quadA * (local.lengthSqr() - 1);
      // The larger root is where the path leaves the unit sphere, and a negative discriminant
      // gives t = 0, halting the move. Backing off 0.001 and clamping to [0, 1] stops just short
      // of the surface, and each further cage clips the already shortened movement again.
      double t = disc < 0 ? 0 : (-quadB + Math.sqrt(disc)) / (2 * quadA);
      movement = movement.scale(Math.clamp(t - 0.001, 0, 1));
      Vec3 contact = start.add(movement);
      // Unforced flash, throttled to one per 4 ticks, so an entity pressing on the wall does not
      // send a packet every tick.
      shield(cage, contact, normal(cage, contact), false);
    }
    return movement;
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // Iterates a copy because end() removes entries from ACTIVE inside the loop.
    for (Cage cage : List.copyOf(ACTIVE.values())) {
      if (!cage.valid()) {
        end(cage.owner.getUUID());
        continue;
      }
      // Full sync every 4 ticks, starting at age 0.
      if (cage.age() % 4 == 0) {
        send(cage, 0, cage.center, Vec3.ZERO);
      }
      if (!cage.formed()) {
        continue;
      }
      List<LivingEntity> targets =
          cage.level.getEntitiesOfClass(
              LivingEntity.class,
              new AABB(cage.center, cage.center).inflate(cage.radius, cage.height, cage.radius),
              t -> hostile(cage.owner, t) && inside(cage, t.getBoundingBox().getCenter()));
      // The set is replaced rather than merged, so it holds exactly the hostiles whose box centre
      // is inside on this tick.
      cage.captured.clear();
      for (LivingEntity target : targets) {
        cage.captured.add(target.getUUID());
      }
      // Volleys fire on the forming tick and then every 20 ticks: ages 20, 40, 60 and so on while
      // the cage lasts.
      if ((cage.age() - FORM_TICKS) % 20 == 0) {
        volley(cage, targets);
      }
    }
  }

  private static void volley(Cage cage, List<LivingEntity> targets) {
    // Sorting by UUID gives a stable order, and offsetting by age/20 rotates which targets are
    // hit. With five targets at age 60 the start is 3, so indices 3, 4 and 0 are picked. At most
    // three targets are hit per volley, each by two spears.
    targets.sort(Comparator.comparing(Entity::getUUID));
    int count = Math.min(3, targets.size());
    for (int i = 0; i < count; i++) {
      LivingEntity target = targets.get((i + cage.age() / 20) % targets.size());
      for (int side = 0; side < 2; side++) {
        // The two sides differ by π, so each target's pair comes from opposite sides of the shell.
        // The angle also advances with age and target index, so origins move between volleys. The
        // vertical component stays between −0.1 and 0.4 before normalizing.
        double angle = cage.age() * 0.07 + i * 2.39996 + side * Math.PI;
        Vec3 direction =
            new Vec3(
                    Math.cos(angle),
                    0.15 + Math.sin(angle * 2) * 0.25,
                    Math.sin(angle))
                .normalize();
        // Origin sits at 91% of the semi-axes along direction, just inside the shell.
        Vec3 origin =
            cage.center.add(
                direction.x * cage.radius * 0.91,
                direction.y * cage.height * 0.91,
                direction.z * cage.radius * 0.91);
        Vec3 aim = target.getBoundingBox().getCenter();
        // A spear is skipped if its origin chunk is unloaded or a block lies on the line to the
        // target; the sound below still plays whenever any target exists.
        if (cage.level.hasChunkAt(BlockPos.containing(origin))
            && cage.level.clip(
                        new ClipContext(
                            origin,
                            aim,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            cage.owner))
                    .getType()
                == HitResult.Type.MISS) {
          CloverSilverRain.cageSpear(
              cage.owner, cage.id, origin, aim, cage.power, cage.scale, cage.budget);
        }
      }
    }
    if (count > 0) {
      cage.level.playSound(
          null,
          BlockPos.containing(cage.center),
          SoundEvents.TRIDENT_THROW.value(),
          SoundSource.PLAYERS,
          0.9f,
          1.2f);
    }
  }

  /**
   * Nearest shell crossing found along a path, paired with the cage that owns it.
   */
  private record Contact(Cage cage, Vec3 point) {}

  /**
   * Checks each formed cage in the level whose owner is not friendly to the caster, and keeps the
   * crossing closest to from whose line back to from is free of blocks. caster may be null for
   * ownerless projectiles and is passed straight to the friendliness check.
   */
  private static Contact contact(ServerLevel level, UUID caster, Vec3 from, Vec3 to) {
    Contact nearest = null;
    double distance = Double.MAX_VALUE;
    for (Cage cage : ACTIVE.values()) {
      if (cage.level != level
          || !cage.formed()
          || CloverProjectileInteractions.friendly(cage.owner, caster)) {
        continue;
      }
      Vec3 point = crossing(cage, from, to);
      if (point != null
          && !(from.distanceToSqr(point) >= distance)
          && level.clip(
                  new ClipContext(
                      from,
                      point,
                      ClipContext.Block.COLLIDER,
                      ClipContext.Fluid.NONE,
                      cage.owner))
              .getType()
          == HitResult.Type.MISS) {
        nearest = new Contact(cage, point);
        distance = from.distanceToSqr(point);
      }
    }
    return nearest;
  }

  /**
   * Hook for spells that travel as a segment rather than an entity; it returns true once the
   * segment hits an enemy cage and has been handled, and the shell has taken damage. A player
   * owner gets the reflect callback aimed back at the caster. Any other owner erases the spell and
   * fires a spear back at damage/6 capped at 4, so 12 gives 2 and 24 gives 4.
   */
  public static boolean intercept(
      ServerLevel level,
      LivingEntity caster,
      Vec3 from,
      Vec3 to,
      float damage,
      Runnable erase,
      CloverProjectileInteractions.Reflection<? super ServerPlayer> reflect) {
    // Anti-magic casters pass through the cage.
    if ("anti_magic".equals(CloverSlashAdaptation.attribute(caster))) {
      return false;
    }
    Contact contact = contact(level, caster.getUUID(), from, to);
    if (contact == null) {
      return false;
    }
    Cage cage = contact.cage;
    Vec3 direction = caster.getBoundingBox().getCenter().subtract(contact.point).normalize();
    // A zero vector normalizes to zero, so this catches a caster standing on the contact point,
    // where no return direction exists.
    if (direction.lengthSqr() < 0.1) {
      erase.run();
    } else if (cage.owner instanceof ServerPlayer owner) {
      reflect.apply(owner, direction, 1f, 1f);
    } else {
      erase.run();
      CloverSilverRain.cageSpear(
          cage.owner,
          cage.id,
          contact.point.add(direction.scale(0.2)),
          caster.getBoundingBox().getCenter(),
          Math.min(4f, damage / 6f),
          1f);
    }
    // The shell loses at least 1 guard per interception, even for zero-damage spells.
    strike(cage, contact.point, Math.max(1f, damage));
    return true;
  }

  @SubscribeEvent(priority = EventPriority.NORMAL)
  public static void projectile(EntityTickEvent.Pre event) {
    Entity entity = event.getEntity();
    if (!(entity.level() instanceof ServerLevel level)
        || ACTIVE.isEmpty()
        || !CloverProjectileInteractions.projectile(entity)
        || CloverProjectileInteractions.held(entity.getUUID())
        || CloverChronoStasisGrigoraServerHandler.frozen(entity)) {
      return;
    }
    // The tested path runs from last tick's position to one velocity step ahead of the current
    // one; on the first tick it starts at the current position instead.
    Vec3 from = entity.tickCount > 0 ? new Vec3(entity.xo, entity.yo, entity.zo) : entity.position();
    Vec3 to = entity.position().add(entity.getDeltaMovement());
    // Reflectable spells are swept one step before and after their head position.
    if (TrapSpellEntity.isReflectableSpell(entity)) {
      Vec3 head = TrapSpellEntity.reflectableSpellHead(entity);
      Vec3 step = TrapSpellEntity.reflectableSpellDirection(entity)
          .scale(TrapSpellEntity.reflectableSpellSpeed(entity));
      from = head.subtract(step);
      to = head.add(step);
    }
    UUID owner = CloverProjectileInteractions.owner(entity);
    // The owner may be missing or unloaded, leaving caster null, which the direction choice below
    // handles.
    Entity caster = owner == null ? null : level.getEntity(owner);
    // Projectiles from anti-magic casters pass through the cage.
    if ("anti_magic".equals(CloverSlashAdaptation.attribute(caster))) {
      return;
    }
    Contact contact = contact(level, owner, from, to);
    if (contact == null) {
      return;
    }
    Cage cage = contact.cage;
    // Without a loaded caster the projectile is turned straight back along its path; otherwise it
    // is aimed at the caster's box centre.
    Vec3 direction =
        caster == null
            ? to.subtract(from).scale(-1).normalize()
            : caster.getBoundingBox().getCenter().subtract(contact.point).normalize();
    Vec3 origin = contact.point.add(direction.scale(0.2));
    // Arrow damage is base damage times speed, at least 4, so base 2 at speed 3 gives 6; every
    // other projectile counts as 16.
    float damage = entity instanceof AbstractArrow arrow
        ? (float) Math.max(4, arrow.getBaseDamage() * entity.getDeltaMovement().length())
        : 16f;
    // If the redirect handler does not take the projectile, it is discarded; either way the event
    // is cancelled, so the projectile's normal tick does not run this time.
    boolean reflected =
        CloverDemonSlayerDeflectHandler.redirectAt(cage.owner, entity, origin, direction, owner);
    if (!reflected) {
      entity.discard();
    }
    strike(cage, contact.point, damage);
    event.setCanceled(true);
  }

  /**
   * Each hit forces a flash and sound, then subtracts damage; a shell with 160 guard breaks on the
   * tenth 16-damage projectile.
   */
  private static void strike(Cage cage, Vec3 point, float damage) {
    shield(cage, point, normal(cage, point), true);
    cage.guard -= damage;
    if (cage.guard <= 0) {
      cage.level.playSound(
          null,
          BlockPos.containing(point),
          SoundEvents.GLASS_BREAK,
          SoundSource.PLAYERS,
          1.5f,
          0.65f);
      end(cage.owner.getUUID());
    }
  }

  /**
   * Forced flashes from hits always show and also reset the throttle; unforced ones from wall
   * pushes show at most once per 4 game ticks.
   */
  private static void shield(Cage cage, Vec3 point, Vec3 normal, boolean force) {
    if (!force && cage.level.getGameTime() - cage.lastShield < 4) {
      return;
    }
    cage.lastShield = cage.level.getGameTime();
    send(cage, 1, point, normal);
    if (force) {
      cage.level.playSound(
          null, BlockPos.containing(point), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f,
          1.5f);
    }
  }

  /**
   * State 0 is the shell sync, 1 a hit flash at point with its normal, and −1 removal. Each is
   * sent to players within 128 blocks of the centre, wherever the point lies.
   */
  private static void send(Cage cage, int state, Vec3 point, Vec3 normal) {
    PacketDistributor.sendToPlayersNear(
        cage.level,
        null,
        cage.center.x,
        cage.center.y,
        cage.center.z,
        128,
        new CloverSilverStarPayload(
            cage.id,
            cage.center,
            cage.radius,
            cage.height,
            cage.age(),
            state,
            point,
            normal));
  }

  /**
   * Does nothing for a UUID without a cage. Because removal comes first, repeated calls for one
   * owner clear spears and notify clients only once.
   */
  private static void end(UUID owner) {
    Cage cage = ACTIVE.remove(owner);
    if (cage != null) {
      CloverSilverRain.clearCage(cage.id);
      send(cage, -1, cage.center, Vec3.ZERO);
    }
  }

  /**
   * Dimension change, logout and death of the owner each end its cage at once rather than waiting
   * for valid() to fail on the next tick.
   */
  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    end(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    end(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    end(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent event) {
    // Drops all cages without the spear cleanup and client notice that end() performs.
    ACTIVE.clear();
  }
}
