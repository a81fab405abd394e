/*
 * Runs a toggled movement buff on the server, stored as a boolean in the player's persistent data.
 * While it is on, each tick keeps transient speed, jump, step-height and safe-fall modifiers in
 * place. Every 20 ticks, the walked, sprinted and crouched distance gained since a stored baseline
 * is turned into progression XP. The buff switches off on death, when the active magic is not
 * lightning, and on login, respawn or logout. Each change is sent to the player and to those
 * tracking them, and login and start-tracking push the states the viewer needs.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverThunderGodBootsServerHandler {
   /**
    * The methods below use these key strings as literals rather than these constants, so a renamed
    * key must be changed in both places.
    */
   private static final String ACTIVE_KEY = "ixnetix_thunder_god_boots_active";
   private static final String DISTANCE_KEY = "ixnetix_thunder_boots_practice_cm";
   private static final ResourceLocation SPEED_ID = id("thunder_god_boots_speed");
   private static final ResourceLocation JUMP_ID = id("thunder_god_boots_jump");
   private static final ResourceLocation STEP_ID = id("thunder_god_boots_step");
   private static final ResourceLocation SAFE_FALL_ID = id("thunder_god_boots_safe_fall");
   private static final double BASE_SPEED_BONUS = 0.45D;
   private static final double SPEED_BONUS_PER_LEVEL = 0.05D;

   private CloverThunderGodBootsServerHandler() {
   }

   public static void toggle(ServerPlayer player) {
      // Passing sync as true sends the new state at once; the message reads isActive after the
      // change, so it reports the state just set.
      setActive(player, !isActive(player), true);
      player.displayClientMessage(Component.literal(isActive(player) ? "Thunder God's Boots: Active" : "Thunder God's Boots: Dismissed"), true);
   }

   public static boolean isActive(Player player) {
      return player != null && player.getPersistentData().getBoolean("ixnetix_thunder_god_boots_active");
   }

   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // This check runs before the XP step, so a buff that must end removes its modifiers and
         // clears its baseline without crediting the last partial second.
         if (isActive(player)
               && (!player.isAlive() || !"lightning".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player))))) {
            setActive(player, false, true);
            return;
         }

         // Runs once every 20 ticks of the player's own tick counter.
         if (isActive(player) && player.tickCount % 20 == 0) {
            CompoundTag data = player.getPersistentData();
            long distance = groundDistance(player);
            // With no stored baseline, previous equals distance, so the first pass yields zero
            // blocks and only stores a baseline.
            long previous = data.contains("ixnetix_thunder_boots_practice_cm") ? data.getLong("ixnetix_thunder_boots_practice_cm") : distance;
            // Converts whole centimetres to whole blocks; the max guard keeps a stat that went
            // down from giving negative XP. Example: previous 1000, distance 1350 gives 350 cm,
            // which is 3 blocks.
            long blocks = Math.max(0L, distance - previous) / 100L;
            if (blocks > 0L) {
               // XP is capped at 10 blocks per pass.
               CloverSpellProgressionData.addBootsTravelXp(player, (int)Math.min(10L, blocks));
            }

            // Keeps the sub-block remainder: for 1350 and 1000 the baseline becomes 1300, so the
            // leftover 50 cm counts next time. Blocks above the cap of 10 are still consumed and
            // give no XP.
            data.putLong("ixnetix_thunder_boots_practice_cm", distance - Math.max(0L, distance - previous) % 100L);
         }

         // Reapplied every tick so the speed bonus follows spell level changes; apply only
         // rebuilds a modifier whose values differ.
         applyModifiers(player, isActive(player));
      }
   }

   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Clears without syncing, then syncs once, so only one packet is sent.
         setActive(player, false, false);
         sync(player);

         // Sends every online player's current state, the newcomer's own included, to the player
         // who just joined.
         for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            syncTo(player, other);
         }
      }
   }

   @SubscribeEvent
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         setActive(player, false, true);
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         setActive(player, false, true);
      }
   }

   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
         syncTo(viewer, target);
      }
   }

   /**
    * The stats are added as long values, so large totals do not overflow int. Other stats, such as
    * swimming or flying, are not counted.
    */
   private static long groundDistance(ServerPlayer player) {
      ServerStatsCounter stats = player.getStats();
      StatType<ResourceLocation> custom = Stats.CUSTOM;
      return (long)stats.getValue(custom.get(Stats.WALK_ONE_CM))
         + stats.getValue(custom.get(Stats.SPRINT_ONE_CM))
         + stats.getValue(custom.get(Stats.CROUCH_ONE_CM));
   }

   /**
    * Activating records the current distance as the XP baseline, and deactivating drops it, so
    * distance covered while off never earns XP.
    */
   private static void setActive(ServerPlayer player, boolean active, boolean sync) {
      CompoundTag data = player.getPersistentData();
      if (active) {
         data.putLong("ixnetix_thunder_boots_practice_cm", groundDistance(player));
      } else {
         data.remove("ixnetix_thunder_boots_practice_cm");
      }
      if (active) {
         data.putBoolean("ixnetix_thunder_god_boots_active", true);
      } else {
         data.remove("ixnetix_thunder_god_boots_active");
      }

      applyModifiers(player, active);
      if (sync) {
         sync(player);
      }

      if (active) {
         ServerLevel level = player.serverLevel();
         // The activation sound plays only when switching on.
         level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.0F, 1.72F);
      }
   }

   private static void applyModifiers(ServerPlayer player, boolean active) {
      // The spell level is read on each call, so the speed amount follows the current level.
      int spellLevel = CloverSpellProgressionData.level(player, "Thunder God's Boots");
      apply(player.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, active, speedBonus(spellLevel), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
      apply(player.getAttribute(Attributes.JUMP_STRENGTH), JUMP_ID, active, 0.35D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
      apply(player.getAttribute(Attributes.STEP_HEIGHT), STEP_ID, active, 0.55D, AttributeModifier.Operation.ADD_VALUE);
      apply(player.getAttribute(Attributes.SAFE_FALL_DISTANCE), SAFE_FALL_ID, active, 3.0D, AttributeModifier.Operation.ADD_VALUE);
   }

   /**
    * Level 1 or lower gives 0.45; level 5 gives 0.45 + 4 × 0.05 = 0.65. As a total multiplier,
    * 0.65 makes the final speed 1.65 times its value.
    */
   public static double speedBonus(int spellLevel) {
      return 0.45D + Math.max(0, spellLevel - 1) * 0.05D;
   }

   /**
    * A null attribute is skipped. The modifier is rebuilt only when it is missing, its amount
    * differs by 1e-4 or more, or its operation differs, which avoids churning it every tick.
    */
   private static void apply(AttributeInstance attribute, ResourceLocation id, boolean active, double amount, AttributeModifier.Operation operation) {
      if (attribute != null) {
         if (!active) {
            attribute.removeModifier(id);
         } else {
            AttributeModifier current = attribute.getModifier(id);
            if (current == null || Math.abs(current.amount() - amount) >= 1.0E-4D || current.operation() != operation) {
               attribute.removeModifier(id);
               attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
            }
         }
      }
   }

   private static void sync(ServerPlayer player) {
      // Sends the player's state to the player and to every player tracking them.
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverThunderGodBootsSyncPayload(player.getUUID(), isActive(player)), new CustomPacketPayload[0]);
   }

   private static void syncTo(ServerPlayer viewer, ServerPlayer target) {
      // Sends only the target's state, and only to the one viewer.
      PacketDistributor.sendToPlayer(viewer, new CloverThunderGodBootsSyncPayload(target.getUUID(), isActive(target)), new CustomPacketPayload[0]);
   }

   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("ixnetix", path);
   }
}
