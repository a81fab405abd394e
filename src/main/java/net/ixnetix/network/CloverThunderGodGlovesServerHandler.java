/*
 * Runs a toggled melee buff on the server, stored as a boolean in the player's persistent data.
 * While it is on, each tick keeps a +1 entity interaction range modifier and a flat attack damage
 * modifier that grows with spell level. Melee hits by an active player grant damage-based XP and
 * draw a claw-shaped slash of dust particles with a thunder sound. It switches off on death, when
 * the active magic is not lightning, and on login, respawn or logout. Changes are sent to the
 * player and their trackers, and login and start-tracking push the states a viewer needs.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverThunderGodGlovesServerHandler {
   /**
    * The methods below use this key as a literal rather than this constant, so a rename must be
    * made in both places.
    */
   private static final String ACTIVE_KEY = "ixnetix_thunder_god_gloves_active";
   private static final ResourceLocation REACH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "thunder_god_gloves_reach");
   private static final ResourceLocation DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "thunder_god_gloves_damage");
   private static final double REACH_BONUS = 1.0D;
   private static final double BASE_FLAT_DAMAGE_BONUS = 5.0D;
   private static final double FLAT_DAMAGE_PER_LEVEL = 0.5D;
   /**
    * Dust colours are RGB components in the range 0 to 1, followed by the particle scale.
    */
   private static final DustParticleOptions ELECTRIC_BLUE = new DustParticleOptions(new Vector3f(0.24F, 0.86F, 1.0F), 1.15F);
   private static final DustParticleOptions ELECTRIC_WHITE = new DustParticleOptions(new Vector3f(0.9F, 0.99F, 1.0F), 0.85F);

   private CloverThunderGodGlovesServerHandler() {
   }

   public static void toggle(ServerPlayer player) {
      setActive(player, !isActive(player), true);
      // The message reads isActive after the toggle, so it reports the new state.
      player.displayClientMessage(Component.literal(isActive(player) ? "Thunder God's Gloves: Active" : "Thunder God's Gloves: Dismissed"), true);
   }

   public static boolean isActive(Player player) {
      return player != null && player.getPersistentData().getBoolean("ixnetix_thunder_god_gloves_active");
   }

   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // This check runs first, so a buff that must end has its modifiers removed by setActive
         // before the per-tick reapply below.
         if (isActive(player)
               && (!player.isAlive() || !"lightning".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player))))) {
            setActive(player, false, true);
            return;
         }

         // Reapplied each tick so the damage bonus follows spell level changes.
         applyReachModifier(player, isActive(player));
         applyDamageModifier(player, isActive(player));
      }
   }

   @SubscribeEvent
   public static void onMeleeDamage(LivingDamageEvent.Post event) {
      // Requires damage above zero, a player attacker hitting someone other than themselves with a
      // player attack, and an active buff. XP is based on the damage actually dealt.
      if (!(event.getNewDamage() <= 0.0F)
            && event.getSource().getEntity() instanceof ServerPlayer attacker
            && event.getEntity() instanceof LivingEntity target
            && target != attacker
            && event.getSource().is(DamageTypes.PLAYER_ATTACK)
            && isActive(attacker)) {
         CloverSpellProgressionData.addDamageXp(attacker, "Thunder God's Gloves", event.getNewDamage());
         spawnClawImpact(attacker.serverLevel(), attacker, target);
      }
   }

   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Clears without syncing, then syncs once, so only one packet goes out.
         setActive(player, false, false);
         sync(player);

         // Sends every online player's current state, the joining player's own included, to the
         // joining player.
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
      // When a player starts tracking another player, only that target's state is sent to them.
      if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
         syncTo(viewer, target);
      }
   }

   private static void setActive(ServerPlayer player, boolean active, boolean sync) {
      CompoundTag data = player.getPersistentData();
      if (active) {
         data.putBoolean("ixnetix_thunder_god_gloves_active", true);
      } else {
         data.remove("ixnetix_thunder_god_gloves_active");
      }

      applyReachModifier(player, active);
      applyDamageModifier(player, active);
      if (sync) {
         sync(player);
      }

      if (active) {
         ServerLevel level = player.serverLevel();
         level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.8F, 1.55F);
      }
   }

   /**
    * Level 1 or lower gives 5.0; level 7 gives 5.0 + 6 × 0.5 = 8.0 added attack damage.
    */
   public static double flatDamageBonus(int spellLevel) {
      return 5.0D + Math.max(0, spellLevel - 1) * 0.5D;
   }

   private static void applyDamageModifier(ServerPlayer player, boolean active) {
      AttributeInstance damage = player.getAttribute(Attributes.ATTACK_DAMAGE);
      if (damage != null) {
         if (!active) {
            damage.removeModifier(DAMAGE_MODIFIER_ID);
         } else {
            double amount = flatDamageBonus(CloverSpellProgressionData.level(player, "Thunder God's Gloves"));
            AttributeModifier existing = damage.getModifier(DAMAGE_MODIFIER_ID);
            // Only the amount is compared, because this modifier is always built as ADD_VALUE. The
            // modifier is rebuilt only when it is missing or off by 1e-4 or more.
            if (existing == null || Math.abs(existing.amount() - amount) >= 1.0E-4D) {
               damage.removeModifier(DAMAGE_MODIFIER_ID);
               damage.addOrUpdateTransientModifier(new AttributeModifier(DAMAGE_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_VALUE));
            }
         }
      }
   }

   private static void applyReachModifier(ServerPlayer player, boolean active) {
      AttributeInstance reach = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
      if (reach != null) {
         if (!active) {
            reach.removeModifier(REACH_MODIFIER_ID);
         } else {
            AttributeModifier existing = reach.getModifier(REACH_MODIFIER_ID);
            // The reach bonus is fixed at 1.0, so after the first add this check stays false until
            // the modifier is removed.
            if (existing == null || Math.abs(existing.amount() - 1.0D) >= 1.0E-4D) {
               reach.removeModifier(REACH_MODIFIER_ID);
               reach.addOrUpdateTransientModifier(new AttributeModifier(REACH_MODIFIER_ID, 1.0D, AttributeModifier.Operation.ADD_VALUE));
            }
         }
      }
   }

   private static void spawnClawImpact(ServerLevel level, ServerPlayer attacker, LivingEntity target) {
      // Builds a frame around the target: forward points from the attacker's eyes to the target's
      // centre, and right and up lie across it.
      Vec3 center = target.getBoundingBox().getCenter();
      Vec3 forward = center.subtract(attacker.getEyePosition());
      // If the eye and the centre almost coincide, the look direction is used so that normalize
      // has a usable vector.
      if (forward.lengthSqr() < 1.0E-5D) {
         forward = attacker.getLookAngle();
      }
      forward = forward.normalize();
      Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
      // A forward pointing straight up or down makes the cross product with world-up near zero, so
      // +X is used as right instead.
      if (right.lengthSqr() < 1.0E-5D) {
         right = new Vec3(1.0D, 0.0D, 0.0D);
      }
      right = right.normalize();
      Vec3 up = right.cross(forward).normalize();

      // Five parallel claw lines set 0.16 apart along right, from -0.32 to 0.32, with 11 points
      // each, make 55 particles in all.
      for (int claw = -2; claw <= 2; claw++) {
         double clawOffset = claw * 0.16D;
         for (int step = -5; step <= 5; step++) {
            double progress = step / 5.0D;
            // Progress runs from -1 to 1, so each line spans ±0.72 along right and ±0.38 along up.
            // It is set 0.08 toward the attacker and lowered by 0.2 × the claw offset. Example:
            // claw 2 at step 5 lies at right 1.04, up 0.316.
            Vec3 point = center.add(right.scale(progress * 0.72D + clawOffset))
               .add(up.scale(progress * 0.38D - clawOffset * 0.2D))
               .add(forward.scale(-0.08D));
            CloverSharedCast.particles(
               attacker,
               level,
               ((step + claw) & 1) == 0 ? ELECTRIC_WHITE : ELECTRIC_BLUE,
               point.x,
               point.y,
               point.z,
               1,
               0.015D,
               0.015D,
               0.015D,
               0.0D
            );
         }
      }
      // The pitch varies at random between 1.65 and 1.83 per hit.
      level.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.52F, 1.65F + attacker.getRandom().nextFloat() * 0.18F);
   }

   private static void sync(ServerPlayer player) {
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverThunderGodGlovesSyncPayload(player.getUUID(), isActive(player)), new CustomPacketPayload[0]);
   }

   private static void syncTo(ServerPlayer viewer, ServerPlayer target) {
      PacketDistributor.sendToPlayer(viewer, new CloverThunderGodGlovesSyncPayload(target.getUUID(), isActive(target)), new CustomPacketPayload[0]);
   }
}
