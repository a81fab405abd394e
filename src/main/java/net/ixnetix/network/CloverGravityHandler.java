/*
 * Runs server-side gravity magic. cast registers a Spell in SPELLS under its own id. The
 * post-server-tick handler then advances every spell one tick, dispatching on the integer kind to
 * warp, singularity, projectile or the player-anchored branches, and streams CloverGravityPayload
 * packets to nearby players. Presence fields (kind 1) and the Dummy replica slow their targets
 * through one shared movement-speed modifier, tracked in PRESSURED and recomputed each tick by
 * refreshPressure. Damage goes through hit, which raises a thread-local flag while it runs. end is
 * the only place a spell leaves SPELLS and undoes its per-kind side effects; logout, death,
 * dimension change and server stop all reach it.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.testing.CloverDummy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All state is held in static maps, so it is shared by every level of the server. NeoForge calls
 * the annotated static methods from the game event bus.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverGravityHandler {
  /**
   * Live spells keyed by Spell.id; a kind 7 cast adds three entries. Loops that may end spells
   * iterate over a List.copyOf snapshot, because end removes entries from this map.
   */
  private static final Map<UUID, Spell> SPELLS = new HashMap<>();
  /**
   * Keyed by the dummy's entity UUID rather than DummyPresence.id, so each dummy runs at most one
   * presence; the presence's own id appears only in packets.
   */
  private static final Map<UUID, DummyPresence> DUMMY_PRESENCES = new HashMap<>();

  /**
   * age counts ticks since the cast. Pressure starts at age 12, and tickDummyPresence stops the
   * presence when age reaches 200.
   */
  private static final class DummyPresence {
    final UUID id = CloverSharedCast.spellId();
    final DummyEntity owner;
    int age;

    DummyPresence(DummyEntity owner) {
      this.owner = owner;
    }
  }

  /**
   * Every entity currently carrying the PRESSURE modifier, so refreshPressure can remove it once
   * no field covers that entity any more. Keying by UUID means reapplying pressure never adds a
   * second entry.
   */
  private static final Map<UUID, LivingEntity> PRESSURED = new HashMap<>();
  /**
   * Reapplying a modifier with the same id through addOrUpdateTransientModifier replaces the old
   * amount, so overlapping fields never stack; refreshPressure keeps the strongest one instead.
   */
  private static final ResourceLocation PRESSURE =
      ResourceLocation.fromNamespaceAndPath("ixnetix", "gravity_pressure");
  /**
   * A single id is shared by the attack damage and attack speed modifiers, so clearHeavy removes
   * both with the same key.
   */
  private static final ResourceLocation HEAVY =
      ResourceLocation.fromNamespaceAndPath("ixnetix", "heavy_infighting");
  /**
   * Raised only around damage calls and cleared in finally blocks, so an exception thrown by the
   * damage code cannot leave it stuck at true.
   */
  private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

  /** True while this handler is dealing gravity spell damage. */
  public static boolean applyingDamage() {
    return DAMAGE.get();
  }

  /**
   * One running cast. budget is captured from CloverSpellBudget.current() at construction, and
   * that budget is what hit charges damage against. pos and dir are the live position and heading
   * sent to clients, and age counts ticks since the cast.
   */
  private static final class Spell {
    final CloverSpellBudget budget = CloverSpellBudget.current();
    final CloverRuneSpell runes;
    final CloverManaZoneProjectilePlacement zone;
    final UUID id = CloverSharedCast.spellId();
    ServerPlayer owner;
    final ServerLevel level;
    final int kind;
    float power;
    final float scale;
    final float output;
    /**
     * Starts at the rune speed. Each reflection multiplies it, capped at 8. It scales both the
     * projectile step and its range.
     */
    double reflectedSpeed = 1;
    boolean reflected;
    /**
     * Targets the singularity has already damaged, so each body takes the 40-damage contact hit
     * only once per cast.
     */
    final Set<UUID> singularityHits = new HashSet<>();
    Vec3 pos;
    Vec3 dir;
    int age;
    /**
     * craftSlot (0 to 2) places a kind 7 blade to the centre, left or right. launchDelay holds the
     * blade for that many extra ticks.
     */
    int craftSlot;
    int launchDelay;
    final List<CloverGravityPayload.Fragment> fragments = new ArrayList<>();
    /**
     * Blocks moved so far. It limits the singularity to 100 and projectiles to the rune range; a
     * reflection resets it.
     */
    double travel;
    /**
     * oldFlightSpeed is restored when flight ends. lastFlightSpeed records what this spell last
     * set, so end can tell whether something else changed the speed since.
     */
    float oldFlightSpeed;
    float lastFlightSpeed;

    Spell(ServerPlayer owner, int kind, float power, float output) {
      this.runes = new CloverRuneSpell(owner);
      this.reflectedSpeed = runes.speed;
      this.owner = owner;
      this.level = owner.serverLevel();
      this.kind = kind;
      this.power = power;
      this.output = Math.clamp(output, 1F, 5F);
      // Kind 6 scales linearly with output; other kinds use the square root of output capped at 4.
      // With output 4 and rune scale 1, kind 6 gets scale 4 and the others get 2; output 9 is
      // clamped to 4, giving 2 as well.
      this.scale = ((kind == 6 ? this.output : (float) Math.sqrt(Math.clamp(output, 1F, 4F)))) * runes.scale();
      // Only kinds 0, 6 and 7 ask for a mana-zone placement. For the rest NONE is used, so pos and
      // dir fall back to the eyes and the look vector.
      this.zone = kind != 0 && kind != 6 && kind != 7
          ? CloverManaZoneProjectilePlacement.NONE
          : CloverZoneCasting.placement(owner, 2F * scale);
      this.pos = zone.originOr(owner.getEyePosition());
      this.dir = zone.directionOr(owner.getLookAngle().normalize());
    }
  }

  /**
   * Matches owners by reference and counts every entry, so a kind 7 cast counts as three.
   */
  public static int activeCount(ServerPlayer player) {
    return (int) SPELLS.values().stream().filter(spell -> spell.owner == player).count();
  }

  /**
   * Presence fields are reported only while more than 20 ticks remain. With duration 200, age 179
   * is shown (179 + 20 < 200) and age 180 is not. Dummy presences are shown for as long as the
   * dummy is alive.
   */
  public static void forecast(
      ServerPlayer viewer, java.util.List<CloverForesightPayload.Shape> shapes) {
    for (Spell spell : SPELLS.values()) {
      if (spell.level != viewer.level()
          || spell.kind != 1
          || !spell.owner.isAlive()
          || spell.age + 20 >= spell.runes.duration(200)) continue;
      shapes.add(new CloverForesightPayload.Shape(-1, spell.owner.position(), 20, true));
    }
    for (DummyPresence spell : DUMMY_PRESENCES.values()) {
      if (spell.owner.level() == viewer.level() && spell.owner.isAlive()) {
        shapes.add(new CloverForesightPayload.Shape(-1, spell.owner.position(), 20, true));
      }
    }
  }

  public static boolean active(ServerPlayer player, int kind) {
    return SPELLS.values().stream().anyMatch(s -> s.owner == player && s.kind == kind);
  }

  public static boolean flightActive(ServerPlayer player) {
    return active(player, 4);
  }

  /**
   * Scans a snapshot because end removes from SPELLS. Only the first flight spell found is ended.
   */
  public static boolean stopFlight(ServerPlayer player) {
    for (Spell spell : List.copyOf(SPELLS.values())) {
      if (spell.owner == player && spell.kind == 4) {
        end(spell);
        player.displayClientMessage(Component.literal("Gravity Flight disabled"), true);
        return true;
      }
    }
    return false;
  }

  /**
   * 0.05 grows by a quarter for each output point above 1: output 1 gives 0.05, output 3 gives
   * 0.075, output 5 gives 0.1. Abilities are resent only when the value actually changes.
   */
  private static void flightSpeed(Spell spell) {
    float speed = 0.05F * (1F + 0.25F * (spell.output - 1F));
    spell.lastFlightSpeed = speed;
    if (spell.owner.getAbilities().getFlyingSpeed() != speed) {
      spell.owner.getAbilities().setFlyingSpeed(speed);
      spell.owner.onUpdateAbilities();
    }
  }

  /**
   * Null for an unknown or already ended id.
   */
  public static Vec3 position(UUID id) {
    Spell spell = SPELLS.get(id);
    return spell == null ? null : spell.pos;
  }

  /**
   * Accepts kinds 0 to 7 only. Kinds 2 and 3 need an empty main hand. Each player may have one
   * spell of each kind at a time.
   */
  public static boolean prepare(ServerPlayer player, int kind) {
    if (kind < 0 || kind > 7 || !player.isAlive() || player.isSpectator()) return false;
    if ((kind == 2 || kind == 3) && !player.getMainHandItem().isEmpty()) {
      player.displayClientMessage(
          Component.literal("Empty your main hand to summon gravity fists or Gladiator"), true);
      return false;
    }
    if (active(player, kind)) {
      player.displayClientMessage(
          Component.literal(CloverGravityData.SPELLS[kind] + " is already active"), true);
      return false;
    }
    return true;
  }

  /**
   * Returns the new spell's id, or null when prepare refuses the cast.
   */
  public static UUID cast(ServerPlayer player, int kind, float power, float output) {
    if (!prepare(player, kind)) return null;
    Spell spell = new Spell(player, kind, power, output);
    SPELLS.put(spell.id, spell);
    // Builds three blades; slot 0 reuses the spell just registered. The shared used set stops two
    // blades from taking the same block, and the launch delays are 0, 10 and 20 ticks. The first
    // blade's id is returned.
    if (kind == 7) {
      Set<BlockPos> used = new HashSet<>();
      for (int slot = 0; slot < 3; slot++) {
        Spell blade = slot == 0 ? spell : new Spell(player, kind, power, output);
        blade.craftSlot = slot;
        blade.launchDelay = slot * 10;
        gatherCraft(blade, used);
        craftPosition(blade);
        SPELLS.put(blade.id, blade);
        send(blade, true);
      }
      player
          .serverLevel()
          .playSound(null, player.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1F, .5F);
      return spell.id;
    }
    // Presence is anchored at the feet, not the eyes.
    if (kind == 1) spell.pos = player.position();
    if (kind == 2) refreshHeavy(spell);
    if (kind == 3)
      player.setItemSlot(
          EquipmentSlot.MAINHAND,
          new ItemStack(IxnetixModItems.HEAVY_INFIGHTING_GLADIATOR.get()));
    // Saves the current flying speed first so that end can restore it.
    if (kind == 4) {
      spell.oldFlightSpeed = player.getAbilities().getFlyingSpeed();
      CloverTransformationServerHandler.updateDevilUnionFlight(player);
      player.getAbilities().flying = true;
      flightSpeed(spell);
      player.onUpdateAbilities();
      player.displayClientMessage(
          Component.literal("Gravity Flight enabled: sprint to accelerate; cast again to stop"),
          true);
    }
    // Kind 5 is anchored at the feet too; warp moves it with the player every tick after this.
    if (kind == 5) spell.pos = player.position();
    send(spell, true);
    player
        .serverLevel()
        .playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, .7F, .5F);
    return spell.id;
  }

  /**
   * Entities without the attribute are skipped silently.
   */
  private static void modifier(
      ServerPlayer player, Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
    AttributeInstance value = player.getAttribute(attribute);
    if (value != null)
      value.addOrUpdateTransientModifier(new AttributeModifier(HEAVY, amount, operation));
  }

  /**
   * Runs every tick for kind 2. Holding any item removes both bonuses until the hand is empty
   * again. With output 2 the bonuses are +8 attack damage and attack speed multiplied by 1.45
   * (ADD_MULTIPLIED_TOTAL multiplies by 1 + amount).
   */
  private static void refreshHeavy(Spell spell) {
    if (!spell.owner.getMainHandItem().isEmpty()) {
      clearHeavy(spell.owner);
      return;
    }
    modifier(spell.owner, Attributes.ATTACK_DAMAGE, 4 * spell.output, AttributeModifier.Operation.ADD_VALUE);
    modifier(
        spell.owner,
        Attributes.ATTACK_SPEED,
        .35 + .1 * (spell.output - 1),
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
  }

  /** Pushes targets punched by an empty-handed player whose Heavy Infighting is active. */
  @SubscribeEvent
  public static void heavyImpact(LivingDamageEvent.Post event) {
    // Only positive damage from a player attack counts, and the attacker must be an empty-handed
    // ServerPlayer with an active kind 2 spell. hurtMarked makes the server resend the target's
    // velocity to clients.
    if (event.getNewDamage() <= 0
        || !event.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)
        || !(event.getSource().getEntity() instanceof ServerPlayer player)
        || !player.getMainHandItem().isEmpty()) return;
    Spell spell =
        SPELLS.values().stream()
            .filter(value -> value.owner == player && value.kind == 2)
            .findFirst()
            .orElse(null);
    if (spell == null) return;
    LivingEntity target = event.getEntity();
    Vec3 center = target.getBoundingBox().getCenter();
    Vec3 look = player.getLookAngle().normalize();
    target.push(look.x * .18, -.20, look.z * .18);
    target.hurtMarked = true;
    spell.level.playSound(
        null, target.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, .35F, .7F);
    CloverSpellProgressionData.addDamageXp(
        player, CloverGravityData.SPELLS[2], event.getNewDamage());
  }

  private static void clearHeavy(ServerPlayer player) {
    for (Holder<Attribute> attribute : List.of(Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED)) {
      AttributeInstance value = player.getAttribute(attribute);
      if (value != null) value.removeModifier(HEAVY);
    }
  }

  /** Furthest free spot up to eight blocks along the look direction, if at least a block away. */
  public static Optional<Vec3> warpDestination(ServerPlayer player) {
    Vec3 start = player.position();
    Vec3 dir = player.getLookAngle().normalize();
    Vec3 last = start;
    // Steps 0.25 blocks at a time, up to 32 steps, and stops at the first step that is unloaded,
    // outside the world border, colliding or in liquid. It therefore never skips past an obstacle
    // to open space beyond it. A result under one block away is reported as empty.
    for (double d = .25; d <= 8; d += .25) {
      Vec3 next = start.add(dir.scale(d));
      AABB box = player.getBoundingBox().move(next.subtract(start));
      if (!player.level().hasChunkAt(BlockPos.containing(next))
          || !player.level().getWorldBorder().isWithinBounds(box)
          || !player.level().noCollision(player, box)
          || player.level().containsAnyLiquid(box)) break;
      last = next;
    }
    return last.distanceToSqr(start) < 1 ? Optional.empty() : Optional.of(last);
  }

  /** Advances one spell by a single server tick. */
  public static void tickSpell(UUID id) {
    Spell spell = SPELLS.get(id);
    // A spell held by CloverProjectileInteractions is frozen entirely: its age does not advance.
    if (spell == null || CloverProjectileInteractions.held(id)) return;
    ServerPlayer player = spell.owner;
    // Ends when the owner is gone, is a spectator, has changed level, or no longer has gravity
    // magic unlocked. The unlock check is skipped after a reflection, because the owner is then
    // the player who reflected it.
    if (!player.isAlive()
        || player.isRemoved()
        || player.isSpectator()
        || player.level() != spell.level
        || !spell.reflected
            && !CloverMagicData.isUnlocked(
                CloverMagicServerHandler.getUnlockedMagicMask(player),
                CloverMagicData.findMagicType("gravity"))) {
      end(spell);
      return;
    }
    spell.age++;
    // Kinds 5, 6, 0 and 7 have their own per-tick routines and return here; only kinds 1 to 4
    // continue below.
    if (spell.kind == 5) {
      warp(spell);
      return;
    }
    if (spell.kind == 6) {
      singularity(spell);
      return;
    }
    if (spell.kind == 0 || spell.kind == 7) {
      projectile(spell);
      return;
    }
    // Player-anchored kinds follow the owner: Presence at the feet, the others at eye height.
    if (spell.kind != 5) spell.pos = spell.kind == 1 ? player.position() : player.getEyePosition();
    if (spell.kind == 1) {
      presence(spell);
      // presence may have ended the spell through adaptation; continuing would send a packet for
      // an ended spell.
      if (!SPELLS.containsKey(spell.id)) return;
      // Base lifetimes are 200, 240 and 600 ticks for kinds 1, 2 and 3; the runes may change them.
      if (spell.age >= spell.runes.duration(200)) {
        end(spell);
        return;
      }
    }
    if (spell.kind == 2) {
      spell.dir = player.getLookAngle().normalize();
      refreshHeavy(spell);
      if (spell.age >= spell.runes.duration(240)) {
        end(spell);
        return;
      }
    }
    if (spell.kind == 3 && spell.age >= spell.runes.duration(600)) {
      end(spell);
      return;
    }
    if (spell.kind == 4) {
      // Charges 20 × output mana once every 20 ticks; output 3 costs 60 per second. A failed
      // charge ends flight. Resetting fallDistance each tick prevents fall damage while flying.
      if (spell.age % 20 == 0
          && !CloverMagicServerHandler.trySpendManaDrain(
              player, 20F * spell.output, "Gravity Flight")) {
        end(spell);
        return;
      }
      flightSpeed(spell);
      player.fallDistance = 0;
    }
    if (spell.kind == 5 && spell.age >= 12) {
      end(spell);
      return;
    }
    // Broadcasts every other tick to halve packet traffic.
    if (spell.age % 2 == 0) send(spell, true);
  }

  /**
   * The field sits on the owner and lasts the rune-adjusted 100 ticks, refreshed to clients every
   * tick.
   */
  private static void warp(Spell spell) {
    ServerPlayer player = spell.owner;
    spell.pos = player.position();
    spell.pos.add(0, 1, 0);
    send(spell, true);
    if (spell.age >= spell.runes.duration(100)) end(spell);
  }

  /** Finds an enemy warp field whose centre lies within six blocks of a movement segment. */
  public static Optional<Vec3> warpInfluence(
      ServerLevel level, Vec3 from, Vec3 to, UUID attackOwner) {
    // The attack's owner is looked up as an entity in this level, then as an online player. When
    // it cannot be found, no field ever bends the attack.
    Entity origin =
        attackOwner == null
            ? null
            : Optional.ofNullable(level.getEntity(attackOwner))
                .orElseGet(() -> level.getServer().getPlayerList().getPlayer(attackOwner));
    Vec3 travel = to.subtract(from);
    for (Spell spell : SPELLS.values()) {
      if (spell.kind != 5 || spell.level != level || origin == null) continue;
      // Fields never bend attacks by their own side.
      if (CloverBlackCrescentHandler.friendly(spell.owner, origin)) continue;
      Vec3 center = spell.owner.position().add(0, 1, 0);
      // Closest point of the movement segment to the field centre.
      double t =
          Math.clamp(
              center.subtract(from).dot(travel) / Math.max(1.0E-3, travel.lengthSqr()), 0, 1);
      Vec3 closest = from.add(travel.scale(t));
      if (center.distanceToSqr(closest) <= 36) return Optional.of(center);
    }
    return Optional.empty();
  }

  /** Bends a velocity that heads into an enemy warp field sideways around its centre. */
  public static Vec3 warpVelocity(
      ServerLevel level, Vec3 from, Vec3 velocity, UUID owner) {
    // Leaves the velocity unchanged when it is near zero, points away from the centre (dot ≥ 0),
    // or when blocks stand between the centre and the mover.
    if (velocity.lengthSqr() < 1.0E-8) return velocity;
    Optional<Vec3> influence = warpInfluence(level, from, from.add(velocity), owner);
    if (influence.isEmpty()) return velocity;
    Vec3 center = influence.get();
    Vec3 away = from.subtract(center);
    if (velocity.dot(away) >= 0) return velocity;
    if (level
            .clip(
                new ClipContext(
                    center, from, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
            .getType()
        != HitResult.Type.MISS) return velocity;
    Vec3 dir = velocity.normalize();
    // The tangent is the part of the away vector perpendicular to the heading. It is added at
    // weight 0.9, and the result is renormalised to the original speed. Example: heading (1,0,0)
    // with away (-3,2,0) gives tangent (0,2,0), so the new heading is (1,0.9,0) normalised. Two
    // fallbacks cover motion aimed straight at the centre.
    Vec3 tangent = away.subtract(dir.scale(away.dot(dir)));
    if (tangent.lengthSqr() < .01) tangent = dir.cross(new Vec3(0, 1, 0));
    if (tangent.lengthSqr() < .01) tangent = new Vec3(1, 0, 0);
    return dir
        .add(tangent.normalize().scale(.9))
        .normalize()
        .scale(velocity.length());
  }

  /** Whether a warp field may redirect this entity. */
  public static boolean warpEligible(Entity entity) {
    // A dimension slash is eligible only while it is alive and neither of its two special cuts.
    if (entity instanceof DimensionSlashEntity dimension)
      return !dimension.isRemoved()
          && !dimension.isDemonSlasherCut()
          && !dimension.isInfiniteSlashEquinox();
    return !(entity instanceof DeathThrustEntity)
        && !(entity instanceof LightlessSlashEntity slash && slash.isBlackWind())
        && CloverProjectileInteractions.projectile(entity);
  }

  /**
   * Runs before each entity's tick. Dimension slashes are skipped here even though warpEligible
   * admits them. Reflectable trap spells are measured from their head position instead of their
   * origin.
   */
  @SubscribeEvent
  public static void warpEntity(EntityTickEvent.Pre event) {
    Entity entity = event.getEntity();
    if (entity instanceof DimensionSlashEntity) return;
    if (!(entity.level() instanceof ServerLevel level)) return;
    if (!warpEligible(entity) || CloverProjectileInteractions.held(entity.getUUID())) return;
    Vec3 bladeHead =
        TrapSpellEntity.isReflectableSpell(entity)
            ? TrapSpellEntity.reflectableSpellHead(entity)
            : entity.position();
    Vec3 old = CloverProjectileInteractions.direction(entity);
    if (old.lengthSqr() < .001) return;
    Vec3 deflected = warpVelocity(level, bladeHead, old, CloverProjectileInteractions.owner(entity));
    if (deflected.distanceToSqr(old) < 1.0E-8) return;
    // Lightless slashes and black blades redirect themselves. Any other projectile gets its stored
    // headings rewritten and its velocity turned.
    if (entity instanceof LightlessSlashEntity slash) slash.gravityRedirect(deflected);
    else if (entity instanceof BlackBladeEntity blade) blade.gravityRedirect(deflected);
    else {
      // Headings stored as *_direction_x/y/z in persistent data are rewritten along with the motion.
      CompoundTag data = entity.getPersistentData();
      for (String key : List.copyOf(data.getAllKeys())) {
        if (key.endsWith("_direction_x")) {
          // Drops the trailing "x", so "foo_direction_x" becomes "foo_direction_", and the y and z
          // keys are written beside it.
          String prefix = key.substring(0, key.length() - 1);
          data.putDouble(key, deflected.x);
          data.putDouble(prefix + "y", deflected.y);
          data.putDouble(prefix + "z", deflected.z);
        }
      }
      // Keeps the current speed and changes only the direction.
      entity.setDeltaMovement(deflected.normalize().scale(entity.getDeltaMovement().length()));
      entity.hurtMarked = true;
    }
  }

  /** Caster's max mana against the target's, scaled by output and clamped to 0.02..1. */
  public static double pressureStrength(ServerPlayer caster, LivingEntity target) {
    return pressureStrength(caster, target, 1F);
  }

  /**
   * Ratio of the two max mana values, times 0.2 and the clamped output, held within 0.02 to 1. A
   * 1000-mana caster against a 500-mana target at output 1 gives 2 × 0.2 = 0.4. A target that is
   * neither Player nor Mob counts as 1 mana, so 1000 mana against it clamps to 1.
   */
  public static double pressureStrength(ServerPlayer caster, LivingEntity target, float output) {
    int defended =
        target instanceof Player player
            ? CloverProgressionData.maxMana(player)
            : target instanceof Mob mob ? CloverMobManaData.maxMana(mob) : 0;
    return Math.clamp(
        (double) CloverProgressionData.maxMana(caster) / Math.max(1, defended)
            * .20
            * Math.clamp(output, 1F, 5F),
        .02,
        1);
  }

  private static void applyPressure(LivingEntity target, double strength) {
    AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
    // ADD_MULTIPLIED_TOTAL with −strength multiplies movement speed by (1 − strength): strength
    // 0.4 leaves 60% of the speed, and strength 1 stops the target.
    if (speed != null)
      speed.addOrUpdateTransientModifier(
          new AttributeModifier(
              PRESSURE, -strength, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    PRESSURED.put(target.getUUID(), target);
  }

  /** Reapplies the strongest pressure on each tracked entity, or lifts it once no field reaches it. */
  private static void refreshPressure() {
    // Works on a snapshot because entries are removed inside the loop. Dead or removed entities
    // keep strength 0 and so lose the modifier and their entry.
    for (LivingEntity entity : List.copyOf(PRESSURED.values())) {
      double strength = 0;
      if (entity.isAlive() && !entity.isRemoved()) {
        for (Spell spell : SPELLS.values()) {
          // Only Presence fields past their 12-tick wind-up count, which matches when presence
          // starts applying pressure.
          if (spell.kind != 1 || spell.age < 12 || entity.level() != spell.level) continue;
          if (targets(spell, spell.pos, 20).contains(entity))
            strength = Math.max(strength, pressureStrength(spell.owner, entity, spell.output));
        }
      }
      if (entity.isAlive() && !entity.isRemoved()) {
        for (DummyPresence spell : DUMMY_PRESENCES.values()) {
          if (spell.age >= 12 && dummyTargets(spell).contains(entity))
            strength = Math.max(strength, dummyPressure(spell.owner, entity));
        }
      }
      if (strength == 0) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(PRESSURE);
        PRESSURED.remove(entity.getUUID());
      } else applyPressure(entity, strength);
    }
  }

  private static void presence(Spell spell) {
    // Nothing happens for the first 12 ticks. Tick 12 adds the landing sound and screen shake.
    if (spell.age < 12) return;
    if (spell.age == 12) {
      spell.level.playSound(
          null,
          spell.owner.blockPosition(),
          SoundEvents.ANVIL_LAND,
          SoundSource.PLAYERS,
          .75F,
          .5F);
      CloverMagicServerHandler.sendSpellScreenShake(
          spell.level, spell.pos, 26, 10, .22F, 0);
    }
    java.util.List<LivingEntity> in = targets(spell, spell.pos, 20);
    // A player in armour fully adapted to gravity severs the field.
    for (LivingEntity entity : in) if (entity instanceof ServerPlayer jack
        && CloverSlashAdaptation.enabled(jack) && CloverSlashAdaptation.armor(jack)
        && CloverSlashAdaptation.progress(jack, "gravity") >= 100) {
      end(spell);
      spell.level.sendParticles(
          ParticleTypes.SWEEP_ATTACK,
          jack.getX(),
          jack.getY() + 1,
          jack.getZ(),
          12,
          2,
          1,
          2,
          0);
      spell.level.playSound(
          null,
          jack.blockPosition(),
          SoundEvents.PLAYER_ATTACK_SWEEP,
          SoundSource.PLAYERS,
          1.5F,
          .65F);
      jack.displayClientMessage(
          Component.literal("Adaptation: severed Presence of the Demon King"), true);
      return;
    }
    // Applying pressure also registers the target in PRESSURED, so refreshPressure maintains the
    // modifier from then on.
    for (LivingEntity p : in) {
      double strength = pressureStrength(spell.owner, p, spell.output);
      applyPressure(p, strength);
      // At strength 0.5 or more, riders are pulled off brooms.
      if (strength >= .5 && p.getVehicle() instanceof BroomEntityEntity) p.stopRiding();
      // Horizontal motion is scaled by (1 − strength), and vertical motion is forced down to at
      // least 0.10 + 0.65 × strength. At strength 0.4 that keeps 60% of horizontal speed and caps
      // vertical speed at −0.36.
      Vec3 motion = p.getDeltaMovement();
      p.setDeltaMovement(
          motion.x * (1 - strength),
          Math.min(motion.y, -.10 - .65 * strength),
          motion.z * (1 - strength));
      p.hurtMarked = true;
      p.fallDistance = 0;
      // Mobs are also moved down directly.
      if (p instanceof Mob) p.move(MoverType.SELF, new Vec3(0, -.10 - .65 * strength, 0));
      if (strength >= .95 && spell.age % 10 == 0 && p.onGround()) {
        // Near full strength, grounded targets break the floor beneath them every half second.
        CloverImpactTerrain.breakSphere(
            spell.owner, p.position().add(0, -.55, 0), Math.max(.85, p.getBbWidth() * .6));
        p.setDeltaMovement(0, -1.2, 0);
        p.hurtMarked = true;
      }
      // Once a second, 3 × strength base damage, which hit then multiplies by power.
      if (spell.age % 20 == 0)
        hit(spell, p, (float) (3.0 * strength), Vec3.ZERO);
      // Floor dust when the field lands and once a second after.
      if ((spell.age == 12 || spell.age % 20 == 0) && p.onGround()) {
        BlockPos floor = p.blockPosition().below();
        BlockState state = spell.level.getBlockState(floor);
        if (!state.isAir())
          spell.level.sendParticles(
              new BlockParticleOption(ParticleTypes.BLOCK, state),
              p.getX(),
              p.getY() + .1,
              p.getZ(),
              10,
              .45,
              .08,
              .45,
              .05);
      }
    }
    // Hostile projectiles in range with a clear line are dragged downward.
    for (Projectile projectile :
        spell.level.getEntitiesOfClass(Projectile.class, new AABB(spell.pos, spell.pos).inflate(20))) {
      if (!hostileProjectile(spell, projectile)) continue;
      if (clear(spell, spell.pos.add(0, 1, 0), projectile.position())) {
        projectile.setDeltaMovement(projectile.getDeltaMovement().add(0, -.16, 0));
        projectile.hurtMarked = true;
      }
    }
  }

  /** Enemy-owned projectiles, except demon, black slash, lightless and anti-magic ones. */
  private static boolean hostileProjectile(Spell spell, Projectile projectile) {
    // An owner is required. Exempt projectiles are matched by substring of the lower-cased string
    // form of the entity type.
    return projectile.getOwner() != null
        && !CloverBlackCrescentHandler.friendly(spell.owner, projectile.getOwner())
        && !projectile
            .getType()
            .toString()
            .toLowerCase(Locale.ROOT)
            .matches(".*(demon|black_slash|lightless|anti_magic).*");
  }

  private static void singularity(Spell spell) {
    // For the first 20 ticks the spell charges, held at the zone origin or 1.8 blocks in front of
    // the eyes.
    if (spell.age <= 20) {
      if (spell.zone.active()) {
        spell.pos = spell.zone.origin().get();
        spell.dir = spell.zone.direction().get();
        send(spell, true);
        return;
      }
      spell.dir = spell.owner.getLookAngle().normalize();
      spell.pos = spell.owner.getEyePosition().add(spell.dir.scale(1.8));
      send(spell, true);
      return;
    }
    spell.dir = spell.runes.steer(
        spell.level,
        spell.pos,
        warpVelocity(spell.level, spell.pos, spell.dir, spell.owner.getUUID()).normalize());
    Vec3 from = spell.pos;
    // Each step covers 1.6 × rune speed blocks, cut short so the total never passes 100. At rune
    // speed 1 with 99.5 already travelled, the step is 0.5.
    Vec3 to = from.add(spell.dir.scale(Math.min(1.6 * spell.runes.speed, Math.max(0, 100 - spell.travel))));
    Vec3 routed = CloverFinralGateHandler.transportSpell(spell.level, spell.id, from, to);
    // When a gate moved the spell away from the planned end point by more than 0.1 blocks, it
    // jumps to the gate exit, and the normal step's terrain and damage are skipped for this tick.
    if (routed.distanceToSqr(to) > .01) {
      spell.travel += from.distanceTo(to);
      spell.pos = routed;
      if (spell.travel >= 100) {
        end(spell);
        return;
      }
      send(spell, true);
      return;
    }
    if (!spell.level.hasChunkAt(BlockPos.containing(to))) {
      // Stop at unloaded chunks.
      end(spell);
      return;
    }
    // The first anti-magic barrier on the path absorbs 40 × power damage, and the spell ends
    // there.
    var barriers = CloverScutumServerHandler.antiMagicBarriers(spell.owner, from, to);
    if (!barriers.isEmpty()) {
      CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), 40F * spell.power);
      end(spell);
      return;
    }
    spell.pos = to;
    spell.travel += from.distanceTo(to);
    // The radius grows with distance travelled, and terrain is carved at 1.5 × radius at both the
    // midpoint and the end of the step.
    float radius =
        CloverGravityData.singularityRadius(
            spell.scale * CloverGravityData.singularityGrowth(spell.travel));
    CloverSingularityTerrain.carve(spell.owner, from.lerp(to, .5), radius * 1.5);
    CloverSingularityTerrain.carve(spell.owner, to, radius * 1.5);
    for (LivingEntity target : targets(spell, to, radius * 2.5)) {
      AABB box = target.getBoundingBox().inflate(radius);
      // Contact means the path touches the body's box inflated by the radius. singularityHits
      // limits each target to one such hit per cast.
      if ((box.contains(from) || box.clip(from, to).isPresent())
          && spell.singularityHits.add(target.getUUID()))
        hit(spell, target, 40F, Vec3.ZERO);
      if (!CloverRestraintGate.blocked(target)) {
        Vec3 pull = to.subtract(target.getBoundingBox().getCenter());
        double distance = pull.length();
        // The pull toward the core is capped at 0.12 per tick and is skipped for targets at the
        // core or blocked by CloverRestraintGate.
        if (distance > .1) {
          target.setDeltaMovement(
              target.getDeltaMovement().add(pull.scale(Math.min(.12, .04 * radius) / distance)));
          target.hurtMarked = true;
        }
      }
    }
    for (Projectile projectile :
        spell.level.getEntitiesOfClass(Projectile.class, new AABB(to, to).inflate(radius + 4))) {
      if (!hostileProjectile(spell, projectile) || !clear(spell, to, projectile.position()))
        continue;
      Vec3 arc = projectile.position().subtract(to);
      // Hostile projectiles with a clear line to the core are slowed to 70% and nudged sideways
      // around it, with a small upward component.
      Vec3 side = new Vec3(-arc.z, .12, arc.x).normalize();
      projectile.setDeltaMovement(projectile.getDeltaMovement().scale(.7).add(side.scale(.4)));
      projectile.hurtMarked = true;
    }
    // The tolerance below 100 absorbs floating-point error in the summed step lengths.
    if (spell.travel >= 99.999999 || spell.age >= 20 + spell.runes.duration(400)) {
      CloverMagicServerHandler.sendSpellScreenShake(
          spell.level, to, 32F, 10, .25F, 0);
      spell.level.playSound(
          null,
          BlockPos.containing(to),
          SoundEvents.ENDERMAN_TELEPORT,
          SoundSource.PLAYERS,
          1.4F,
          .45F);
      sendImpact(spell);
      end(spell);
      return;
    }
    send(spell, true);
  }

  private static void gatherCraft(Spell spell, Set<BlockPos> used) {
    BlockPos center = spell.owner.blockPosition();
    // Walks rings of radius 2 to 5 around the caster, 16 angles per ring, and stops once six
    // fragments are collected. The slot × 0.7 rad offset makes each blade sample different
    // columns.
    for (int radius = 2; radius <= 5 && spell.fragments.size() < 6; radius++) {
      for (int step = 0; step < 16 && spell.fragments.size() < 6; step++) {
        double angle = Math.PI * step / 8 + spell.craftSlot * .7;
        int x = (int) Math.round(Math.cos(angle) * radius);
        int z = (int) Math.round(Math.sin(angle) * radius);
        // Search downward from the caster's level for the first solid block in this column.
        for (int dy = 0; dy >= -4; dy--) {
          BlockPos at = center.offset(x, dy, z);
          if (used.contains(at) || !spell.level.hasChunkAt(at)) continue;
          BlockState state = spell.level.getBlockState(at);
          // Rejects air, block entities, unbreakable blocks (negative destroy speed), fluids and
          // blocks without collision.
          if (state.isAir()
              || state.hasBlockEntity()
              || state.getDestroySpeed(spell.level, at) < 0
              || !state.getFluidState().isEmpty()
              || state.getCollisionShape(spell.level, at).isEmpty()) continue;
          used.add(at);
          // The fragment is recorded for rendering even when terrain editing or build permission
          // prevents removing the real block.
          spell.fragments.add(new CloverGravityPayload.Fragment(at, Block.getId(state)));
          if (CloverSpellTerrain.enabled(spell.level)
              && spell.owner.mayBuild()
              && spell.level.mayInteract(spell.owner, at))
            CloverSpellTerrain.replace(
                spell.level, at, Blocks.AIR.defaultBlockState(), 3, spell.owner);
          break;
        }
      }
    }
  }

  /**
   * Slot 0 floats 2.5 blocks ahead and 1.25 up; slots 1 and 2 float 1.6 blocks to either side and
   * 0.45 up. A wall in the way pulls the blade back 0.3 along the look.
   */
  private static void craftPosition(Spell spell) {
    Vec3 look    = spell.owner.getLookAngle().normalize();
    Vec3 right   = look.cross(new Vec3(0, 1, 0)).normalize();
    Vec3 eye     = spell.zone.active() ? spell.zone.origin().get() : spell.owner.getEyePosition();
    if (spell.zone.active()) look = spell.zone.direction().get();
    Vec3 desired = eye
        .add(look.scale(2.5))
        .add(right.scale(spell.craftSlot == 0 ? 0 : spell.craftSlot == 1 ? -1.6 : 1.6))
        .add(0, spell.craftSlot == 0 ? 1.25 : .45, 0);
    BlockHitResult wall =
        spell.level.clip(
            new ClipContext(
                eye,
                desired,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                spell.owner));
    spell.pos = wall.getLocation();
    if (wall.getType() == HitResult.Type.BLOCK) spell.pos = spell.pos.subtract(look.scale(.3));

    Vec3 end = eye.add(look.scale(48));
    BlockHitResult block =
        spell.level.clip(
            new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                spell.owner));
    // Aims at the first block within 48 blocks, unless the ray crosses a target's box (inflated by
    // 0.25) first; then it aims at that target's centre. The direction runs from each blade's own
    // position to that shared point, so the three converge.
    Vec3 aim = block.getLocation();
    double best = eye.distanceToSqr(aim);
    for (LivingEntity target : targets(spell, eye, 48)) {
      Optional<Vec3> hit =
          target.getBoundingBox().inflate(.25).clip(eye, end);
      if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
        aim = target.getBoundingBox().getCenter();
        best = eye.distanceToSqr(aim);
      }
    }
    spell.dir = aim.subtract(spell.pos).normalize();
  }

  /**
   * Ids of the player's kind 7 blades in slot order 0, 1, 2.
   */
  public static List<UUID> pressureBlades(ServerPlayer player) {
    return SPELLS.values().stream()
        .filter(spell -> spell.owner == player && spell.kind == 7)
        .sorted(Comparator.comparingInt(spell -> spell.craftSlot))
        .map(spell -> spell.id)
        .toList();
  }

  private static void projectile(Spell spell) {
    // Blades are held for 30 + launchDelay ticks (30, 40 and 50) and re-aimed every tick while
    // held.
    if (spell.kind == 7 && spell.age <= 30 + spell.launchDelay) {
      craftPosition(spell);
      send(spell, true);
      return;
    }
    // Kind 0 is held for 30 ticks, 0.5 above the eyes and 2.5 ahead. It is pulled back 0.25 from
    // any wall in between.
    if (spell.kind != 7 && spell.age <= 30) {
      if (spell.zone.active()) {
        spell.pos = spell.zone.origin().get();
        spell.dir = spell.zone.direction().get();
        send(spell, true);
        return;
      }
      spell.dir = spell.owner.getLookAngle().normalize();
      Vec3 eye = spell.owner.getEyePosition().add(0, .5, 0);
      Vec3 desired = eye.add(spell.dir.scale(2.5));
      // Held in front of the caster, kept short of any wall.
      BlockHitResult wall =
          spell.level.clip(
              new ClipContext(
                  eye,
                  desired,
                  ClipContext.Block.COLLIDER,
                  ClipContext.Fluid.NONE,
                  spell.owner));
      spell.pos = wall.getLocation();
      if (wall.getType() == HitResult.Type.BLOCK)
        spell
            .pos =
                spell.pos.subtract(spell.dir.scale(.25));
      send(spell, true);
      return;
    }

    // Speeds are blocks per tick: 1.8 × reflectedSpeed for blades and 1.25 × for kind 0. Contact
    // radius is 0.35 or 0.9 times scale.
    double fistSpeed = spell.reflectedSpeed * 1.8;
    double speed = spell.kind == 7 ? fistSpeed : 1.25 * spell.reflectedSpeed;
    double radius = spell.kind == 7 ? .35 * spell.scale : .9 * spell.scale;
    spell.dir = spell.runes.steer(
        spell.level,
        spell.pos,
        warpVelocity(spell.level, spell.pos, spell.dir, spell.owner.getUUID()).normalize());
    Vec3 from = spell.pos;
    Vec3 to = from.add(spell.dir.scale(speed));
    // step returns true when it has dealt with this tick itself, and the rest of the method is
    // then skipped. The callbacks end the spell, apply a reflection, or just resend it.
    if (CloverProjectileInteractions.step(
        spell.level,
        spell.id,
        spell.owner,
        from,
        to,
        (float) (spell.scale * spell.reflectedSpeed),
        (spell.kind == 7 ? 22 : 12) * spell.power,
        () -> end(spell),
        (owner, dir, strength, speedMultiplier) -> {
          // A reflection hands the spell to the new owner and scales power by the reflection
          // strength. It resets travelled distance and moves the spell one block along the new
          // heading.
          spell.owner = owner;
          spell.runes.reflected();
          spell.dir = dir;
          spell.power *= strength;
          spell.reflected = true;
          spell.reflectedSpeed = Math.min(8, spell.reflectedSpeed * speedMultiplier);
          spell.travel = 0;
          // Sets the age one past the hold phase, so the spell goes straight back to flight
          // instead of charging again.
          spell.age = 31 + spell.launchDelay;
          spell.pos = from.add(dir);
          send(spell, true);
        },
        () -> send(spell, true))) {
      return;
    }
    Vec3 routed = CloverFinralGateHandler.transportSpell(spell.level, spell.id, from, to);
    if (routed.distanceToSqr(to) > .01) {
      spell.pos = routed;
      send(spell, true);
      return;
    }

    if (!spell.level.hasChunkAt(BlockPos.containing(to))) {
      end(spell);
      return;
    }
    BlockHitResult block =
        spell.level.clip(
            new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                spell.owner));
    // Blocks stop blades always, but stop kind 0 only when spell terrain is enabled; otherwise
    // kind 0 keeps flying through them.
    boolean impact =
        block.getType() == HitResult.Type.BLOCK
            && (spell.kind == 7 || CloverSpellTerrain.enabled(spell.level));
    if (impact) to = block.getLocation();

    LivingEntity hit = null;
    // The body contacted nearest along this step wins and shortens the step to the contact point.
    // Starting inside a box counts as contact at the start. The search radius is never below 4.
    double nearest = from.distanceToSqr(to);
    for (LivingEntity target : targets(spell, from, Math.max(4, from.distanceTo(to) + radius))) {
      AABB box = target.getBoundingBox().inflate(radius);
      Optional<Vec3> contact = box.contains(from) ? Optional.of(from) : box.clip(from, to);
      if (contact.isPresent() && from.distanceToSqr(contact.get()) < nearest) {
        to = contact.get();
        nearest = from.distanceToSqr(to);
        hit = target;
        impact = true;
      }
    }
    var barriers = CloverScutumServerHandler.antiMagicBarriers(spell.owner, from, to);
    if (!barriers.isEmpty()) {
      CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), (spell.kind == 7 ? 22 : 12) * spell.power);
      spell.pos = barriers.get(0).point();
      end(spell);
      return;
    }

    spell.pos = to;
    spell.travel += from.distanceTo(to);
    // Piercing applies only with a pierce limit above 1. If runes.pierce returns true, the spell
    // moves 0.05 past the contact and keeps flying.
    if (hit != null && spell.runes.pierceLimit > 1) {
      hit(spell, hit, spell.kind == 7 ? 22 : 12, hit.position().subtract(spell.pos).normalize().scale(.7));
      if (spell.runes.pierce(hit)) {
        spell.pos = spell.pos.add(spell.dir.scale(.05));
        send(spell, true);
        return;
      }
    }
    // Keeps flying while nothing was struck, travel stays within range(40) × reflectedSpeed, and
    // age stays within duration(90).
    if (!impact
        && spell.travel < spell.runes.range(40) * spell.reflectedSpeed
        && spell.age <= spell.runes.duration(90)) {
      spell.level.sendParticles(
          new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
          spell.pos.x,
          spell.pos.y,
          spell.pos.z,
          4,
          radius * .4,
          radius * .4,
          radius * .4,
          .05);
      send(spell, true);
      return;
    }

    spell.runes.impact(
        spell.level,
        spell.owner,
        spell.pos,
        (spell.kind == 7 ? 22 : 12) * spell.power);
    // A blade deals 22 to the body it struck, pushed along its heading, and then 22 to the others
    // within 1 block. Kind 0 deals 12 to everything within 2 blocks, pushed outward. hit
    // multiplies both by power.
    if (spell.kind == 7 && hit != null)
      hit(spell, hit, 22, spell.dir.scale(.7));
    for (LivingEntity target : targets(spell, spell.pos, spell.kind == 7 ? 1 : 2)) {
      if (spell.kind == 7 && target == hit) continue;
      hit(spell, target, spell.kind == 7 ? 22 : 12, target.position().subtract(spell.pos).normalize().scale(.7));
    }
    if (impact && spell.kind != 7) CloverSingularityTerrain.carve(spell.owner, spell.pos, radius);
    // The payload with kind code 8 and age 0 carries the burst; it is sent only for kind 0, to
    // players within 128 blocks (16384 = 128²).
    CloverGravityPayload burst =
        new CloverGravityPayload(
            spell.id, spell.owner.getUUID(), spell.pos, spell.dir, 0, 8, spell.scale);
    for (ServerPlayer player : spell.level.players())
      if (spell.kind != 7 && player.position().distanceToSqr(spell.pos) < 16384)
        PacketDistributor.sendToPlayer(player, burst);
    spell.level.sendParticles(
        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
        spell.pos.x,
        spell.pos.y,
        spell.pos.z,
        70,
        radius,
        radius,
        radius,
        .30);
    CloverMagicServerHandler.sendSpellScreenShake(
        spell.level, spell.pos, 24F, 8, .22F, 0);
    spell.level.playSound(
        null,
        BlockPos.containing(spell.pos),
        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
        SoundSource.PLAYERS,
        1,
        .55F);
    end(spell);
  }

  private static java.util.List<LivingEntity> targets(Spell spell, Vec3 at, double range) {
    // The box is inflated by range + 1, then a precise check allows range plus half the body's
    // width from its centre. Anything already hit by the runes, friendly to the owner, or refused
    // by the cocoon check is left out.
    return spell.level.getEntitiesOfClass(
        LivingEntity.class,
        new AABB(at, at).inflate(range + 1),
        entity ->
            entity.isAlive()
                && !spell.runes.alreadyHit(entity)
                && !entity.isSpectator()
                && !(entity instanceof ServerPlayer player
                    && CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(player))
                && !(entity instanceof ArmorStand)
                && !CloverBlackCrescentHandler.friendly(spell.owner, entity)
                && entity.getBoundingBox().getCenter().distanceToSqr(at)
                    <= Math.pow(range + entity.getBbWidth() / 2, 2)
                && CloverBlackCocoonServerHandler.canSpellHit(entity, spell.owner.getUUID())
                // Singularity hits through walls; every other kind needs a clear line.
                && (spell.kind == 6
                    || clear(
                        spell,
                        at.add(0, spell.kind == 1 ? 1 : 0, 0),
                        entity.getBoundingBox().getCenter())));
  }

  private static boolean clear(Spell spell, Vec3 from, Vec3 to) {
    // Only colliding blocks block the line; fluids do not. The owner is used as the collision
    // context.
    return spell.level
            .clip(
                new ClipContext(
                    from,
                    to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    spell.owner))
            .getType()
        == HitResult.Type.MISS;
  }

  private static void hit(Spell spell, LivingEntity target, float damage, Vec3 knockback) {
    // Health plus absorption before the hit, for the progression XP below.
    float before = target.getHealth() + target.getAbsorptionAmount();
    // Set before try and removed in finally, so the flag is true only while the damage call runs.
    DAMAGE.set(true);
    boolean dealt;
    try {
      // Presence and Singularity deal area damage; the other kinds deal single hits.
      dealt =
          spell.kind == 1 || spell.kind == 6
              ? CloverSpellBudget.areaWithUnscaledFallback(
                  spell.budget,
                  target,
                  spell.owner.damageSources().indirectMagic(spell.owner, spell.owner),
                  damage * spell.power,
                  "gravity")
              : CloverSpellBudget.hit(
                  spell.budget,
                  target,
                  spell.owner.damageSources().indirectMagic(spell.owner, spell.owner),
                  damage * spell.power);
    } finally {
      DAMAGE.remove();
    }
    // Knockback and XP follow only when the budget reports that damage was dealt. XP is never
    // negative.
    if (dealt) {
      if (knockback.lengthSqr() > 0) {
        target.setDeltaMovement(target.getDeltaMovement().add(knockback));
        target.hurtMarked = true;
      }
      CloverSpellProgressionData
          .addDamageXp(
              spell.owner,
              CloverGravityData.SPELLS[spell.kind],
              Math.max(
                  0,
                  before
                      - target.getHealth()
                      - target.getAbsorptionAmount()));
    }
  }

  private static void sendImpact(Spell spell) {
    spell.level.sendParticles(
        net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
        spell.pos.x,
        spell.pos.y,
        spell.pos.z,
        60,
        1,
        1,
        1,
        .15);
  }

  private static void send(Spell spell, boolean active) {
    // Kinds 2 and 3 have no world visual and are never broadcast.
    if (spell.kind == 2 || spell.kind == 3) return;
    CloverGravityPayload payload =
        new CloverGravityPayload(
            spell.id,
            spell.owner.getUUID(),
            spell.pos,
            spell.dir,
            active
                ? (spell.kind == 7 && spell.age > 30
                        ? Math.max(30, spell.age - spell.launchDelay)
                        : spell.age)
                : -1,
            spell.kind,
            spell.kind == 5
                ? spell.output
                : spell.kind == 6
                    ? spell.scale * CloverGravityData.singularityGrowth(spell.travel)
                    : spell.scale,
            spell.fragments);
    for (ServerPlayer player : spell.level.players())
      if (player == spell.owner || player.position().distanceToSqr(spell.pos) < 16384)
        PacketDistributor.sendToPlayer(player, payload);
  }

  private static void end(Spell spell) {
    // Removal comes first, so refreshPressure below no longer counts an ended Presence and lifts
    // its slowdown at once rather than on the next tick.
    CloverProjectileInteractions.forget(spell.id);
    SPELLS.remove(spell.id);
    if (spell.kind == 1) refreshPressure();
    if (spell.kind == 2) clearHeavy(spell.owner);
    if (spell.kind == 3) clearSword(spell.owner);
    if (spell.kind == 4) {
      // Something else may have changed the flying speed since; leave it alone then.
      if (spell.owner.getAbilities().getFlyingSpeed() == spell.lastFlightSpeed) {
        spell
            .owner
            .getAbilities()
            .setFlyingSpeed(CloverValkyrieHandler.active(spell.owner) ? .03F : spell.oldFlightSpeed);
      }
      CloverTransformationServerHandler.updateDevilUnionFlight(spell.owner);
      spell.owner.onUpdateAbilities();
      // Brief slow falling so the player lands safely.
      spell.owner.fallDistance = 0;
      // The effect is added only for a living owner, so a death-triggered end gives no effect.
      if (spell.owner.isAlive()) {
        spell.owner.addEffect(
            new MobEffectInstance(
                MobEffects.SLOW_FALLING, 60, 0, false, false));
      }
    }
    send(spell, false);
  }

  private static void clearSword(ServerPlayer player) {
    // Removes every Gladiator stack in the inventory, not only the one this cast granted.
    for (int i = 0; i < player.getInventory().getContainerSize(); i++)
      if (player.getInventory().getItem(i).is(IxnetixModItems.HEAVY_INFIGHTING_GLADIATOR.get()))
        player.getInventory().setItem(i, ItemStack.EMPTY);
  }

  // -- Adaptation test replica ---------------------------------------------

  /** Whether the Dummy is running its Presence field. */
  public static boolean dummyPresenceActive(DummyEntity dummy) {
    return DUMMY_PRESENCES.containsKey(dummy.getUUID());
  }

  /**
   * A repeated call on an active dummy does nothing. Otherwise it records "gravity" under the
   * adaptation attribute key in the dummy's persistent data before starting.
   */
  public static void castDummyPresence(DummyEntity dummy) {
    if (dummyPresenceActive(dummy)) return;
    dummy.getPersistentData().putString("ixnetix_adaptation_attribute", "gravity");
    DummyPresence spell = new DummyPresence(dummy);
    DUMMY_PRESENCES.put(dummy.getUUID(), spell);
    sendDummy(spell, true);
  }

  public static void stopDummyPresence(DummyEntity dummy) {
    DummyPresence spell = DUMMY_PRESENCES.remove(dummy.getUUID());
    // Pressure is recomputed right after removal, so targets are released at once.
    if (spell != null) {refreshPressure();
      sendDummy(spell, false);}
  }

  /**
   * Same formula as pressureStrength, using the dummy's "mana" stat and no output factor. A stat
   * of 1200 against a 600-mana target gives 2 × 0.2 = 0.4.
   */
  private static double dummyPressure(DummyEntity dummy, LivingEntity target) {
    int defended =
        target instanceof Player player
            ? CloverProgressionData.maxMana(player)
            : target instanceof Mob mob ? CloverMobManaData.maxMana(mob) : 0;
    return Math.clamp(
        (double) CloverDummy.stat(dummy, "mana", 1200) / Math.max(1, defended) * .20,
        .02,
        1);
  }

  /**
   * Fixed 20-block radius from the dummy's feet, with line of sight checked from one block above
   * them. There is no runes alreadyHit filter, unlike targets.
   */
  private static List<LivingEntity> dummyTargets(DummyPresence spell) {
    DummyEntity dummy = spell.owner;
    Vec3 at = dummy.position();
    return dummy
        .level()
        .getEntitiesOfClass(
            LivingEntity.class,
            new AABB(at, at).inflate(21),
            target ->
                target.isAlive()
                    && !target.isSpectator()
                    && !(target instanceof ArmorStand)
                    && !CloverBlackCrescentHandler.friendly(dummy, target)
                    && !(target instanceof ServerPlayer player
                        && CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(player))
                    && target.getBoundingBox().getCenter().distanceToSqr(at)
                            <= Math.pow(20 + target.getBbWidth() / 2, 2)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, dummy.getUUID())
                        && dummy
                                .level()
                                .clip(
                                    new ClipContext(
                                        at.add(0, 1, 0),
                                        target.getBoundingBox().getCenter(),
                                        ClipContext.Block.COLLIDER,
                                        ClipContext.Fluid.NONE,
                                        dummy))
                                .getType()
                            == HitResult.Type.MISS);
  }

  /**
   * Always sends kind 1 at scale 1 with no fragments, so clients draw it as a Presence field. The
   * level is cast to ServerLevel, so this runs only server-side.
   */
  private static void sendDummy(DummyPresence spell, boolean active) {
    DummyEntity dummy = spell.owner;
    CloverGravityPayload payload =
        new CloverGravityPayload(
            spell.id,
            dummy.getUUID(),
            dummy.position(),
            dummy.getLookAngle(),
            active ? spell.age : -1,
            1,
            1);
    for (ServerPlayer player : ((ServerLevel) dummy.level()).players()) {
      if (player.distanceToSqr(dummy) < 16384)
        PacketDistributor.sendToPlayer(player, payload);
    }
  }

  public static void tickDummyPresence(DummyEntity dummy) {
    DummyPresence spell = DUMMY_PRESENCES.get(dummy.getUUID());
    if (spell == null) return;
    // Age increments inside the condition, so the presence stops on its 200th tick, when the dummy
    // dies, or when its DummyActive flag is cleared.
    if (!dummy.isAlive()
        || dummy.isRemoved()
        || !dummy.getPersistentData().getBoolean("DummyActive")
        || ++spell.age >= 200) {
      stopDummyPresence(dummy);
      return;
    }
    if (spell.age < 12) return;
    java.util.List<LivingEntity> in = dummyTargets(spell);
    ServerLevel level = (ServerLevel) dummy.level();
    // Same adaptation check as presence: fully adapted armour severs the dummy's field.
    for (LivingEntity entity : in) if (entity instanceof ServerPlayer jack
        && CloverSlashAdaptation.enabled(jack) && CloverSlashAdaptation.armor(jack)
        && CloverSlashAdaptation.progress(jack, "gravity") >= 100) {
      stopDummyPresence(dummy);
      level.sendParticles(
          ParticleTypes.SWEEP_ATTACK,
          jack.getX(),
          jack.getY() + 1,
          jack.getZ(),
          12,
          2,
          1,
          2,
          0);
      level.playSound(
          null,
          jack.blockPosition(),
          SoundEvents.PLAYER_ATTACK_SWEEP,
          SoundSource.PLAYERS,
          1.5F,
          .65F);
      return;
    }
    if (spell.age == 12)
      level.playSound(
          null,
          dummy.blockPosition(),
          SoundEvents.ANVIL_LAND,
          SoundSource.PLAYERS,
          .75F,
          .5F);
    // Same slow, downward force and broom dismount as presence. There is no terrain breaking,
    // projectile drag or XP.
    for (LivingEntity target : in) {
      double strength = dummyPressure(dummy, target);
      applyPressure(target, strength);if (strength >= .5 && target.getVehicle() instanceof BroomEntityEntity) target.stopRiding();
      Vec3 motion = target.getDeltaMovement();
      target.setDeltaMovement(
          motion.x * (1 - strength),
          Math.min(motion.y, -.10 - .65 * strength),
          motion.z * (1 - strength));      target.hurtMarked = true;
      target.fallDistance = 0;
      if (target instanceof Mob)
        target.move(MoverType.SELF, new Vec3(0, -.10 - .65 * strength, 0));
      if (spell.age % 20 == 0) {
        // Damage goes through CloverSlashAdaptation.areaHurt under the same flag as hit.
        DAMAGE.set(true);
        try {
          CloverSlashAdaptation.areaHurt(
              target,
              dummy.damageSources().indirectMagic(dummy, dummy),
              (float) (3.0 * strength),
              "gravity");
        } finally {
          DAMAGE.remove();
        }
      }
    }
    if (spell.age % 2 == 0) sendDummy(spell, true);
  }

  /** Ends every gravity spell the player owns and removes the Heavy Infighting modifiers. */
  public static void clear(ServerPlayer player) {
    // Snapshot because end removes from SPELLS. The Heavy modifiers are removed even when no kind
    // 2 spell is running.
    for (Spell spell : List.copyOf(SPELLS.values()))
      if (spell.owner == player) end(spell);
    clearHeavy(player);
  }

  /**
   * Spells tick first, then dummy presences, then pressure is recomputed from this tick's
   * positions and ages. Snapshots let spells end during the loops.
   */
  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    for (UUID id : List.copyOf(SPELLS.keySet())) tickSpell(id);
    for (DummyPresence spell : List.copyOf(DUMMY_PRESENCES.values()))
      tickDummyPresence(spell.owner);
    refreshPressure();
  }

  /**
   * A player who leaves loses every gravity spell they own.
   */
  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) clear(player);
  }

  /**
   * Only ServerPlayer deaths clear spells; other entities are skipped.
   */
  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) clear(player);
  }

  /**
   * The level check in tickSpell would also end them next tick; this ends them at once.
   */
  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) clear(player);
  }

  /**
   * Ends everything so modifiers, items and flight abilities are restored before shutdown, then
   * clears the flag on the stopping thread.
   */
  @SubscribeEvent
  public static void stop(ServerStoppingEvent event) {
    for (Spell spell : List.copyOf(SPELLS.values())) end(spell);
    for (DummyPresence spell : List.copyOf(DUMMY_PRESENCES.values())) stopDummyPresence(spell.owner);
    DAMAGE.remove();
  }
}
