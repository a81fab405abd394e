/*
 * Heals a demon_beast caster over time after its first spell. cast validates the player, computes
 * a total heal and stores a Growth holding an eighth of it. The server tick then heals every five
 * ticks for forty ticks, stops early on full health or an invalid state, and resends the remaining
 * time every ten ticks. Anti-magic sword or spell damage writes a persistent-data deadline that
 * blocks regrowth for 160 ticks and cancels any active growth. Tracking, logout and dimension
 * events keep watching clients and the map consistent.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHydrasRegrowth {
  /**
   * Forty ticks, giving pulses at elapsed 5, 10, … 40.
   */
  public static final int DURATION = 8 * 5;
  // Persistent-data key holding the game time until which anti magic blocks regrowth
  private static final String WOUND = "ixnetix_hydra_anti_magic_until";
  /**
   * Stores the owner, start game time and per-pulse heal amount.
   */
  private record Growth(ServerPlayer owner, long start, float pulse) {}
  private static final Map<UUID, Growth> ACTIVE = new HashMap<>();

  /**
   * Only spell index 0 of the demon_beast magic counts.
   */
  public static boolean matches(int magic, int spell) {
    return "demon_beast".equals(CloverMagicData.magicId(magic)) && spell == 0;
  }

  public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.getUUID()); }
  /**
   * An absent key reads as 0, so a player never wounded is never blocked.
   */
  public static boolean wounded(ServerPlayer player) { return player.getPersistentData().getLong(WOUND) > player.level().getGameTime(); }

  public static boolean ready(ServerPlayer player, boolean message) {
    // Reasons are checked in order, active before wounded before full health; the message goes to
    // the action bar.
    String why = active(player) ? "Hydra's Regrowth is already active"
        : wounded(player) ? "Anti Magic is preventing regrowth"
        : player.getHealth() >= player.getMaxHealth() ? "Already at full health" : null;
    if (why != null && message) player.displayClientMessage(Component.literal(why), true);
    return why == null;
  }

  public static void cast(ServerPlayer player, float output) {
    if (!player.isAlive() || player.isSpectator() || CloverRestraintGate.blocked(player)
        || !matches(CloverMagicServerHandler.getActiveMagicType(player), 0)
        || !ready(player, false)) return;
    // Five percent more per level above 1, e.g. level 5 gives 1.2.
    double mastery = 1.0 + .05 * (CloverSpellProgressionData.level(player, "Hydra's Regrowth") - 1);
    // With max health 20, output 4 and mastery 1: max(12, 10) times sqrt 4 gives 24, capped to 15,
    // so each pulse heals 1.875.
    float heal = Math.min(player.getMaxHealth() * .75f, Math.max(12f,
        player.getMaxHealth() * .5f) * (float) (mastery * Math.sqrt(Math.clamp(output, 1f, 5f))));
    // The total heal is spread over eight pulses, one every five ticks
    ACTIVE.put(player.getUUID(), new Growth(player, player.level().getGameTime(), heal / 8f));
    send(player, DURATION);
    player.serverLevel().playSound(null, player.blockPosition(),
        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, .8f, .7f);
  }

  private static void send(ServerPlayer player, int ticks) {
    // Sends to the caster and everyone tracking them.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
        new CloverHydraPayload(player.getUUID(), ticks), new CustomPacketPayload[0]);
  }

  public static void stop(ServerPlayer player) {
    // Only an actual removal sends the zero-tick end packet.
    if (ACTIVE.remove(player.getUUID()) != null) send(player, 0);
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // Copy because stop removes entries during the loop.
    for (Growth growth : List.copyOf(ACTIVE.values())) {
      ServerPlayer player = growth.owner();
      // Skips growths that belong to a different server instance.
      if (player.server != event.getServer()) continue;
      long elapsed = player.level().getGameTime() - growth.start();
      if (!player.isAlive() || player.hasDisconnected()
          || player.isSpectator() || wounded(player) || CloverRestraintGate.blocked(player)
          || !matches(CloverMagicServerHandler.getActiveMagicType(player), 0)) {
        stop(player); continue;
      }
      // A pulse suppressed by CloverSharedCast is lost, not deferred.
      if (elapsed > 0 && elapsed <= DURATION && elapsed % 5 == 0
          && !CloverSharedCast.suppressesRegrowth(player)) player.heal(growth.pulse());
      // Ends at 40 ticks or full health; otherwise refreshes clients every tenth tick, including
      // elapsed 0.
      if (elapsed >= DURATION || player.getHealth() >= player.getMaxHealth()) stop(player);
      else if (elapsed % 10 == 0) send(player, (int) (DURATION - elapsed));
    }
  }

  @SubscribeEvent
  public static void hurt(LivingDamageEvent.Post event) {
    // Post event, so only damage that actually landed counts.
    if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0) return;
    DamageSource source = event.getSource();
    Entity direct = source.getDirectEntity();
    boolean melee = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
        || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    // A melee hit counts when the attacker dealt it directly while holding a weapon
    // isAntiMagicWeapon accepts.
    boolean sword = melee && source.getEntity() instanceof LivingEntity attacker
        && direct == attacker
        && CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(attacker.getMainHandItem());
    // A magic source, or one whose direct entity is not living such as a projectile, counts when
    // its attribute is anti_magic.
    boolean spell = (CloverStarInfusion.magic(source) || direct != null && !(direct instanceof LivingEntity))
        && "anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source));
    if (!sword && !spell) return;
    // Blocks regrowth for 160 ticks from now.
    player.getPersistentData().putLong(WOUND, player.level().getGameTime() + 8 * 20);
    stop(player);
    CloverDemonBeastCasting.clear(player);
  }

  @SubscribeEvent
  public static void track(PlayerEvent.StartTracking event) {
    if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
    if (event.getTarget() instanceof ServerPlayer player) {
      Growth growth = ACTIVE.get(player.getUUID());
      if (growth != null) PacketDistributor.sendToPlayer(viewer, new CloverHydraPayload(player.getUUID(),
          (int) Math.max(0, DURATION - (player.level().getGameTime() - growth.start()))),
          new CustomPacketPayload[0]);
    }
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) stop(player);
  }

  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) stop(player);
  }

  /**
   * Drops all state when the server stops, without sending packets.
   */
  @SubscribeEvent public static void end(ServerStoppedEvent event) { ACTIVE.clear(); }
}
