/*
 * Boss-style mob extending YunoRoyalKnightEntity that gains four wind spells (ids 6 to 9) while a
 * spirit dive is active, plus a timed dance state in which it teleports aside from incoming
 * projectiles and melee hits. selectSpell picks a spell, beginCast gates it, tickSpecialCast
 * drives the Zephyr lunge during windup, and releaseSpecialSpell applies the effect. On the
 * server, aiStep counts down the dance and dodge timers. tickVersion scans for projectiles and
 * hurt intercepts hits, and both route to tryDanceDodge, which spends mana, teleports and
 * alternates sides. Dance state is not saved, so loading clears it.
 */
package net.ixnetix.entity;

import java.util.Optional;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverHushedDanceServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class YunoElfReincarnationEntity extends YunoRoyalKnightEntity
{
  /**
   * Ids of the dive-only spells; maximumSpell raises its ceiling from 4 to DANCE only while
   * spiritDive holds.
   */
  public static final int ZEPHYR = 6;
  public static final int WIND_COUNTER = 7;
  public static final int TEMPEST = 8;
  public static final int DANCE = 9;

  /**
   * Remaining dance ticks, counted down in aiStep; the dance only counts as active through
   * hushedDance, which also requires spiritDive.
   */
  private int danceTicks;
  /**
   * Ticks until another dodge is allowed; set to dodgeInterval after each dodge and after loading.
   */
  private int dodgeCooldown;
  /**
   * Either 1 or -1, flipped after each successful dodge and passed to safeStep so consecutive
   * dodges alternate sides.
   */
  private int dodgeSide = 1;

  /**
   * Mana spent per dodge; tryDanceDodge refuses when currentMana is below this.
   */
  protected int dodgeCost() { return 45; }

  protected int dodgeInterval() { return 26; }

  public YunoElfReincarnationEntity(EntityType<? extends YunoElfReincarnationEntity> type, Level level)
  { super(type, level); mana = CloverMobManaData.maxMana(this); }

  @Override protected boolean naturalFlight() { return true; }
  @Override public double manaZoneRange() { return 26.0; }
  @Override protected int zoneUpkeep() { return 10; }
  @Override protected int skinUpkeep() { return 8; }
  @Override protected float skinPhysicalReduction() { return 0.06F; }
  @Override protected float skinMagicReduction() { return 0.18F; }
  @Override protected boolean doubleSpiritStorm() { return true; }
  @Override protected int diveDuration() { return 600; }
  @Override protected int diveRest() { return 400; }
  @Override protected int diveUpkeep() { return 3; }

  @Override protected int maximumSpell()
  { return spiritDive() ? DANCE : 4; }

  @Override public int castWindup(int spell)
  {
    // Spells not listed take the parent windup minus 4 with a floor of 10, e.g. parent 20 gives 16
    // and parent 12 gives 10.
    return spell == TEMPEST ? 28 : spell == DANCE ? 20 : spell == ZEPHYR ? 12
        : spell == WIND_COUNTER ? 16 : Math.max(10, super.castWindup(spell) - 4);
  }

  @Override protected int castManaCost(int spell)
  {
    return spell == TEMPEST ? 280 : spell == DANCE ? 200 : spell == ZEPHYR ? 60
        : spell == WIND_COUNTER ? 160 : super.castManaCost(spell);
  }

  @Override protected int recoveryTicks() { return 12; }

  @Override protected int cooldownTicks(int spell)
  {
    // Spell 4 has a fixed 600; other unlisted spells take the parent cooldown minus 20 with a
    // floor of 30, e.g. 45 gives 30.
    return spell == TEMPEST ? 420 : spell == DANCE ? 480 : spell == ZEPHYR ? 45
        : spell == WIND_COUNTER ? 200 : spell == 4 ? 600 : Math.max(30, super.cooldownTicks(spell) - 20);
  }

  @Override public boolean beginSpiritDive()
  {
    if (!super.beginSpiritDive()) return false;
    // Equipped only when the parent accepted the dive; drop chance 0 keeps it from dropping.
    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.SPIRIT_OF_ZEPHYR.get()));
    setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    return true;
  }

  @Override protected void endDive()
  {
    // Clearing the dance here sends clients a zero-duration dance sync if one was running.
    stopDance();
    super.endDive();
    // Only the spirit item is removed, so any other held item stays.
    if (getMainHandItem().is(IxnetixModItems.SPIRIT_OF_ZEPHYR.get()))
      setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
  }

  @Override public boolean beginCast(int spell, LivingEntity target)
  {
    // Tempest needs the target within 24 blocks and not already bound by it; Dance cannot restart
    // while running; all wind spells need an active dive and no mount.
    if (spell == TEMPEST && (distanceTo(target) > 24.0F || CloverLiableTempestServerHandler.isBound(target))) return false;
    if (spell == DANCE && hushedDance()) return false;
    if (spell >= ZEPHYR && spell <= DANCE && (!spiritDive() || isPassenger())) return false;
    return super.beginCast(spell, target);
  }

  @Override protected int selectSpell(LivingEntity target, double distance)
  {
    if (spiritDive() && !isPassenger())
    {
      // Checks run in priority order. Dance fires when the target is under 10 blocks away, health
      // is below 70% (147 of the default 210), or a mob hurt it within the last 60 ticks.
      if (!hushedDance() && spellReady(DANCE) && (distance < 10.0 || getHealth() < getMaxHealth() * 0.7F
          || (getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 60))) return DANCE;
      if (spellReady(TEMPEST) && distance > 6.0 && distance < 22.0 && !CloverLiableTempestServerHandler.isBound(target))
        return TEMPEST;
      // Wind Counter needs at least two damageable, visible entities within 5 blocks of the
      // bounding box.
      if (spellReady(WIND_COUNTER) && level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5.0),
          entity -> canDamageTarget(entity) && hasLineOfSight(entity)).size() >= 2) return WIND_COUNTER;
      if (distance < 8.0 && spellReady(ZEPHYR)) return ZEPHYR;
    }
    return super.selectSpell(target, distance);
  }

  @Override protected void evade(LivingEntity target)
  {
    // The parent's evasion runs only outside a dive.
    if (!spiritDive()) super.evade(target);
  }

  @Override protected void positionForCast(LivingEntity target, double distance)
  {
    // While diving and subject to gravity, it walks in at speed 1.25 when the target is 3 to 10
    // blocks away, skipping the parent positioning.
    if (!isNoGravity() && spiritDive() && distance > 3.0 && distance < 10.0)
    {
      getNavigation().moveTo(target, 1.25);
      return;
    }
    super.positionForCast(target, distance);
  }

  @Override protected void tickSpecialCast(ServerLevel level, LivingEntity target, int spell, int time)
  {
    super.tickSpecialCast(level, target, spell, time);
    if (spell != ZEPHYR) return;
    if (!spiritDive()) return;
    // Zephyr lunge: while time is below 8 and the target is over 2.6 blocks away, it dashes 0.65
    // per tick toward it. On the ground it keeps vertical velocity, and it moves only if the
    // shifted box is collision-free. Later in the windup, horizontal motion is zeroed so the
    // strike lands in place.
    if (time < 8 && distanceTo(target) > 2.6)
    {
      Vec3 delta = target.position().subtract(position());
      Vec3 motion = delta.normalize().scale(0.65);
      if (onGround()) motion = new Vec3(motion.x, getDeltaMovement().y, motion.z);
      if (level.noCollision(this, getBoundingBox().move(motion)))
      {
        setDeltaMovement(motion);
        hasImpulse = true;
      }
    }
    else if (time <= castWindup(spell)) setDeltaMovement(new Vec3(0.0, getDeltaMovement().y, 0.0));
  }

  @Override protected void releaseSpecialSpell(ServerLevel level, LivingEntity target, int spell)
  {
    // A dive that ended during windup cancels every release.
    if (!spiritDive()) return;
    if (spell == TEMPEST)
    {
      // Range and damageability are rechecked because the target can move during the 28-tick
      // windup.
      if (distanceTo(target) <= 24.0F && canDamageTarget(target))
        CloverLiableTempestServerHandler.cast(this, target);
      return;
    }
    if (spell == DANCE)
    {
      // The dance lasts 200 ticks; from and to are both the current position because no step
      // occurs.
      danceTicks = 200;
      CloverHushedDanceServerHandler.sync(this, position(), position(), danceTicks, false);
      return;
    }
    if (spell == ZEPHYR)
    {
      swing(InteractionHand.MAIN_HAND, true);
      level.sendParticles(ParticleTypes.SWEEP_ATTACK,
          getX() + getLookAngle().x * 1.7, getY() + 1.0, getZ() + getLookAngle().z * 1.7,
          1, 0.0, 0.0, 0.0, 0.0);
      // Zephyr hits only within 4 blocks, with line of sight, and when the cocoon handler allows a
      // spell hit from this caster.
      if (distanceTo(target) < 4.0F && canDamageTarget(target) && hasLineOfSight(target)
          && CloverBlackCocoonServerHandler.canSpellHit(target, getUUID()))
      {
        // attack damage without the held item's base damage bonus
        AttributeInstance attack = new AttributeInstance(Attributes.ATTACK_DAMAGE, attribute -> { });
        // The copy takes base value and modifiers, so removing the item modifier leaves the
        // entity's own attribute untouched.
        attack.replaceFrom(getAttribute(Attributes.ATTACK_DAMAGE));
        attack.removeModifier(Item.BASE_ATTACK_DAMAGE_ID);
        // Recorded as last hurt mob only when the hit is accepted.
        if (target.hurt(damageSources().mobAttack(this), (float)attack.getValue())) setLastHurtMob(target);
      }
      return;
    }
    if (spell == WIND_COUNTER)
    {
      // 24 gust particles spaced pi/12 (15 degrees) apart on a 3-block ring.
      for (int i = 0; i < 24; ++i)
      {
        double angle = i * Math.PI / 12.0;
        level.sendParticles(ParticleTypes.GUST, getX() + Math.cos(angle) * 3.0, getY() + 1.0,
            getZ() + Math.sin(angle) * 3.0, 1, 0.0, 0.0, 0.0, 0.0);
      }
      // The inflated box is a cube; the squared-distance test below 25 trims it to a 5-block
      // radius between positions.
      for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5.0),
          entity -> canDamageTarget(entity) && hasLineOfSight(entity) && distanceToSqr(entity) < 25.0))
      {
        if (!CloverBlackCocoonServerHandler.canSpellHit(victim, getUUID())) continue;
        // Only victims that actually took the 8 damage are knocked back, 0.7 outward and 0.18 up;
        // hurtMarked pushes the new velocity to clients.
        if (!victim.hurt(damageSources().indirectMagic(this, this), 8.0F)) continue;
        Vec3 away = victim.position().subtract(position()).normalize();
        victim.push(away.x * 0.7, 0.18, away.z * 0.7);
        victim.hurtMarked = true;
      }
    }
  }

  /**
   * Leftover ticks after a dive ends do not count as dancing.
   */
  public boolean hushedDance() { return danceTicks > 0 && spiritDive(); }

  @Override public void aiStep()
  {
    if (!level().isClientSide())
    {
      if (dodgeCooldown > 0) --dodgeCooldown;
      // The decrement sits inside the test. The dance stops when it reaches zero, or earlier if AI
      // is off, the entity is dead, the dive ended, or dark binding holds it.
      if (danceTicks > 0 && (--danceTicks == 0 || isNoAi() || !isAlive()
          || !spiritDive() || CloverDarkBindingServerHandler.isBound(this))) stopDance();
    }
    super.aiStep();
  }

  @Override protected void tickVersion(ServerLevel level, LivingEntity target)
  {
    super.tickVersion(level, target);
    if (!hushedDance()) return;
    // Clients are resynced every 5 ticks while dancing.
    if (tickCount % 5 == 0) CloverHushedDanceServerHandler.sync(this, position(), position(), danceTicks, false);
    if (dodgeCooldown > 0 || castAction() != 0) return;

    // Projectiles from owners it cannot damage are ignored. Those moving under 0.1 per tick
    // (length squared below 0.01) or out of sight are skipped. A dodge is tried when the path over
    // the next three ticks of motion crosses the box grown by 0.6; the scan ends after the first
    // successful dodge.
    for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, getBoundingBox().inflate(10.0),
        entity -> entity.isAlive() && entity.getOwner() != this))
    {
      if (projectile.getOwner() instanceof LivingEntity owner && !canDamageTarget(owner)) continue;
      Vec3 motion = projectile.getDeltaMovement();
      if (motion.lengthSqr() < 0.01 || !hasLineOfSight(projectile)) continue;
      if (getBoundingBox().inflate(0.6).clip(projectile.position(), projectile.position()
          .add(motion.scale(3.0))).isPresent() && tryDanceDodge(motion)) return;
    }
  }

  public boolean tryDanceDodge(Vec3 incoming)
  {
    // Every blocking condition is checked before any mana is spent.
    if (!(level() instanceof ServerLevel) || !hushedDance() || isNoAi() || !isAlive()
        || isPassenger() || dodgeCooldown > 0 || castAction() != 0 || currentMana() < dodgeCost()
        || CloverDarkBindingServerHandler.isBound(this) || CloverLiableTempestServerHandler.isBound(this)) return false;
    Optional<Vec3> destination = CloverHushedDanceServerHandler.safeStep(this, incoming, dodgeSide);
    // An empty destination means no safe step, so the dodge fails with no cost.
    if (destination.isEmpty()) return false;
    Vec3 from = position();
    Vec3 to = destination.get();
    mana -= dodgeCost();
    // Navigation stops so an old path does not pull it back. Velocity is zeroed after the
    // teleport, and hurtMarked sends it to clients.
    getNavigation().stop();
    teleportTo(to.x, to.y, to.z);
    setDeltaMovement(Vec3.ZERO);
    hurtMarked = true;
    dodgeCooldown = dodgeInterval();
    dodgeSide = -dodgeSide;
    // A 12-tick sync carrying both endpoints and the true flag, unlike the stationary dance syncs.
    CloverHushedDanceServerHandler.sync(this, from, to, 12, true);
    return true;
  }

  @Override public boolean hurt(DamageSource source, float amount)
  {
    Entity direct = source.getDirectEntity();
    boolean melee = source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.PLAYER_ATTACK)
        || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    // A dodge cancels only positive melee or projectile damage with a direct entity, excluding
    // explosions and invulnerability-bypassing damage. The incoming direction runs from the
    // attacker to this entity, and returning false drops the hit.
    if (amount > 0.0F && direct != null && !source.is(DamageTypeTags.IS_EXPLOSION)
        && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
        && (melee || source.is(DamageTypeTags.IS_PROJECTILE))
        && tryDanceDodge(position().subtract(direct.position()))) return false;
    return super.hurt(source, amount);
  }

  private void stopDance()
  {
    // The zero sync is sent only when a dance was running.
    if (danceTicks > 0) CloverHushedDanceServerHandler.sync(this, position(), position(), 0, false);
    danceTicks = 0;
  }

  @Override public void readAdditionalSaveData(CompoundTag tag)
  {
    super.readAdditionalSaveData(tag);
    // After loading, the dance is off and the first dodge waits a full interval of 26 ticks.
    danceTicks = 0;
    dodgeCooldown = dodgeInterval();
  }

  public static AttributeSupplier.Builder createAttributes()
  {
    return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 210.0).add(Attributes.MOVEMENT_SPEED, 0.38)
        .add(Attributes.ARMOR, 10.0).add(Attributes.ARMOR_TOUGHNESS, 0.0)
        .add(Attributes.ATTACK_DAMAGE, 12.0).add(Attributes.FOLLOW_RANGE, 40.0)
        .add(Attributes.KNOCKBACK_RESISTANCE, 0.3).add(Attributes.STEP_HEIGHT, 1.0);
  }

  public static void init(RegisterSpawnPlacementsEvent event)
  {
    // REPLACE overrides any existing placement for this type; spawn checks go through
    // CloverYunoSpawning.
    event.register(IxnetixModEntities.YUNO_ELF_REINCARNATION.get(),
        SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        (type, world, reason, pos, random) -> CloverYunoSpawning.check(type, world, reason, pos, random),
        RegisterSpawnPlacementsEvent.Operation.REPLACE);
  }
}
