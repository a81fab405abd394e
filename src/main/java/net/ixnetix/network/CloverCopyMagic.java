/*
 * Implements the copy magic: players whose unlocked mask includes the copy type aim at another
 * mage's floating grimoire, hold, and store that magic's spell bit mask in a persistent library
 * tag of at most ten entries, which then limits casting through copied and blocksSpell. NPCs in
 * the ixnetix namespace are given floating grimoire entities, which maintainBook spawns or
 * refreshes every 20 ticks and tickBook repositions or discards each tick. A copy runs as input
 * starting a Hold in the shared holds map and confirming it, then tickHold advancing it until
 * finishCopy snapshots the owner's spells and either saves them or stores a replacement offer that
 * respondToOffer later resolves. Switching magic writes a lock end time that switchTicks reads and
 * caps, and clone carries the library and that lock over to the new player entity.
 */
package net.ixnetix.network;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.entity.EntranceExamMagicKnightEntity;
import net.ixnetix.entity.FinralRoulacaseEntity;
import net.ixnetix.entity.FinralRoyalKnightEntity;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.GadjahEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.ixnetix.entity.LangrisVaudeEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LeopoldFinalArcEntity;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.MagnaRoyalKnightEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NachtFinalArcEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.SallyEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.entity.VettoEntity;
import net.ixnetix.entity.WanderingMerchantEntity;
import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YunoElfReincarnationEntity;
import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.entity.ZoraIdealeEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCopyMagic {
   private static final String LIBRARY = "ixnetix_copy_library";
   private static final String OFFER = "ixnetix_copy_offer";
   private static final String LOCK = "ixnetix_copy_switch_until";
   private static final String NPC = "ixnetix_copy_book_owner";
   private static final String STAR_BOOK = "ixnetix_copy_star_book";
   private static final String BOOK = "ixnetix_copy_book";
   /**
    * Minimum hold length in ticks before a confirmed copy completes; tickHold uses the same value
    * as the literal 20.
    */
   public static final int CONTACT_TICKS = 20;
   /**
    * Length of the post-switch lock in ticks; switchTicks and switched use the same value as the
    * literal 60.
    */
   private static final int SWITCH_TICKS = 60;
   /**
    * At most one in-progress copy per player. Weak keys let an entry go away once its player
    * object is no longer referenced, and every start, cancel or finish replaces or removes the
    * entry.
    */
   private static final Map<ServerPlayer, CloverCopyMagic.Hold> holds = new WeakHashMap<>();
   /**
    * Library size limit; finishCopy and save use the same value as the literal 10.
    */
   private static final int CAPACITY = 10;
   /**
    * Resolved once when the class loads, so every check against COPY compares with this single
    * index.
    */
   private static final int COPY = CloverMagicData.findMagicType("copy");

   public static boolean owns(ServerPlayer player) {
      return CloverMagicData.isUnlocked(CloverMagicData.readMagicMask(player.getPersistentData()), COPY);
   }

   /**
    * Sets bit n for each type n whose id is a key in the library, then keeps only release-enabled
    * types the player lacks natively. Example: library holds the ids of types 3 and 7 and type 7
    * is natively unlocked, so only bit 3 survives. Without the copy type the result is 0.
    */
   public static long copiedTypes(ServerPlayer player) {
      if (!owns(player)) {
         return 0L;
      } else {
         long types = 0L;
         CompoundTag library = player.getPersistentData().getCompound("ixnetix_copy_library");

         for (int type = 0; type < CloverMagicData.magicTypeCount(); type++) {
            if (library.contains(CloverMagicData.magicId(type))) {
               types |= 1L << type;
            }
         }

         return types & CloverMagicData.RELEASE_MAGIC_MASK & ~CloverMagicData.readMagicMask(player.getPersistentData());
      }
   }

   /**
    * Follows the same rule as copiedTypes for one type: a natively unlocked type never counts as
    * copied, even if the library still has its id.
    */
   public static boolean copied(ServerPlayer player, int type) {
      return player != null
         && CloverMagicData.isReleaseEnabled(type)
         && owns(player)
         && !CloverMagicData.isUnlocked(CloverMagicData.readMagicMask(player.getPersistentData()), type)
         && player.getPersistentData().getCompound("ixnetix_copy_library").contains(CloverMagicData.magicId(type));
   }

   /**
    * Bit i set means spell i was copied. A missing id reads as 0, so an absent entry grants no
    * spells.
    */
   public static int spells(ServerPlayer player, int type) {
      return player.getPersistentData().getCompound("ixnetix_copy_library").getInt(CloverMagicData.magicId(type));
   }

   /**
    * While the switch lock runs, every spell is blocked, whatever its type. For a copied type a
    * spell passes only when that type is active, the index is within the type's spell count, and
    * its bit is set in the library mask. Example: mask 5 has bits 0 and 2, so spell 1 gives 5 & 2
    * = 0 and is blocked. Types that are not copied return false here.
    */
   public static boolean blocksSpell(ServerPlayer player, int type, int spell) {
      if (switchTicks(player) > 0) {
         return true;
      } else if (!copied(player, type)) {
         return false;
      } else {
         return CloverMagicServerHandler.getActiveMagicType(player) != type
            || spell < 0
            || spell >= CloverMagicData.spellCount(type)
            || (spells(player, type) & 1 << spell) == 0;
      }
   }

   /**
    * Any one of these three conditions skips the switch lock entirely; the third needs every
    * grantable magic bit in the player's native mask.
    */
   private static boolean instantSwitch(ServerPlayer player) {
      long required = CloverMagicData.ALL_GRANTABLE_MAGIC;
      return CloverEvilEye.copyEyeActive(player)
         || CloverWizardEmperorServerHandler.isEnabled(player)
         || (CloverMagicData.readMagicMask(player.getPersistentData()) & required) == required;
   }

   /**
    * Reading this also rewrites stored data. An end time more than 60 ticks ahead is pulled back
    * to now + 60, and an expired lock, or one overridden by instantSwitch, is deleted. Example:
    * end 1100 at time 1000 leaves 100 remaining, so the end is rewritten to 1060 and 60 is
    * returned.
    */
   public static int switchTicks(ServerPlayer player) {
      if (!player.getPersistentData().contains("ixnetix_copy_switch_until")) {
         return 0;
      } else {
         long now = player.level().getGameTime();
         long remaining = player.getPersistentData().getLong("ixnetix_copy_switch_until") - now;
         if (remaining > 0L && !instantSwitch(player)) {
            if (remaining > 60L) {
               player.getPersistentData().putLong("ixnetix_copy_switch_until", now + 60L);
            }

            return (int)Math.min(remaining, 60L);
         } else {
            player.getPersistentData().remove("ixnetix_copy_switch_until");
            return 0;
         }
      }
   }

   /**
    * Runs on a magic switch. It drops any copy hold and pending cast, then starts or clears the
    * lock, and resyncs cooldowns afterward so the client sees the new state.
    */
   static void switched(ServerPlayer player) {
      holds.remove(player);
      CloverMagicServerHandler.cancelPendingCastForBinding(player);
      if (instantSwitch(player)) {
         player.getPersistentData().remove("ixnetix_copy_switch_until");
      } else {
         player.getPersistentData().putLong("ixnetix_copy_switch_until", player.level().getGameTime() + 60L);
      }

      CloverMagicServerHandler.syncSpellCooldowns(player);
   }

   /**
    * Returns the magic type index an NPC's grimoire carries, or -1 if it has none to copy. Checks
    * run top to bottom, so the first matching branch wins. Mobs outside the ixnetix namespace
    * are -1 unless an earlier class branch matched.
    */
   static int npcType(Mob mob) {
      // These two classes only yield fire types while their flags are on; otherwise they fall
      // through to the later checks.
      if (mob instanceof LeopoldVermillionEntity leo && leo.usesFireSpells()) {
         return CloverMagicData.findMagicType("fire_leopold");
      } else if (mob instanceof FuegoleonVermillionEntity captain && captain.usesCaptainSpells()) {
         return CloverMagicData.findMagicType("fire_fuegoleon");
      } else if (mob instanceof RadesSpiritoEntity) {
         return CloverMagicData.findMagicType("wraith");
      } else if (mob instanceof SallyEntity) {
         return CloverMagicData.findMagicType("gel");
      } else if (mob instanceof ValtosEntity) {
         return CloverMagicData.findMagicType("valtos");
      } else if (mob instanceof VanessaEnotecaEntity) {
         return CloverMagicData.findMagicType("thread");
      } else if (mob instanceof RhyaEntity) {
         return COPY;
      } else if (mob instanceof SecreSwallowtailEntity) {
         return CloverMagicData.findMagicType("sealing");
      } else if (mob instanceof NachtFaustEntity) {
         return CloverMagicData.findMagicType("shadow");
      } else if (mob instanceof ZoraIdealeEntity) {
         return CloverMagicData.findMagicType("ash");
      } else if (mob instanceof LotusWhomaltEntity) {
         return CloverMagicData.findMagicType("smoke");
      } else if (!(mob instanceof LangrisVaudeEntity) && !(mob instanceof LangrisSpadeRaidEntity)) {
         if (mob instanceof FinralRoulacaseEntity) {
            return CloverMagicData.findMagicType("spatial");
         } else if (mob instanceof VettoEntity vetto) {
            return CloverMagicData.findMagicType(vetto.evilEyeOpen() ? "demon_beast" : "beast");
         } else if (mob instanceof GadjahEntity) {
            return CloverMagicData.findMagicType("lightning");
         } else if (mob instanceof MagicKnightEntity
            || mob instanceof BanditEntity
            || mob instanceof EntranceExamMagicKnightEntity
            || mob instanceof DrouotEntity) {
            return -1;
         } else if (mob instanceof SekkeBronzazzaEntity || mob instanceof WanderingMerchantEntity) {
            return COPY;
         } else if (mob instanceof NoelleSilvaEntity) {
            return CloverMagicData.findMagicType("water_noelle");
         } else if (!mob.getType().builtInRegistryHolder().key().location().getNamespace().equals("ixnetix")) {
            return -1;
         } else {
            // For remaining ixnetix mobs, the demon-dweller handler is asked first. Only the six
            // classes listed next fall back to their puppet-avatar original magic; every other mob
            // gets -1.
            int type = CloverDemonDwellerCopyHandler.magicType(mob);
            if (type >= 0) {
               return type;
            } else {
               return !(mob instanceof PatryEntity)
                     && !(mob instanceof WitchQueenEntity)
                     && !(mob instanceof LuckVoltiaEntity)
                     && !(mob instanceof JackTheRipperEntity)
                     && !(mob instanceof MarsEntity)
                     && !(mob instanceof AstaEntity)
                  ? -1
                  : CloverPuppetAvatar.originalMagic(mob);
            }
         }
      } else {
         return CloverMagicData.findMagicType("spatial_langris");
      }
   }

   // Bit mask of the spells a copy from this NPC's grimoire grants.
   static int npcSpells(Mob mob, int type) {
      if (mob instanceof LeopoldVermillionEntity leo && leo.usesFireSpells()) {
         // Bit arithmetic: 5 sets spells 0 and 2, 29 sets 0, 2, 3 and 4, and 61 adds spell 5 to
         // that.
         return leo.baseKit() ? 5 : (leo instanceof LeopoldFinalArcEntity ? 61 : 29);
      } else if (mob instanceof FuegoleonVermillionEntity captain && captain.usesCaptainSpells()) {
         return 47;
      } else if (mob instanceof RadesSpiritoEntity rades) {
         return rades.grimoireSpellMask();
      } else if (mob instanceof ValtosEntity || mob instanceof SallyEntity) {
         return 3;
      } else if (mob instanceof LichtElfReincarnationEntity) {
         // All of the type's spell bits except spell 0. Example: 5 spells gives 31 & ~1 = 30.
         return (1 << CloverMagicData.spellCount(type)) - 1 & ~1;
      } else if (mob instanceof SecreSwallowtailEntity
         || mob instanceof LemielSilvamillionEntity
         || mob instanceof LichtEntity) {
         // The first matching branch wins, so a mob matching several classes gets the mask of the
         // earliest one listed.
         return (1 << CloverMagicData.spellCount(type)) - 1;
      } else if (mob instanceof NachtFinalArcEntity) {
         return 157;
      } else if (mob instanceof NachtFaustEntity) {
         return 149;
      } else if (mob instanceof ZoraSpadeRaidEntity) {
         return 39;
      } else if (mob instanceof ZoraIdealeEntity) {
         return 7;
      } else if (mob instanceof LotusWhomaltEntity) {
         return (1 << CloverMagicData.spellCount(type)) - 1;
      } else if (mob instanceof JesterGarandrosEntity) {
         return (1 << CloverMagicData.spellCount(type)) - 1;
      } else if (mob instanceof LangrisSpadeRaidEntity) {
         return 62;
      } else if (mob instanceof LangrisVaudeEntity) {
         return 6;
      } else if (mob instanceof FinralRoyalKnightEntity) {
         return 7;
      } else if (mob instanceof FinralRoulacaseEntity) {
         return 5;
      } else if (mob instanceof VettoEntity) {
         return 7;
      } else if (type != COPY && !(mob instanceof GadjahEntity)) {
         if (mob instanceof AstaEntity asta) {
            return asta.copyableSwordMask();
         } else if (mob instanceof NoelleSilvaEntity noelle) {
            return noelle.grimoireSpellMask();
         } else if (mob instanceof NozelSilvaEntity) {
            return 607;
         } else if (mob instanceof MagnaSwingEntity) {
            // 1543 sets spells 0, 1, 2, 9 and 10. The royal-knight class adds spell 4, and the
            // spade-raid class adds spells 4 through 8 (496).
            int base = 1543;
            if (mob instanceof MagnaRoyalKnightEntity) {
               base |= 16;
            }

            if (mob instanceof MagnaSpadeRaidEntity) {
               base |= 496;
            }

            return base;
         } else if (mob instanceof GaucheAdlaiEntity) {
            return 255;
         } else if (mob instanceof CloverYamiEntity) {
            // 3129 sets spells 0, 3, 4, 5, 10 and 11. Mobs of this class that are not YamiEntity
            // also get spells 8 and 13.
            int base = 3129;
            return mob instanceof YamiEntity ? base : base | 256 | 8192;
         } else if (mob instanceof YunoSpadeRaidEntity yuno && "star".equals(CloverMagicData.magicId(type))) {
            int pages = 15;
            if (yuno instanceof YunoFinalArcEntity finalArc) {
               pages |= 16;
               if (finalArc.antiMagicInfused()) {
                  pages |= 32;
               }
            }

            return pages;
         } else if (mob instanceof YunoGrinberryallEntity) {
            // 63 sets spells 0 to 5; the elf-reincarnation class adds spell 7.
            return 63 | (mob instanceof YunoElfReincarnationEntity ? 128 : 0);
         } else if (mob instanceof VanessaEnotecaEntity) {
            return 7;
         } else {
            // Any other mob uses its puppet-avatar spell kit for this type, with the basic bullet
            // removed.
            return CloverPuppetAvatar.withoutBasicBullet(CloverPuppetAvatar.spellKit(mob, type), type);
         }
      } else {
         return 0;
      }
   }

   @SubscribeEvent
   public static void maintainBook(EntityTickEvent.Post event) {
      // Runs on a mob's first tick, then once every 20 ticks, offset by entity id so mobs spread
      // across ticks. Example: id 7 runs at tickCount 13, 33, 53, since (13 + 7) % 20 == 0.
      if (event.getEntity() instanceof Mob mob
         && mob.level() instanceof ServerLevel level
         && mob.isAlive()
         && (mob.tickCount == 1 || (mob.tickCount + mob.getId()) % 20 == 0)) {
         if (!mob.getType().builtInRegistryHolder().key().location().getNamespace().equals("ixnetix")) {
            return;
         }

         // Ladros gets a mineral book even though npcType does not cover it; finishCopy then
         // refuses to copy from it.
         int type = mob instanceof LadrosEntity ? CloverMagicData.findMagicType("mineral") : npcType(mob);
         if (type >= 0 && !(mob instanceof LichtElfReincarnationEntity)) {
            maintainSlot(level, mob, type, 0, "ixnetix_copy_book");
            // A star-magic Yuno keeps a second book in formation slot 1, tracked under its own
            // pointer key.
            if (mob instanceof YunoSpadeRaidEntity yuno && yuno.starMagic()) {
               maintainSlot(level, mob, CloverMagicData.findMagicType("star"), 1, "ixnetix_copy_star_book");
            }
         }
      }
   }

   /**
    * The mob's tag under pointer holds the UUID of its book. A live book still owned by this mob
    * is refreshed in place; otherwise a new one is spawned.
    */
   private static void maintainSlot(ServerLevel level, Mob mob, int type, int slot, String pointer) {
      CompoundTag data = mob.getPersistentData();
      if (data.hasUUID(pointer)
         && level.getEntity(data.getUUID(pointer)) instanceof GrimoireEntity existing
         && existing.isAlive()
         && existing.ownerUuid().filter(mob.getUUID()::equals).isPresent()) {
         existing.updateNpcCover(mob);
         if (existing.magicType() != type) {
            existing.setMagicType(type);
         }
      } else {
         GrimoireEntity book = new GrimoireEntity((EntityType<? extends GrimoireEntity>)IxnetixModEntities.GRIMOIRE.get(), level);
         book.setNpcOwner(mob);
         book.setFormationSlot(slot);
         // Only the slot-0 book of the Grinberryall class is marked four-leaf.
         book.setFourLeaf(slot == 0 && mob instanceof YunoGrinberryallEntity);
         book.setMagicType(type);
         // This owner tag is how tickBook tells NPC copy books from other grimoires.
         book.getPersistentData().putUUID("ixnetix_copy_book_owner", mob.getUUID());
         position(book, mob);
         // The UUID is stored only when the spawn succeeds, so a failed spawn is retried on the
         // next maintenance pass.
         if (level.addFreshEntity(book)) {
            data.putUUID(pointer, book.getUUID());
         }
      }
   }

   private static void position(GrimoireEntity book, Mob mob) {
      // The book's position comes from the mob's body yaw and formation slot, and it turns
      // invisible whenever the mob is.
      Vec3 pos = GrimoireEntity.targetPosition(mob, mob.yBodyRot, book.formationSlot());
      book.setInvisible(mob.isInvisible());
      book.cinematicPosition(pos, GrimoireEntity.yawTowardOwner(mob, pos), 65.0F);
   }

   /**
    * Returns false for books without the owner tag, leaving them to the caller. True means this
    * code handled the book, either by moving it or by discarding it.
    */
   public static boolean tickBook(GrimoireEntity book, ServerLevel level) {
      CompoundTag data = book.getPersistentData();
      if (!data.hasUUID("ixnetix_copy_book_owner")) {
         return false;
      } else {
         String pointer = book.formationSlot() == 1 ? "ixnetix_copy_star_book" : "ixnetix_copy_book";
         // A book is discarded when its owner is gone or dead, no longer qualifies for a book, or
         // has lost star magic for slot 1. It is also discarded when the owner's pointer names a
         // different book, which clears stale duplicates after maintainSlot has spawned a
         // replacement.
         if (level.getEntity(data.getUUID("ixnetix_copy_book_owner")) instanceof Mob mob
            && mob.isAlive()
            && !(mob instanceof LichtElfReincarnationEntity)
            && (mob instanceof LadrosEntity || npcType(mob) >= 0)
            && (book.formationSlot() == 0 || mob instanceof YunoSpadeRaidEntity yuno && yuno.starMagic())
            && mob.getPersistentData().hasUUID(pointer)
            && mob.getPersistentData().getUUID(pointer).equals(book.getUUID())) {
            position(book, mob);
         } else {
            book.discard();
         }

         return true;
      }
   }

   /**
    * Casts a ray from the eye along the look direction, out to the interaction range. The player's
    * own grimoires are excluded from hits.
    */
   private static GrimoireEntity aimedBook(ServerPlayer p) {
      Vec3 eye = p.getEyePosition();
      Vec3 delta = p.getLookAngle().scale(p.entityInteractionRange());
      EntityHitResult hit = ProjectileUtil.getEntityHitResult(
         p.serverLevel(),
         p,
         eye,
         eye.add(delta),
         p.getBoundingBox().expandTowards(delta).inflate(1.0),
         entity -> entity instanceof GrimoireEntity grimoire && !grimoire.isOwnedBy(p)
      );
      // Compares squared distances: the nearest point of the book's box must lie within the range,
      // because delta.lengthSqr() equals the range squared.
      if (hit != null
         && hit.getEntity() instanceof GrimoireEntity book
         && book.isAlive()
         && p.hasLineOfSight(book)
         && !(book.getBoundingBox().distanceToSqr(eye) > delta.lengthSqr())) {
         // A book tagged with liebe_captor is never returned, so it cannot be copied.
         return book.getPersistentData().hasUUID("liebe_captor") ? null : book;
      } else {
         return null;
      }
   }

   public static boolean acceptsInteraction(ServerPlayer p) {
      return owns(p) && !p.isSpectator() && p.isAlive() && CloverGrimoireSlotHandler.hasGrimoire(p);
   }

   /**
    * Only the spell-key path (action 0) requires copy to be the active magic; the other start
    * action skips that check.
    */
   private static boolean canHold(ServerPlayer p, boolean spellKey) {
      return acceptsInteraction(p)
         && switchTicks(p) == 0
         && !CloverRestraintGate.blocked(p)
         && !CloverDarkBindingServerHandler.isBound(p)
         && !CloverPuppetBloodflow.controlled(p)
         && !CloverPuppetBloodflow.active(p)
         && !LiebePowerLock.active(p)
         && (!spellKey || CloverMagicServerHandler.getActiveMagicType(p) == COPY);
   }

   /**
    * Action 3 or 2 cancels. Action 1 confirms an unconfirmed hold by replacing the immutable
    * record with confirmed set to true. Action 0 or 6 starts a new hold, and any other value does
    * nothing.
    */
   static void input(ServerPlayer p, int action) {
      if (action != 3 && action != 2) {
         if (action == 1) {
            CloverCopyMagic.Hold hold = holds.get(p);
            if (hold != null && !hold.confirmed()) {
               holds.put(p, new CloverCopyMagic.Hold(hold.book(), hold.type(), hold.spellKey(), hold.start(), true));
            }
         } else if (action == 0 || action == 6) {
            boolean spellKey = action == 0;
            // Any earlier hold is cleared first, so a failed start still cancels a copy already
            // running.
            holds.remove(p);
            if (canHold(p, spellKey)) {
               GrimoireEntity book = aimedBook(p);
               if (book == null) {
                  p.displayClientMessage(Component.literal("Aim at another mage's floating grimoire and hold for one second."), true);
               } else {
                  holds.put(p, new CloverCopyMagic.Hold(book.getUUID(), book.magicType(), spellKey, p.level().getGameTime(), false));
                  // Starting to copy an NPC's book makes that NPC target the player.
                  if (book.ownerUuid().map(p.serverLevel()::getEntity).orElse(null) instanceof Mob mob && npcType(mob) >= 0) {
                     mob.setLastHurtByMob(p);
                     mob.setTarget(p);
                  }
               }
            }
         }
      } else {
         holds.remove(p);
      }
   }

   @SubscribeEvent
   public static void tickHold(PlayerTickEvent.Post e) {
      if (e.getEntity() instanceof ServerPlayer p) {
         CloverCopyMagic.Hold hold = holds.get(p);
         if (hold != null) {
            GrimoireEntity book = aimedBook(p);
            long age = p.level().getGameTime() - hold.start();
            // The hold is cancelled after 60 ticks, when aim leaves the book, when the book
            // changes type, or when canHold fails. A confirmation must therefore arrive within 60
            // ticks.
            if (age > 60L
               || book == null
               || !book.getUUID().equals(hold.book())
               || book.magicType() != hold.type()
               || !canHold(p, hold.spellKey())) {
               holds.remove(p);
            } else if (age >= 20L && hold.confirmed()) {
               holds.remove(p);
               finishCopy(p, book);
            } else if (age < 20L && age % 4L == 0L) {
               // Shows progress every 4 ticks before completion. Example: age 8 gives 8 * 100 / 20
               // = 40%.
               p.displayClientMessage(Component.literal("Copying grimoire... " + age * 100L / 20L + "%"), true);
            }
         }
      }
   }

   /**
    * False means nothing was copied and no library message was shown, apart from the Ladros
    * notice. True means the player got a copy result, a replacement offer, or a no-new-magic
    * message.
    */
   private static boolean finishCopy(ServerPlayer p, GrimoireEntity book) {
      if (book.ownerUuid().map(p.serverLevel()::getEntity).orElse(null) instanceof LadrosEntity ladros) {
         ladros.setTarget(p);
         p.displayClientMessage(Component.literal("Ladros has no magic attribute to copy."), true);
         return false;
      } else {
         int type = book.magicType();
         if ("fire_fana".equals(CloverMagicData.magicId(type))) {
            return false;
         } else {
            Entity owner = (Entity)book.ownerUuid().map(p.serverLevel()::getEntity).orElse(null);
            if (owner instanceof LivingEntity living && living != p) {
               int mask = snapshot(living, type);
               if (mask < 0) {
                  return false;
               } else {
                  // Anti-magic is stored in the library under the copied_swords id, so the
                  // native-unlock check and library key both use that type.
                  if ("anti_magic".equals(CloverMagicData.magicId(type))) {
                     type = CloverMagicData.findMagicType("copied_swords");
                  }

                  String id = CloverMagicData.magicId(type);
                  // A zero mask or a natively unlocked type copies nothing. A new copy always
                  // clears any older pending offer first.
                  if (mask != 0 && !CloverMagicData.isUnlocked(CloverMagicData.readMagicMask(p.getPersistentData()), type)) {
                     CompoundTag library = p.getPersistentData().getCompound("ixnetix_copy_library");
                     p.getPersistentData().remove("ixnetix_copy_offer");
                     if (library.size() < 10 && !library.contains(id)) {
                        save(p, library, id, mask);
                     } else {
                        // Library is full or already holds this magic: let the player pick a slot to replace.
                        UUID token = UUID.randomUUID();
                        CompoundTag offer = new CompoundTag();
                        offer.putUUID("token", token);
                        offer.putString("magic", id);
                        offer.putInt("spells", mask);
                        p.getPersistentData().put("ixnetix_copy_offer", offer);
                        openLibrary(p);
                     }

                     return true;
                  } else {
                     p.displayClientMessage(Component.literal("This grimoire has no new magic you can copy."), true);
                     return true;
                  }
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Returns the spell mask a copy would receive, or -1 when this owner cannot be copied for this
    * type.
    */
   public static int snapshot(LivingEntity owner, int type) {
      if (!(owner instanceof LichtElfReincarnationEntity) && CloverMagicData.isReleaseEnabled(type)) {
         if (owner instanceof Mob mob) {
            // Mobs must carry this exact type, except a star-magic Yuno, which also yields the
            // star type for its second book.
            if (type == npcType(mob) || mob instanceof YunoSpadeRaidEntity y && y.starMagic() && "star".equals(CloverMagicData.magicId(type))) {
               return npcSpells(mob, type);
            } else {
               return -1;
            }
         } else if (owner instanceof ServerPlayer player && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), type)) {
            boolean swords = "anti_magic".equals(CloverMagicData.magicId(type));
            int pages = 0;

            for (int i = 0; i < CloverMagicData.spellCount(type); i++) {
               // For anti-magic only indices 0 to 3 count, and each must be a sword the player
               // owns; other types use discovered spells. Example: discovered spells 0 and 3 give
               // 9.
               if (swords ? i < 4 && CloverAntiMagicTree.hasSword(player, i) : CloverSpellDiscoveryData.isDiscovered(player, type, i)) {
                  pages |= 1 << i;
               }
            }

            return pages;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Writes the entry, then puts the tag back into player data, because getCompound returns a
    * detached empty tag when the key is absent. It then syncs state to the client and reports the
    * spell count with bitCount.
    */
   private static void save(ServerPlayer player, CompoundTag library, String id, int mask) {
      library.putInt(id, mask);
      player.getPersistentData().put("ixnetix_copy_library", library);
      CloverMagicServerHandler.syncState(player);
      player.sendSystemMessage(
         Component.literal(
            "Copied "
               + CloverMagicData.magicName(CloverMagicData.findMagicType(id))
               + " with "
               + Integer.bitCount(mask)
               + " spells ("
               + library.size()
               + "/10). Hold Switch Mode to open the magic wheel."
         )
      );
   }

   /**
    * Sends copies of the library and pending offer; a missing offer is sent as an empty tag.
    * Returns 1 when sent and 0 when the player lacks copy.
    */
   static int openLibrary(ServerPlayer p) {
      if (!owns(p)) {
         return 0;
      } else {
         CompoundTag data = p.getPersistentData();
         PacketDistributor.sendToPlayer(
            p,
            new CloverCopyLibraryPayload(data.getCompound("ixnetix_copy_library").copy(), data.getCompound("ixnetix_copy_offer").copy()),
            new CustomPacketPayload[0]
         );
         return 1;
      }
   }

   /**
    * The response only counts when its token matches the stored offer, so responses to replaced or
    * cleared offers are ignored. A slot of -1 declines and drops the offer.
    */
   public static void respondToOffer(ServerPlayer player, UUID token, int slot) {
      if (owns(player)) {
         CompoundTag data = player.getPersistentData();
         CompoundTag offer = data.getCompound("ixnetix_copy_offer");
         if (offer.hasUUID("token") && offer.getUUID("token").equals(token)) {
            if (slot == -1) {
               data.remove("ixnetix_copy_offer");
            } else {
               // Here the slot is the magic type index of the library entry to replace.
               // Out-of-range values leave the offer in place.
               if (slot >= 0 && slot < CloverMagicData.magicTypeCount()) {
                  CompoundTag library = data.getCompound("ixnetix_copy_library");
                  String oldId = CloverMagicData.magicId(slot);
                  String incoming = offer.getString("magic");
                  // The replaced entry must exist. If the incoming magic is already stored, only
                  // that same entry may be replaced, which refreshes its spell mask.
                  if (!library.contains(oldId) || library.contains(incoming) && !oldId.equals(incoming)) {
                     return;
                  }

                  // A player whose active magic is being removed is switched back to copy first.
                  if (CloverMagicServerHandler.getActiveMagicType(player) == slot) {
                     CloverMagicServerHandler.selectMagic(player, COPY);
                  }

                  library.remove(oldId);
                  data.remove("ixnetix_copy_offer");
                  save(player, library, incoming, offer.getInt("spells"));
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void clone(PlayerEvent.Clone event) {
      CompoundTag data = event.getOriginal().getPersistentData();

      // Only the library and switch lock carry over; a pending offer is not copied to the new
      // entity.
      for (String key : new String[]{"ixnetix_copy_library", "ixnetix_copy_switch_until"}) {
         if (data.contains(key)) {
            event.getEntity().getPersistentData().put(key, data.get(key).copy());
         }
      }
   }

   // A copy attempt in progress on an aimed grimoire.
   private record Hold(UUID book, int type, boolean spellKey, long start, boolean confirmed) {
   }
}
