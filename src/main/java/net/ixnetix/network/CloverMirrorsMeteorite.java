/*
 * Runs two-person combo attacks in which a mirror caster spawns copies of a striker around a
 * target, and the copies attack alongside the striker. prepared decides who may join a combo, and
 * start checks a formation and registers a Cast. Each server tick advances every cast by its age
 * in ticks, and a cast is removed, with its copies discarded, once advance returns false. At age 6
 * the copies spawn on lanes found by formation; then the slash variant fires slashes, the dragon
 * variant launches roars, or the meteorite variant dashes everyone into the target for one
 * combined hit. The static cast list also answers the leading and projecting queries and is
 * emptied when the server stops.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMirrorsMeteorite {
   /**
    * Tick ages on the cast timeline: copies spawn at EYE_FLASH, and the volley, roar or rush
    * begins at WINDUP.
    */
   private static final int EYE_FLASH = 6, WINDUP = 52;
   /**
    * Filled by start, pruned by tick whenever advance returns false, and emptied by stop.
    */
   private static final List<Cast> casts = new ArrayList<>();
   // Path of a mirror copy: starting point and the control point its curved rush bends through.
   private record Lane(Vec3 anchor, Vec3 bend) {}
   /**
    * One running combo: lanes maps each spawned copy to its path, rushing holds the actors still
    * in play with the striker first, start is the game tick the cast began, and hits collects the
    * rushers that reached the target.
    */
   private record Cast(ServerLevel level, LivingEntity striker, LivingEntity mirror, LivingEntity target,
      Map<RealDoubleEntity, Lane> lanes, List<LivingEntity> rushing, long start, List<LivingEntity> hits,
      CloverComboSpells.Spell spell) {
      boolean slash() {
         return spell == CloverComboSpells.MIRRORS_SLASH;
      }
   }
   /**
    * Lets other code ask whether an entity is the striker, or the mirror caster, of any running
    * cast.
    */
   public static boolean leading(LivingEntity actor) { return casts.stream().anyMatch(c -> c.striker == actor); }
   public static boolean projecting(GaucheAdlaiEntity gauche) { return casts.stream().anyMatch(c -> c.mirror == gauche); }

   /**
    * Returns false for anyone already in a cast, brigade-controlled, riding, invisible or cloaked,
    * and then applies the requirements of each role.
    */
   static boolean prepared(LivingEntity mage, CloverComboSpells.Spell spell) {
      boolean slash = spell == CloverComboSpells.MIRRORS_SLASH;
      if (leading(mage) || casts.stream().anyMatch(c -> c.mirror == mage)
         || mage.getPersistentData().hasUUID("ixnetix_brigade_controller")
         || mage.isPassenger() || mage.isInvisible() || CloverYouBeGoneCloak.covered(mage))
         return false;
      // The dragon's striker must be in Valkyrie form: a player also needs level 3 of the first
      // magic, and an NPC must be a NoelleElfReincarnationEntity whose valkyrie() is true.
      if (spell == CloverComboSpells.METEOR_DRAGON && CloverComboSpells.role(mage) == spell.first()) {
         if (mage instanceof ServerPlayer player)
            return CloverValkyrieHandler.active(player)
               && CloverSpellDiscoveryData.canUseSpell(player, spell.first(), 3, false);
         return mage instanceof NoelleElfReincarnationEntity elf && elf.valkyrie();
      }
      // Asta NPCs use their own lead checks, and only the AstaWitchForestEntity kind may lead the
      // meteorite.
      if (mage instanceof AstaEntity asta)
         return slash ? asta.canLeadMirrorsSlash()
            : asta instanceof AstaWitchForestEntity && asta.canLeadMirrorsMeteorite();
      if (mage instanceof ServerPlayer player) {
         int magic = CloverComboSpells.role(mage);
         boolean striker = magic == spell.first();
         // A player needs level 1 of their magic to strike the slash and level 5 in every other
         // case, and a striker must also hold the matching sword.
         if (!CloverSpellDiscoveryData.canUseSpell(player, magic, slash && striker ? 1 : 5, false))
            return false;
         return !striker || sword(mage, slash);
      }
      // Any other NPC qualifies only if it is a GaucheAdlaiEntity.
      return mage instanceof GaucheAdlaiEntity;
   }

   /**
    * Slash strikers need DEMON_DWELLER and other strikers DEMON_SLAYER; advance checks this again
    * on every tick.
    */
   private static boolean sword(LivingEntity mage, boolean slash) {
      return mage.getMainHandItem().is(slash ? IxnetixModItems.DEMON_DWELLER.get()
         : IxnetixModItems.DEMON_SLAYER.get());
   }

   /**
    * A segment is clear when its end lies inside the world border and in a loaded chunk,
    * CloverKingdom does not obstruct it, and a block-collider ray along it hits nothing (fluids
    * ignored).
    */
   private static boolean clear(ServerLevel level, LivingEntity actor, Vec3 from, Vec3 to) {
      return level.getWorldBorder().isWithinBounds(BlockPos.containing(to))
         && level.hasChunkAt(BlockPos.containing(to)) && !CloverKingdom.obstructs(level, from, to)
         && level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, actor)).getType() == HitResult.Type.MISS;
   }

   static boolean start(CloverComboSpells.Pair pair, long now) {
      // Whichever partner's role matches the spell's first magic becomes the striker and the other
      // becomes the mirror. The formation here is only a preview: the combo is refused with fewer
      // than two free lanes, and the real lanes are computed again when the copies spawn at
      // EYE_FLASH.
      LivingEntity striker = CloverComboSpells.role(pair.caller()) == pair.spell().first()
         ? pair.caller() : pair.partner();
      LivingEntity mirror = striker == pair.caller() ? pair.partner() : pair.caller();
      LivingEntity target = pair.target();
      ServerLevel level = (ServerLevel)striker.level();
      if (formation(level, mirror, striker, target, pair.spell()).size() < 2)
         return false;
      boolean slash = pair.spell() == CloverComboSpells.MIRRORS_SLASH;
      if (striker instanceof AstaEntity asta)
         asta.drawMirrorSword(slash);
      CloverMirrorsBrigade.eye(mirror, 10);
      level.playSound(null, mirror.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.3F, 0.8F);
      var rushing = new ArrayList<LivingEntity>();
      rushing.add(striker);
      // The striker is the first rusher, so copies are appended after it.
      casts.add(new Cast(level, striker, mirror, target, new HashMap<>(), rushing, now, new ArrayList<>(), pair.spell()));
      return true;
   }

   // Finds at most one free lane per row on each side of the mirror, trying several heights per row.
   private static List<Lane> formation(ServerLevel level, LivingEntity mirror, LivingEntity striker,
      LivingEntity target, CloverComboSpells.Spell spell) {
      var center = target.getBoundingBox().getCenter();
      // forward is the horizontal unit vector from mirror to target; when the two stand almost in
      // the same column, the mirror's yaw is used instead.
      var forward = target.position().subtract(mirror.position()).multiply(1, 0, 1).normalize();
      if (forward.lengthSqr() < 0.01D)
         forward = Vec3.directionFromRotation(0, mirror.getYRot());
      // right is forward turned a quarter turn in the horizontal plane, so sign -1 and 1 put lanes
      // on opposite sides of the mirror.
      var right = new Vec3(-forward.z, 0, forward.x);
      boolean dragon = spell == CloverComboSpells.METEOR_DRAGON;
      var lanes = new ArrayList<Lane>();
      // Up to six lanes come from two sides times three rows; in each row the first height that
      // passes the checks wins (level, then 1.25 up, then 0.75 down), and break moves on to the
      // next row.
      for (int sign : new int[]{-1, 1})
         for (int row = 0; row < 3; row++)
            for (double lift : new double[]{0, 1.25, -0.75}) {
               // The sideways distance grows by row: 1.8, 3.35 and 4.9 blocks normally, or 2.8,
               // 5.6 and 8.4 for the dragon, which also climbs 1.25 per row instead of 0.6.
               double offset = dragon ? 2.8D + row * 2.8D : 1.8D + row * 1.55D;
               // Rows also slide back, from 0.35 ahead of the mirror at row 0 to 0.41 behind it at
               // row 2.
               var anchor = mirror.position().add(right.scale(sign * offset))
                  .add(forward.scale(0.35D - row * 0.38D))
                  .add(0, 0.2D + row * (dragon ? 1.25D : 0.6D) + lift, 0);
               var body = anchor.add(0, 0.84D * striker.getScale(), 0);
               // A lane is skipped unless the striker's box fits at the body point, the mirror can
               // see that spot, and the spot can see the target's centre.
               if (!level.noCollision(striker, striker.getBoundingBox().move(body.subtract(striker.position())))
                  || !clear(level, mirror, mirror.getEyePosition(), body.add(0, 0.7D, 0))
                  || !clear(level, striker, body.add(0, 0.7D, 0), center))
                  continue;
               // The bend sits 53% of the way to the target, pushed outward by 3.6 plus the row
               // index and raised by 1.4 plus 0.45 per row, so the copies swing out in an arc.
               var bend = body.lerp(center, 0.53D).add(right.scale(sign * (3.6D + row))).add(0, 1.4D + row * 0.45D, 0);
               lanes.add(new Lane(anchor, bend));
               break;
            }
      return lanes;
   }

   /**
    * Spawns one copy per currently free lane, each facing the target horizontally, through the
    * brigade path for a player mirror or the NPC path otherwise.
    */
   private static boolean openMirrors(Cast cast) {
      ServerLevel level = cast.level;
      LivingEntity striker = cast.striker;
      LivingEntity mirror = cast.mirror;
      var center = cast.target.getBoundingBox().getCenter();
      for (var lane : formation(level, mirror, striker, cast.target, cast.spell)) {
         Vec3 at = lane.anchor;
         var copy = IxnetixModEntities.REAL_DOUBLE.get().create(level);
         if (copy == null)
            continue;
         Vec3 normal = new Vec3(center.x - at.x, 0, center.z - at.z).normalize();
         if (mirror instanceof ServerPlayer player)
            copy.summonBrigade(player, striker, at, normal, 1);
         else
            copy.summonNpc((GaucheAdlaiEntity)mirror, striker, at, normal, true);
         copy.directMeteorite(cast.spell == CloverComboSpells.MIRRORS_METEORITE);
         if (cast.slash())
            CloverDemonDwellerCopyHandler.setCopiedItemColor(copy.getMainHandItem(), mirrorColor());
         // Only copies actually added to the level join the rush, and each lane is re-anchored at
         // the copy's box centre so its curve starts where the copy stands.
         if (level.addFreshEntity(copy)) {
            cast.rushing.add(copy);
            cast.lanes.put(copy, new Lane(copy.getBoundingBox().getCenter(), lane.bend));
            CloverRealDouble.sendMirror(copy, 48);
         }
      }
      // With fewer than two copies in the level the cast ends here, and tick discards any copy
      // that did spawn.
      return cast.lanes.size() >= 2;
   }

   /**
    * Sends the black-meteorite effect to the actor and to everyone tracking it; advance uses phase
    * 0 for the dash start and phase 1 for the impact.
    */
   private static void visual(LivingEntity actor, int phase, Vec3 at, Vec3 dir, int duration) {
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor,
         new CloverBlackMeteoriteVisualPayload(phase, actor.getUUID(), at.x, at.y, at.z,
            (float)dir.x, (float)dir.y, (float)dir.z, duration, actor.getId()));
   }

   /**
    * Colour for the slash glow and the slashes, taken from the copied-magic colour of the slash
    * spell's second magic.
    */
   private static int mirrorColor() {
      return CloverDemonDwellerCopyHandler.copiedMagicColor(CloverComboSpells.MIRRORS_SLASH.second());
   }

   /**
    * Slash timeline: from age 40 to 51 particles run from the mirror's eyes toward each rusher's
    * hand, at age 52 every live rusher fires one slash, and the cast ends at age 61.
    */
   private static boolean volley(Cast c, int age) {
      if (age < WINDUP && age % 2 == 0) {
         int color = mirrorColor();
         // Unpacks the packed RGB integer into red, green and blue fractions for the dust
         // particle.
         var light = new DustParticleOptions(new Vector3f(
            ((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F), 0.8F);
         // progress works out to (age - 40) / 12, so the particle point starts at the mirror's
         // eyes at age 40 and is about 0.83 of the way to the hand at age 50.
         double progress = (age - WINDUP + 12) / 12.0D;
         for (LivingEntity actor : c.rushing) {
            Vec3 hand = actor.getEyePosition().subtract(0, 0.4D, 0).add(actor.getLookAngle().scale(0.45D));
            Vec3 point = c.mirror.getEyePosition().lerp(hand, progress);
            c.level.sendParticles(light, point.x, point.y, point.z, 3, 0.05D, 0.05D, 0.05D, 0);
         }
      }
      if (age == WINDUP) {
         int i = 0;
         var allowance = new CloverComboDamage(0.58F);
         // The scale comes from the player's progression for the slash's first magic at level 1,
         // or from combatDamageScale with a non-player striker cast to AstaEntity.
         float power = c.striker instanceof ServerPlayer player
            ? (float)CloverSpellProgressionData.damageMultiplier(player, CloverComboSpells.MIRRORS_SLASH.first(), 1)
            : (float)((AstaEntity)c.striker).combatDamageScale();
         for (LivingEntity actor : c.rushing) {
            if (!actor.isAlive())
               continue;
            Vec3 origin = actor.getEyePosition().subtract(0, 0.18D, 0);
            Vec3 direction = c.target.getBoundingBox().getCenter().subtract(origin).normalize();
            actor.swing(InteractionHand.MAIN_HAND, true);
            // The striker's slash uses 2.4 times the scale and each copy's slash 1.5 times; the
            // sideways offset cycles -0.38, 0, 0.38 across rushers, and all slashes share one
            // allowance object.
            float strength = power * (actor == c.striker ? 2.4F : 1.5F);
            LightlessSlashEntity.fireMirrorSlash(c.level, c.striker, c.target, origin, direction,
               ((i++) % 3 - 1) * 0.38F, strength, mirrorColor(), allowance);
         }
         c.level.playSound(null, c.striker.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.PLAYERS, 1.35F, 0.75F);
      }
      return age < WINDUP + 9;
   }

   /**
    * Returns true to keep the cast for another tick. It ends when either partner is unavailable,
    * the striker lacks its sword or Valkyrie form, anyone is in another level, the roles no longer
    * match the spell, the target is not an enemy of both, or the striker is more than 32 blocks
    * (1024 squared) from the target.
    */
   private static boolean advance(Cast c, int age) {
      boolean dragon = c.spell == CloverComboSpells.METEOR_DRAGON;
      if (!CloverComboSpells.available(c.striker) || !CloverComboSpells.available(c.mirror)
         || !(dragon ? dressed(c.striker) : sword(c.striker, c.slash()))
         || c.striker.level() != c.level || c.mirror.level() != c.level || c.target.level() != c.level
         || !c.spell.matches(CloverComboSpells.role(c.striker), CloverComboSpells.role(c.mirror))
         || !CloverComboSpells.enemy(c.striker, c.target) || !CloverComboSpells.enemy(c.mirror, c.target)
         || c.striker.distanceToSqr(c.target) > 1024)
         return false;
      // Every variant spawns its copies at EYE_FLASH; all other ages go to that variant's own
      // timeline.
      if (age == EYE_FLASH)
         return openMirrors(c);
      if (dragon)
         return dragonVolley(c, age);
      if (c.slash() && age >= 40)
         return volley(c, age);
      // The meteorite rush waits here until WINDUP, and the slash also idles here before age 40.
      if (age < WINDUP)
         return true;

      // Meteorite rush: each tick every rusher steps toward the target; reaching it moves the
      // actor into hits, and being blocked only drops it from the rush.
      var aim = c.target.getBoundingBox().getCenter();
      var rushers = c.rushing.iterator();
      while (rushers.hasNext()) {
         LivingEntity actor = rushers.next();
         if (!actor.isAlive()) {
            rushers.remove();
            continue;
         }
         var from = actor.getBoundingBox().getCenter();
         var delta = aim.subtract(from);
         var waypoint = aim;
         double speed = 1.25D;
         if (actor instanceof RealDoubleEntity copy) {
            // Copies follow a quadratic curve from their anchor through the bend point to the target.
            Lane lane = c.lanes.get(copy);
            // t goes from 1/14 at age 52 to 1 at age 65, after which the waypoint stays on the
            // target.
            double t = Math.min(1, (age - WINDUP + 1) / 14.0D);
            waypoint = lane.anchor.lerp(lane.bend, t).lerp(lane.bend.lerp(aim, t), t);
            speed = 2.25D;
         }
         var route = waypoint.subtract(from);
         var dir = route.normalize();
         if (actor instanceof RealDoubleEntity copy) {
            // Converts the heading into Minecraft yaw so the copy faces the way it moves.
            float yaw = (float)Math.toDegrees(Math.atan2(-dir.x, dir.z));
            copy.setYRot(yaw);
            copy.setYBodyRot(yaw);
            copy.setYHeadRot(yaw);
         }
         // Only on the first rush tick does each actor swing and start a 19-tick dash visual from
         // where it stands.
         if (age == WINDUP) {
            actor.swing(InteractionHand.MAIN_HAND);
            visual(actor, 0, from, dir, 19);
         }
         // contact is the centre distance at which two bodies count as touching; with two boxes
         // 0.6 wide it is 1.15.
         double contact = 0.55D + (actor.getBbWidth() + c.target.getBbWidth()) * 0.5D;
         // The step is capped by speed, by the distance to the waypoint, and by the distance left
         // before contact plus 0.04, and it never goes below zero. For example, a striker 3.0 away
         // with contact 1.15 gets min(1.25, 1.89) = 1.25.
         double step = Math.min(speed, Math.min(route.length(),
            Math.max(0, delta.length() - contact + 0.04D)));
         var motion = dir.scale(step);
         // A rusher whose next step is not clear leaves the rush without scoring a hit.
         if (!clear(c.level, actor, from, from.add(motion))) {
            rushers.remove();
            continue;
         }
         if (step > 0) {
            // Velocity is zeroed so that only the computed step moves the actor.
            actor.setDeltaMovement(Vec3.ZERO);
            var before = actor.position();
            actor.move(MoverType.SELF, motion);
            // The server-side move of a player is sent to its client as a teleport to the new
            // position.
            if (actor instanceof net.minecraft.server.level.ServerPlayer player)
               player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                  player.getYRot(), player.getXRot());
            // Resets fall distance so the airborne dash does not build up fall damage.
            actor.fallDistance = 0;
            // Drop rushers that got blocked during the move.
            if (actor.position().distanceToSqr(before.add(motion)) > 0.12D) {
               rushers.remove();
               continue;
            }
         }
         // A hit needs the actor's centre within contact + 0.1 of the target and a clear line to
         // it.
         if (actor.getBoundingBox().getCenter().distanceTo(aim) <= contact + 0.1D
            && clear(c.level, actor, actor.getBoundingBox().getCenter(), aim)) {
            c.hits.add(actor);
            rushers.remove();
            actor.swing(InteractionHand.MAIN_HAND);
         }
      }
      // Rushing goes on while anyone is still moving, up to age 69; after that the strike resolves
      // once and the cast ends.
      if (!c.rushing.isEmpty() && age < WINDUP + 18)
         return true;
      if (!c.hits.isEmpty()) {
         double strikeScale = c.striker instanceof ServerPlayer player
            ? CloverSpellProgressionData.damageMultiplier(player, CloverComboSpells.MIRRORS_METEORITE.first(), 5)
            : ((AstaEntity)c.striker).combatDamageScale();
         double mirrorScale = c.mirror instanceof ServerPlayer player
            ? CloverSpellProgressionData.damageMultiplier(player, CloverComboSpells.MIRRORS_METEORITE.second(), 5)
            : ((GaucheAdlaiEntity)c.mirror).spellPower();
         // Damage is 18 times the striker scale plus 5 per arrival times the geometric mean of
         // both scales, so both scales at 1 with three arrivals give 18 + 15 = 33. The striker may
         // itself be one of the arrivals.
         float damage = (float)(18.0D * strikeScale + c.hits.size() * 5 * Math.sqrt(strikeScale * mirrorScale));
         DamageSource source = c.striker instanceof ServerPlayer player
            ? c.level.damageSources().playerAttack(player)
            : c.level.damageSources().mobAttack(c.striker);
         c.target.hurt(new CloverComboDamage(0.68F).mark(source), damage);
         Vec3 dir = aim.subtract(c.mirror.getEyePosition()).normalize();
         visual(c.striker, 1, aim, dir, 14);
         CloverBlackMeteoriteServerHandler.spawnImpactParticles(c.level, aim, dir);
         c.level.playSound(null, c.target.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
            SoundSource.PLAYERS, 0.75F, 1.3F);
      }
      return false;
      }

   private static boolean dressed(LivingEntity mage) {
      return mage instanceof ServerPlayer player ? CloverValkyrieHandler.active(player)
         : mage instanceof NoelleElfReincarnationEntity elf && elf.valkyrie();
   }

   /**
    * Dragon timeline: nothing happens before WINDUP and the cast lasts until age 61; at WINDUP
    * each live actor with a clear eye line to the target launches a roar.
    */
   private static boolean dragonVolley(Cast c, int age) {
      if (age != WINDUP) return age < WINDUP + 9;
      Vec3 aim = c.target.getBoundingBox().getCenter();
      var shooters = c.rushing.stream().filter(actor -> actor.isAlive()
         && clear(c.level, actor, actor.getEyePosition(), aim)).toList();
      // The roar needs at least two shooters including the striker; otherwise the cast ends.
      if (shooters.size() < 2 || !shooters.contains(c.striker))
         return false;
      double water = c.striker instanceof ServerPlayer player
         ? CloverSpellProgressionData.damageMultiplier(player, c.spell.first(), 3)
         : ((NoelleSilvaEntity)c.striker).comboRoarPower();
      double mirror = c.mirror instanceof ServerPlayer player
         ? CloverSpellProgressionData.damageMultiplier(player, c.spell.second(), 5)
         : ((GaucheAdlaiEntity)c.mirror).spellPower();
      // Power is 1.10 plus 0.14 per extra shooter, times the geometric mean of the water and
      // mirror scales, so four shooters with both scales at 1 give 1.52.
      float power = (float)((1.10D + 0.14D * (shooters.size() - 1)) * Math.sqrt(water * mirror));
      // One UUID set is passed to every roar launched in this volley.
      var hit = new HashSet<UUID>();
      for (LivingEntity actor : shooters) {
         actor.swing(InteractionHand.MAIN_HAND, true);
         CloverSeaDragonHandler.launchMirrorRoar(c.striker, c.mirror, actor.getEyePosition(), aim, power, hit);
      }
      c.level.playSound(null, c.striker.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
         SoundSource.PLAYERS, 1.45F, 1.35F);
      return true;
   }

   /**
    * Discards each copy the cast spawned and leaves the striker and the mirror untouched.
    */
   private static void cleanup(Cast c) { c.lanes.keySet().forEach(Entity::discard); }

   /**
    * A cast's age is the ticks since its start by level game time; removeIf drops each cast whose
    * advance returned false, after its cleanup.
    */
   @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
      casts.removeIf(c -> {
         if (advance(c, (int)(c.level.getGameTime() - c.start)))
            return false;
         cleanup(c);
         return true;
      });
   }
   /**
    * Empties the static list when the server stops, so it keeps no casts from a stopped server.
    */
   @SubscribeEvent public static void stop(ServerStoppedEvent event) { casts.clear(); }
}
