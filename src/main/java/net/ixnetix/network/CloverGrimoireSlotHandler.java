/*
 * Keeps each player's grimoire slot in the player's persistent-data tag and keeps it in step with
 * grimoire items and owned floating GrimoireEntity instances on the server. Event handlers
 * restore, copy and re-send this state on login, respawn, death, dimension change, cloning and
 * tracking. A per-tick pass rebuilds an empty slot from owned entities, folds grimoire items out
 * of the inventory into the slot, and drops entity form once no owned entity is near. Four-leaf
 * state is stored per magic index, so switching magic brings back that magic's own flag, and the
 * slot flag is derived from it. The public setters send the updated state to clients themselves.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.List;

import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All members are static; the private constructor prevents instances, and the annotation
 * subscribes the handler methods to events.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverGrimoireSlotHandler {
   /**
    * Persistent-data key of the slot's magic index; slotMagic reads an absent key as -1, meaning
    * no grimoire.
    */
   private static final String GRIMOIRE_SLOT_MAGIC_KEY = "ixnetix_grimoire_slot_magic";
   /**
    * Key of the flag for holding the slot grimoire as the virtual item; it counts only while a
    * slot exists and entity form is off.
    */
   private static final String GRIMOIRE_SLOT_SELECTED_KEY = "ixnetix_grimoire_slot_selected";
   /**
    * Key of the slot's four-leaf flag, rewritten from the per-magic flag whenever the slot
    * changes; migrateLegacyFourLeaf reads it once.
    */
   private static final String GRIMOIRE_SLOT_FOUR_LEAF_KEY = "ixnetix_grimoire_slot_four_leaf";
   /**
    * Prefix of the per-magic four-leaf flags, which end with the magic index.
    */
   private static final String GRIMOIRE_BOUND_FOUR_LEAF_PREFIX = "ixnetix_grimoire_four_leaf_";
   /**
    * Set once migrateLegacyFourLeaf has run for the player.
    */
   private static final String GRIMOIRE_FOUR_LEAF_MIGRATED_KEY = "ixnetix_grimoire_four_leaf_migrated";
   /**
    * Glow flag; an absent key counts as enabled.
    */
   private static final String GRIMOIRE_SLOT_FOUR_LEAF_GLOW_KEY = "ixnetix_grimoire_slot_four_leaf_glow";
   /**
    * These three keys hold the per-axis model scale, stored already clamped; an absent key reads
    * as 1.0.
    */
   private static final String GRIMOIRE_SLOT_SCALE_X_KEY = "ixnetix_grimoire_slot_scale_x";
   private static final String GRIMOIRE_SLOT_SCALE_Y_KEY = "ixnetix_grimoire_slot_scale_y";
   private static final String GRIMOIRE_SLOT_SCALE_Z_KEY = "ixnetix_grimoire_slot_scale_z";
   /**
    * Flag for the two-grimoire formation.
    */
   private static final String GRIMOIRE_TWO_KEY = "ixnetix_grimoire_two";
   /**
    * Flag that is true while the grimoire is out as floating entities rather than the virtual held
    * item.
    */
   private static final String GRIMOIRE_ENTITY_FORM_KEY = "ixnetix_grimoire_entity_form";
   /**
    * Base odds of 1 in 50 for a four-leaf roll; rollFourLeaf divides its luck multiplier by the
    * same 50.
    */
   private static final int FOUR_LEAF_CHANCE = 50;
   /**
    * Luck bonus, in percent, that fourLeafLuckBonusPercent reports while the slot grimoire is
    * four-leaf.
    */
   public static final int FOUR_LEAF_LUCK_BONUS_PERCENT = 100;

   private CloverGrimoireSlotHandler() {
   }

   /**
    * The ceremony is settled first, then the slot is rebuilt from owned floating grimoires and
    * from inventory items, so both sync calls send the final state.
    */
   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         DrouotEntity.completePendingGrimoireCeremony(player, true);
         restoreSlotFromOwnedGrimoire(player);
         absorbGrimoires(player);
         sync(player);
         syncHeld(player);

         // Sends every online player's held state to the newcomer only, the newcomer's own state
         // included; others learn the newcomer's state through syncHeld above and onStartTracking.
         for(ServerPlayer target : player.server.getPlayerList().getPlayers()) {
            syncHeldTo(player, target);
         }
      }

   }

   /**
    * Respawn only re-sends the slot state; the slot keys themselves are copied over in onClone.
    */
   @SubscribeEvent
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         DrouotEntity.completePendingGrimoireCeremony(player, true);
         sync(player);
      }

   }

   @SubscribeEvent
   public static void onPlayerDeath(LivingDeathEvent event) {
      // Syncs only when completePendingGrimoireCeremony returns true.
      if (event.getEntity() instanceof ServerPlayer player && DrouotEntity.completePendingGrimoireCeremony(player, true)) {
         sync(player);
      }

   }

   /**
    * A dimension change re-sends the slot state to its owner.
    */
   @SubscribeEvent
   public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         sync(player);
      }

   }

   /**
    * Copies each grimoire key from the old player to the new one, and only when it is present, so
    * a key absent before stays absent after. For the slot magic this means a player without a
    * grimoire still reads -1.
    */
   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         CompoundTag original = event.getOriginal().getPersistentData();
         if (original.contains("ixnetix_grimoire_slot_magic")) {
            player.getPersistentData().putInt("ixnetix_grimoire_slot_magic", original.getInt("ixnetix_grimoire_slot_magic"));
         }

         if (original.contains("ixnetix_grimoire_slot_selected")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_slot_selected", original.getBoolean("ixnetix_grimoire_slot_selected"));
         }

         if (original.contains("ixnetix_grimoire_slot_four_leaf")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_slot_four_leaf", original.getBoolean("ixnetix_grimoire_slot_four_leaf"));
         }

         if (original.contains("ixnetix_grimoire_slot_four_leaf_glow")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_slot_four_leaf_glow", original.getBoolean("ixnetix_grimoire_slot_four_leaf_glow"));
         }

         if (original.contains("ixnetix_grimoire_four_leaf_migrated")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_four_leaf_migrated", original.getBoolean("ixnetix_grimoire_four_leaf_migrated"));
         }

         // Per-magic flags are copied for indices 0 to magicTypeCount()-1; flags stored under
         // higher indices are not carried over.
         for(int magicType = 0; magicType < CloverMagicData.magicTypeCount(); ++magicType) {
            String key = boundFourLeafKey(magicType);
            if (original.contains(key)) {
               player.getPersistentData().putBoolean(key, original.getBoolean(key));
            }
         }

         if (original.contains("ixnetix_grimoire_slot_scale_x")) {
            player.getPersistentData().putFloat("ixnetix_grimoire_slot_scale_x", original.getFloat("ixnetix_grimoire_slot_scale_x"));
         }

         if (original.contains("ixnetix_grimoire_slot_scale_y")) {
            player.getPersistentData().putFloat("ixnetix_grimoire_slot_scale_y", original.getFloat("ixnetix_grimoire_slot_scale_y"));
         }

         if (original.contains("ixnetix_grimoire_slot_scale_z")) {
            player.getPersistentData().putFloat("ixnetix_grimoire_slot_scale_z", original.getFloat("ixnetix_grimoire_slot_scale_z"));
         }

         if (original.contains("ixnetix_grimoire_two")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_two", original.getBoolean("ixnetix_grimoire_two"));
         }

         if (original.contains("ixnetix_grimoire_entity_form")) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_entity_form", original.getBoolean("ixnetix_grimoire_entity_form"));
         }

         DrouotEntity.copyPendingGrimoireCeremony(original, player);
      }

   }

   /**
    * When a viewer starts tracking another player, that player's held grimoire state is sent to
    * the viewer's client.
    */
   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
         syncHeldTo(viewer, target);
      }

   }

   /**
    * Runs for each server player after its tick.
    */
   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
         // Refills an empty slot from owned floating grimoires before the absorb step, which then
         // sees that slot and leaves entity form on unless it finds grimoire items.
         boolean changed = restoreSlotFromOwnedGrimoire(player);
         // Entity form ends when no owned GrimoireEntity is within 128 blocks of the player's
         // bounding box.
         if (entityForm(player) && ownedFloatingGrimoires(player).isEmpty()) {
            player.getPersistentData().putBoolean("ixnetix_grimoire_entity_form", false);
            changed = true;
         }

         // absorbGrimoires stands first in the condition so it runs every tick; with changed
         // first, a true value would skip it.
         if (absorbGrimoires(player) || changed) {
            sync(player);
            CloverProgressionServerHandler.sync(player);
         }
      }

   }

   /**
    * Goes to the owner only; the second magic is -1 and its four-leaf flag false unless the
    * two-grimoire formation is on.
    */
   public static void sync(ServerPlayer player) {
      int secondMagic = secondMagic(player);
      PacketDistributor.sendToPlayer(player, new CloverGrimoireSlotSyncPayload(slotMagic(player), slotFourLeaf(player), fourLeafGlowEnabled(player), slotScaleX(player), slotScaleY(player), slotScaleZ(player), twoGrimoiresEnabled(player), secondMagic, secondMagic >= 0 && boundFourLeaf(player, secondMagic), entityForm(player)));
   }

   /**
    * Returns false only for a null player. The formation is reshaped before syncing, so the
    * payload's second magic reads the new formation-slot-1 entity.
    */
   public static boolean setTwoGrimoires(ServerPlayer player, boolean enabled) {
      if (player == null) {
         return false;
      } else {
         player.getPersistentData().putBoolean("ixnetix_grimoire_two", enabled);
         updateFloatingGrimoireFormation(player, enabled);
         sync(player);
         player.containerMenu.broadcastChanges();
         return true;
      }
   }

   public static boolean twoGrimoiresEnabled(ServerPlayer player) {
      return player != null && player.getPersistentData().getBoolean("ixnetix_grimoire_two");
   }

   /**
    * The stored flag is false whenever there is no slot or entity form is on, so a stale true
    * cannot be stored; players that are not ServerPlayer are ignored.
    */
   public static void setVirtualGrimoireSelected(Player player, boolean selected) {
      if (player instanceof ServerPlayer serverPlayer) {
         boolean valid = selected && slotMagic(serverPlayer) >= 0 && !entityForm(serverPlayer);
         serverPlayer.getPersistentData().putBoolean("ixnetix_grimoire_slot_selected", valid);
         syncHeld(serverPlayer);
      }

   }

   /**
    * Rechecks slot and entity form at read time, since both can change after the flag was stored.
    */
   public static boolean virtualGrimoireSelected(ServerPlayer player) {
      return slotMagic(player) >= 0 && !entityForm(player) && player.getPersistentData().getBoolean("ixnetix_grimoire_slot_selected");
   }

   public static boolean hasGrimoire(ServerPlayer player) {
      return slotMagic(player) >= 0;
   }

   /**
    * Four-leaf and scale are rolled fresh on each call.
    */
   public static boolean grantGrimoire(ServerPlayer player, int magicType) {
      return grantGrimoire(player, magicType, rollFourLeaf(player));
   }

   public static boolean grantGrimoire(ServerPlayer player, int magicType, boolean fourLeaf) {
      if (player == null) {
         return false;
      } else {
         // Each axis gets its own random scale.
         return grantGrimoire(player, magicType, fourLeaf, GrimoireItem.randomScale(player.getRandom()), GrimoireItem.randomScale(player.getRandom()), GrimoireItem.randomScale(player.getRandom()));
      }
   }

   public static boolean grantGrimoire(ServerPlayer player, int magicType, boolean fourLeaf, float scaleX, float scaleY, float scaleZ) {
      // A null player or an index outside 0 to magicTypeCount()-1 returns false without touching
      // any data.
      if (player != null && magicType >= 0 && magicType < CloverMagicData.magicTypeCount()) {
         // A Yuno start always gets a four-leaf grimoire for Wind(Yuno).
         if (player.getPersistentData().getBoolean("ixnetix_yuno_start") && "wind_yuno".equals(CloverMagicData.magicId(magicType))) {
            fourLeaf = true;
         }
         // Anti-Magic can never be a four-leaf grimoire.
         if ("anti_magic".equals(CloverMagicData.magicId(magicType))) {
            fourLeaf = false;
         }
         // An existing slot is never overwritten: the caller gets false and the owner is re-sent
         // the unchanged state.
         if (slotMagic(player) >= 0) {
            sync(player);
            return false;
         } else {
            // The new grimoire starts unselected and in item form; the per-magic flag is written
            // next to the slot flag so later magic switches find it.
            player.getPersistentData().putInt("ixnetix_grimoire_slot_magic", magicType);
            player.getPersistentData().putBoolean("ixnetix_grimoire_slot_selected", false);
            player.getPersistentData().putBoolean("ixnetix_grimoire_entity_form", false);
            player.getPersistentData().putBoolean("ixnetix_grimoire_slot_four_leaf", fourLeaf);
            setBoundFourLeaf(player.getPersistentData(), magicType, fourLeaf);
            putSlotScale(player, scaleX, scaleY, scaleZ);
            // These first-acquisition steps also run in restoreSlotFromOwnedGrimoire and
            // absorbGrimoires.
            CloverGrimoireTowerMissionServerHandler.complete(player);
            CloverSpellDiscoveryData.grantStarterSpell(player, magicType);
            sync(player);
            syncHeld(player);
            CloverProgressionServerHandler.sync(player);
            player.containerMenu.broadcastChanges();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Devmode always yields four-leaf. Otherwise the chance is (1 + luck/100) / 50, capped at 1,
    * with negative luck counted as 0: luck 0 gives 0.02, luck 100 gives 0.04, and luck 4900 or
    * more gives 1.
    */
   public static boolean rollFourLeaf(ServerPlayer player) {
      if (player == null) {
         return false;
      } else if (((IxnetixModVariables.PlayerVariables)player.getData(IxnetixModVariables.PLAYER_VARIABLES)).devmode) {
         return true;
      } else {
         double luckMultiplier = 1.0 + Math.max(0.0, CloverStatServerHandler.totalLuckPercent(player)) / 100.0;
         double chance = Math.min(1.0, luckMultiplier / 50.0);
         return player.getRandom().nextDouble() < chance;
      }
   }

   /**
    * Targets the current slot magic; with no slot, slotMagic gives -1 and the overload returns
    * false.
    */
   public static boolean setFourLeaf(ServerPlayer player, boolean fourLeaf) {
      return player != null && setFourLeaf(player, slotMagic(player), fourLeaf);
   }

   /**
    * Needs a slot, an index in range and that magic unlocked, or it returns false and changes
    * nothing. For Anti-Magic only setting four-leaf is refused; clearing it passes.
    */
   public static boolean setFourLeaf(ServerPlayer player, int magicType, boolean fourLeaf) {
      if (player == null) {
         return false;
      } else if (hasGrimoire(player) && magicType >= 0 && magicType < CloverMagicData.magicTypeCount()) {
         if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), magicType)) {
            // Anti-Magic cannot be a four-leaf grimoire.
            if ("anti_magic".equals(CloverMagicData.magicId(magicType)) && fourLeaf) {
               return false;
            } else {
               // The per-magic flag is the source of truth; the slot flag is mirrored only when
               // this magic is in the slot.
               setBoundFourLeaf(player.getPersistentData(), magicType, fourLeaf);
               if (slotMagic(player) == magicType) {
                  player.getPersistentData().putBoolean("ixnetix_grimoire_slot_four_leaf", fourLeaf);
               }

               // Owned entities within 128 blocks that show this magic are updated in place;
               // entities of other magic keep their look.
               for(GrimoireEntity grimoire : player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(128.0), (e) -> e.isOwnedBy(player))) {
                  if (grimoire.magicType() == magicType) {
                     grimoire.setFourLeaf(fourLeaf);
                  }
               }

               // GrimoireItem stacks of this magic in the inventory are rewritten as well.
               for(int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
                  ItemStack stack = player.getInventory().getItem(slot);
                  if (stack.getItem() instanceof GrimoireItem && GrimoireItem.magicType(stack) == magicType) {
                     GrimoireItem.setFourLeaf(stack, fourLeaf);
                  }
               }

               sync(player);
               syncHeld(player);
               CloverProgressionServerHandler.sync(player);
               player.containerMenu.broadcastChanges();
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * True if the slot grimoire is four-leaf or any unlocked magic's flag reads four-leaf; through
    * boundFourLeaf, a Yuno start or preset makes this true whenever Wind(Yuno) is unlocked.
    */
   public static boolean ownsAnyFourLeaf(ServerPlayer player) {
      if (hasFourLeafGrimoire(player)) {
         return true;
      } else {
         for(int i = 0; i < CloverMagicData.magicTypeCount(); ++i) {
            if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), i) && boundFourLeaf(player, i)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The flag is stored and synced, then pushed to owned entities within 96 blocks, a smaller
    * radius than the 128 used elsewhere in this class.
    */
   public static boolean setFourLeafGlowEnabled(Player player, boolean enabled) {
      if (player instanceof ServerPlayer serverPlayer) {
         serverPlayer.getPersistentData().putBoolean("ixnetix_grimoire_slot_four_leaf_glow", enabled);
         sync(serverPlayer);
         syncHeld(serverPlayer);
         updateOwnedGrimoireGlow(serverPlayer);
         serverPlayer.containerMenu.broadcastChanges();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Requires an existing slot; putSlotScale clamps each axis before storing it.
    */
   public static boolean setScale(ServerPlayer player, float scaleX, float scaleY, float scaleZ) {
      if (player != null && hasGrimoire(player)) {
         putSlotScale(player, scaleX, scaleY, scaleZ);
         sync(player);
         syncHeld(player);
         player.containerMenu.broadcastChanges();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Looks only at the slot grimoire; other magics' flags are ignored.
    */
   public static boolean hasFourLeafGrimoire(ServerPlayer player) {
      return hasGrimoire(player) && slotFourLeaf(player);
   }

   /**
    * Whether the grimoire bound to this magic is four-leaf, held or not.
    */
   public static boolean hasFourLeafGrimoire(ServerPlayer player, int magicType) {
      return boundFourLeaf(player, magicType);
   }

   // Moves the owned floating grimoires and the slot onto the given magic.
   // Each grimoire adopts the saved four-leaf state of its new magic; the
   // second grimoire of a two-grimoire formation takes another unlocked magic.
   public static void syncActiveGrimoire(ServerPlayer player, int magicType) {
      // A null player or an out-of-range index does nothing.
      if (player != null && magicType >= 0 && magicType < CloverMagicData.magicTypeCount()) {
         CompoundTag data = player.getPersistentData();
         // Migration runs before any per-magic flag is read or written, so an old slot flag is
         // copied into the per-magic flags first.
         migrateLegacyFourLeaf(player);
         boolean changed = false;

         for(GrimoireEntity grimoire : player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(128.0), (e) -> e.isOwnedBy(player))) {
            int previousMagic = grimoire.magicType();
            String previousKey = boundFourLeafKey(previousMagic);
            // Before an entity switches, its four-leaf state is saved under its previous magic:
            // true is always written, false only when no flag exists yet, so a stored true is
            // never cleared here.
            if (grimoire.fourLeaf() || !data.contains(previousKey)) {
               setBoundFourLeaf(data, previousMagic, grimoire.fourLeaf());
            }

            // Only the formation-slot-1 entity in two-grimoire mode takes a different magic; a
            // negative result falls back to the requested magic.
            int desiredMagic = grimoire.formationSlot() == 1 && twoGrimoiresEnabled(player) ? otherUnlockedMagic(player, magicType) : magicType;
            if (desiredMagic < 0) {
               desiredMagic = magicType;
            }

            // Entities that already match in magic and four-leaf are left alone; their glow is
            // refreshed only along with those changes.
            if (previousMagic != desiredMagic || grimoire.fourLeaf() != boundFourLeaf(player, desiredMagic)) {
               grimoire.setMagicType(desiredMagic);
               grimoire.setFourLeaf(boundFourLeaf(player, desiredMagic));
               grimoire.setFourLeafGlow(fourLeafGlowEnabled(player));
               changed = true;
            }
         }

         // The slot is moved, never created: a player without a slot keeps none.
         if (slotMagic(player) >= 0 && slotMagic(player) != magicType) {
            data.putInt("ixnetix_grimoire_slot_magic", magicType);
            data.putBoolean("ixnetix_grimoire_slot_four_leaf", boundFourLeaf(player, magicType));
            changed = true;
         }

         if (changed) {
            sync(player);
            syncHeld(player);
            player.containerMenu.broadcastChanges();
         }

      }
   }

   /**
    * A flat 100 while the slot grimoire is four-leaf, otherwise 0.
    */
   public static int fourLeafLuckBonusPercent(ServerPlayer player) {
      return hasFourLeafGrimoire(player) ? 100 : 0;
   }

   /**
    * A null player and an absent key both read as true, so only an explicit false turns the glow
    * off.
    */
   public static boolean fourLeafGlowEnabled(Player player) {
      if (player == null) {
         return true;
      } else {
         CompoundTag data = player.getPersistentData();
         return !data.contains("ixnetix_grimoire_slot_four_leaf_glow") || data.getBoolean("ixnetix_grimoire_slot_four_leaf_glow");
      }
   }

   /**
    * Without a slot it only re-sends the slot state.
    */
   public static void useVirtualGrimoire(Player player, boolean shiftDown) {
      if (player instanceof ServerPlayer serverPlayer) {
         int magicType = slotMagic(serverPlayer);
         if (magicType < 0) {
            sync(serverPlayer);
         } else if (!shiftDown) {
            // Plain use shows the magic name in the action bar and calls addProgress(-1, 1).
            serverPlayer.displayClientMessage(Component.literal("Grimoire: " + CloverMagicData.magicName(magicType)), true);
            CloverMissionServerHandler.addProgress(serverPlayer, -1, 1);
         } else {
            // Shift-use switches to entity form. The second magic and all settings are read before
            // anything is discarded, so the second grimoire keeps the magic of the current
            // formation-slot-1 entity.
            Level level = serverPlayer.level();
            boolean twoGrimoires = twoGrimoiresEnabled(serverPlayer);
            int secondMagic = secondMagic(serverPlayer);
            boolean fourLeafGlow = fourLeafGlowEnabled(serverPlayer);
            float scaleX = slotScaleX(serverPlayer);
            float scaleY = slotScaleY(serverPlayer);
            float scaleZ = slotScaleZ(serverPlayer);
            // Captured before spawning, so the new primary is not in the discard list.
            List<GrimoireEntity> existing = ownedFloatingGrimoires(serverPlayer);
            // Old entities are removed and flags changed only if the primary spawn succeeds; on
            // failure the old entities and item form remain.
            if (spawnFloatingGrimoire(serverPlayer, level, magicType, slotFourLeaf(serverPlayer), fourLeafGlow, scaleX, scaleY, scaleZ, 0)) {
               for(GrimoireEntity entity : existing) {
                  entity.discard();
               }

               // The second grimoire appears only in two-grimoire mode with a known second magic;
               // it shares the primary's glow and scale, in formation slot 1.
               if (twoGrimoires && secondMagic >= 0) {
                  spawnFloatingGrimoire(serverPlayer, level, secondMagic, boundFourLeaf(serverPlayer, secondMagic), fourLeafGlow, scaleX, scaleY, scaleZ, 1);
               }

               serverPlayer.getPersistentData().putBoolean("ixnetix_grimoire_slot_selected", false);
               serverPlayer.getPersistentData().putBoolean("ixnetix_grimoire_entity_form", true);
               serverPlayer.displayClientMessage(Component.literal("Grimoire: Entity Form"), true);
               CloverMissionServerHandler.addProgress(serverPlayer, -1, 1);
               sync(serverPlayer);
               syncHeld(serverPlayer);
            }
         }
      }
   }

   /**
    * Only players with a slot are affected; selection is cleared because virtualGrimoireSelected
    * treats entity form as not selected.
    */
   public static void markEntityForm(ServerPlayer player) {
      if (player != null && slotMagic(player) >= 0) {
         CompoundTag data = player.getPersistentData();
         data.putBoolean("ixnetix_grimoire_slot_selected", false);
         data.putBoolean("ixnetix_grimoire_entity_form", true);
         sync(player);
         syncHeld(player);
         player.containerMenu.broadcastChanges();
      }
   }

   /**
    * Clears the flag only; floating entities are not removed here.
    */
   public static void returnToItemForm(ServerPlayer player) {
      if (player != null) {
         player.getPersistentData().putBoolean("ixnetix_grimoire_entity_form", false);
         sync(player);
         syncHeld(player);
         player.containerMenu.broadcastChanges();
      }
   }

   /**
    * An absent key reads as false.
    */
   private static boolean entityForm(ServerPlayer player) {
      return player != null && player.getPersistentData().getBoolean("ixnetix_grimoire_entity_form");
   }

   /**
    * Builds a GrimoireEntity at the target position for its formation slot, facing the owner, and
    * returns whether the level accepted it.
    */
   private static boolean spawnFloatingGrimoire(ServerPlayer player, Level level, int magicType, boolean fourLeaf, boolean fourLeafGlow, float scaleX, float scaleY, float scaleZ, int formationSlot) {
      Vec3 target = GrimoireEntity.targetPosition(player, formationSlot);
      GrimoireEntity entity = new GrimoireEntity((EntityType)IxnetixModEntities.GRIMOIRE.get(), level);
      entity.setMagicType(magicType);
      entity.setFourLeaf(fourLeaf);
      entity.setFourLeafGlow(fourLeafGlow);
      entity.setGrimoireScale(scaleX, scaleY, scaleZ);
      entity.setFormationSlot(formationSlot);
      entity.setOwner(player);
      entity.moveTo(target.x, target.y, target.z, GrimoireEntity.yawTowardOwner(player, target), 0.0F);
      return level.addFreshEntity(entity);
   }

   /**
    * Collects owned entities within 128 blocks, sorted by ascending entity id, so callers treat
    * index 0 as the primary.
    */
   private static List<GrimoireEntity> ownedFloatingGrimoires(ServerPlayer player) {
      List<GrimoireEntity> grimoires = player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(128.0), (grimoire) -> grimoire.isOwnedBy(player));
      grimoires.sort(Comparator.comparingInt(Entity::getId));
      return grimoires;
   }

   /**
    * Returns true only when it writes the slot. It runs only when the slot is empty and owned
    * floating grimoires exist, and marks entity form because the grimoire is already out.
    */
   private static boolean restoreSlotFromOwnedGrimoire(ServerPlayer player) {
      if (player != null && slotMagic(player) < 0) {
         List<GrimoireEntity> grimoires = ownedFloatingGrimoires(player);
         if (grimoires.isEmpty()) {
            return false;
         } else {
            // The primary is the lowest formation slot, with ties going to the lowest id; the list
            // is non-empty here, so min always finds one.
            GrimoireEntity primary = grimoires.stream().min(Comparator.comparingInt(GrimoireEntity::formationSlot).thenComparingInt(Entity::getId)).orElse(grimoires.get(0));
            int magicType = primary.magicType();
            CompoundTag data = player.getPersistentData();
            data.putInt("ixnetix_grimoire_slot_magic", magicType);
            data.putBoolean("ixnetix_grimoire_slot_four_leaf", primary.fourLeaf());
            data.putBoolean("ixnetix_grimoire_slot_four_leaf_glow", primary.fourLeafGlow());
            data.putBoolean("ixnetix_grimoire_entity_form", true);
            setBoundFourLeaf(data, magicType, primary.fourLeaf());
            putSlotScale(player, primary.scaleX(), primary.scaleY(), primary.scaleZ());
            // First-acquisition steps, as in grantGrimoire.
            CloverGrimoireTowerMissionServerHandler.complete(player);
            CloverSpellDiscoveryData.grantStarterSpell(player, magicType);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing when no owned entities are found. The lowest-id entity becomes formation slot 0.
    */
   private static void updateFloatingGrimoireFormation(ServerPlayer player, boolean enabled) {
      List<GrimoireEntity> grimoires = ownedFloatingGrimoires(player);
      if (!grimoires.isEmpty()) {
         GrimoireEntity primary = grimoires.get(0);
         primary.setFormationSlot(0);
         // Disabling discards every other owned entity in range, leaving only the primary.
         if (!enabled) {
            for(int index = 1; index < grimoires.size(); ++index) {
               grimoires.get(index).discard();
            }

         } else {
            // The primary takes the active magic, or keeps its own when the active magic is
            // negative.
            int activeMagic = CloverMagicServerHandler.getActiveMagicType(player);
            if (activeMagic < 0) {
               activeMagic = primary.magicType();
            }

            primary.setMagicType(activeMagic);
            primary.setFourLeaf(boundFourLeaf(player, activeMagic));
            // Falls back to the primary's magic when no other magic is unlocked, so both grimoires
            // can show the same magic.
            int secondMagic = otherUnlockedMagic(player, activeMagic);
            if (secondMagic < 0) {
               secondMagic = activeMagic;
            }

            // An existing second entity is reused and any beyond it discarded; otherwise a new one
            // is spawned with the primary's glow and scale.
            if (grimoires.size() >= 2) {
               GrimoireEntity second = grimoires.get(1);
               second.setFormationSlot(1);
               second.setMagicType(secondMagic);
               second.setFourLeaf(boundFourLeaf(player, secondMagic));

               for(int index = 2; index < grimoires.size(); ++index) {
                  grimoires.get(index).discard();
               }

            } else {
               spawnFloatingGrimoire(player, player.level(), secondMagic, boundFourLeaf(player, secondMagic), primary.fourLeafGlow(), primary.scaleX(), primary.scaleY(), primary.scaleZ(), 1);
            }
         }
      }
   }

   /**
    * Moves every grimoire item from the inventory into the slot, keeps the slot on the active
    * magic, and writes the result back; returns true when a stack was taken or the slot changed
    * magic. Example: with no slot and stacks of magic 2 (four-leaf) and then magic 5 (plain), the
    * slot takes magic 2 and its scale, flag 2 becomes true, flag 5 becomes false only if unset,
    * and both stacks are removed.
    */
   private static boolean absorbGrimoires(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      // Local copy that the loop and the active-magic step update before a single write-back
      // below.
      int slotMagic = slotMagic(player);
      boolean hadGrimoire = slotMagic >= 0;
      boolean slotFourLeaf = slotFourLeaf(player);
      boolean slotFourLeafGlow = fourLeafGlowEnabled(player);
      float slotScaleX = slotScaleX(player);
      float slotScaleY = slotScaleY(player);
      float slotScaleZ = slotScaleZ(player);
      boolean changed = false;
      Inventory inventory = player.getInventory();

      for(int slot = 0; slot < inventory.getContainerSize(); ++slot) {
         ItemStack stack = inventory.getItem(slot);
         if (stack.is((Item)IxnetixModItems.GRIMOIRE.get())) {
            int stackMagic = GrimoireItem.magicType(stack);
            boolean stackFourLeaf = GrimoireItem.isFourLeaf(stack);
            String boundKey = boundFourLeafKey(stackMagic);
            // A four-leaf stack always sets its magic's flag; a plain stack only fills in a
            // missing flag, so it never clears a stored four-leaf.
            if (stackFourLeaf || !data.contains(boundKey)) {
               setBoundFourLeaf(data, stackMagic, stackFourLeaf);
            }

            // Only the first stack fills an empty slot; later stacks are just removed, and an
            // existing slot keeps its magic and scale.
            if (slotMagic < 0) {
               slotMagic = stackMagic;
               slotFourLeaf = stackFourLeaf;
               // A stored glow choice wins over the stack's own.
               if (!data.contains("ixnetix_grimoire_slot_four_leaf_glow")) {
                  slotFourLeafGlow = GrimoireItem.fourLeafGlowEnabled(stack);
               }

               slotScaleX = GrimoireItem.scaleX(stack);
               slotScaleY = GrimoireItem.scaleY(stack);
               slotScaleZ = GrimoireItem.scaleZ(stack);
            }

            inventory.setItem(slot, ItemStack.EMPTY);
            // Taking an item into the slot ends entity form.
            data.putBoolean("ixnetix_grimoire_entity_form", false);
            changed = true;
         }
      }

      // The slot follows the active magic.
      int activeMagic = CloverMagicServerHandler.getActiveMagicType(player);
      // Switches only when both the slot magic and the active magic are set.
      if (slotMagic >= 0 && activeMagic >= 0 && slotMagic != activeMagic) {
         slotMagic = activeMagic;
         slotFourLeaf = boundFourLeaf(player, activeMagic);
         changed = true;
      }

      if (slotMagic >= 0) {
         // The slot flag always comes from the per-magic flag, which a four-leaf stack absorbed
         // above has just set; the glow key is written here, so from now on a stored glow choice
         // exists.
         slotFourLeaf = boundFourLeaf(player, slotMagic);
         data.putInt("ixnetix_grimoire_slot_magic", slotMagic);
         data.putBoolean("ixnetix_grimoire_slot_four_leaf", slotFourLeaf);
         data.putBoolean("ixnetix_grimoire_slot_four_leaf_glow", slotFourLeafGlow);
         data.putFloat("ixnetix_grimoire_slot_scale_x", GrimoireItem.clampScale(slotScaleX));
         data.putFloat("ixnetix_grimoire_slot_scale_y", GrimoireItem.clampScale(slotScaleY));
         data.putFloat("ixnetix_grimoire_slot_scale_z", GrimoireItem.clampScale(slotScaleZ));
         // First-acquisition steps run only when the player had no slot on entry.
         if (!hadGrimoire) {
            CloverGrimoireTowerMissionServerHandler.complete(player);
            CloverSpellDiscoveryData.grantStarterSpell(player, slotMagic);
         }
      } else {
         // With no slot, the slot keys are removed, selection is cleared, and the held state is
         // re-sent each time this branch runs.
         data.remove("ixnetix_grimoire_slot_magic");
         data.remove("ixnetix_grimoire_slot_four_leaf");
         removeSlotScale(player);
         data.putBoolean("ixnetix_grimoire_slot_selected", false);
         syncHeld(player);
      }

      // The open menu is broadcast only when something changed.
      if (changed) {
         player.containerMenu.broadcastChanges();
      }

      return changed;
   }

   /**
    * Returns -1 when the key is absent.
    */
   private static int slotMagic(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      return data.contains("ixnetix_grimoire_slot_magic") ? data.getInt("ixnetix_grimoire_slot_magic") : -1;
   }

   /**
    * Returns -1 unless two-grimoire mode is on. It prefers the magic of an owned formation-slot-1
    * entity, and otherwise derives one from the slot magic or, without a slot, from the active
    * magic.
    */
   private static int secondMagic(ServerPlayer player) {
      if (!twoGrimoiresEnabled(player)) {
         return -1;
      } else {
         for(GrimoireEntity grimoire : ownedFloatingGrimoires(player)) {
            if (grimoire.formationSlot() == 1) {
               return grimoire.magicType();
            }
         }

         int primary = slotMagic(player);
         if (primary < 0) {
            primary = CloverMagicServerHandler.getActiveMagicType(player);
         }

         // With primary at -1, otherUnlockedMagic returns the lowest unlocked index, or -1 when
         // none is unlocked.
         return otherUnlockedMagic(player, primary);
      }
   }

   /**
    * Picks a magic other than primary: a Yuno start or preset pairs Star with Wind(Yuno) if the
    * partner is unlocked; otherwise it takes the lowest unlocked index other than primary, and
    * failing that primary itself.
    */
   private static int otherUnlockedMagic(ServerPlayer player, int primary) {
      long unlockedMask = CloverMagicServerHandler.getUnlockedMagicMask(player);
      if ((player.getPersistentData().getBoolean("ixnetix_yuno_start") || player.getPersistentData().getBoolean("ixnetix_yuno_preset"))) {
         int wind = CloverMagicData.findMagicType("wind_yuno");
         int star = CloverMagicData.findMagicType("star");
         // Any primary other than Star gets Star as partner, not only Wind(Yuno).
         int other = primary == star ? wind : star;
         if (CloverMagicData.isUnlocked(unlockedMask, other)) {
            return other;
         }
      }

      for(int magicType = 0; magicType < CloverMagicData.magicTypeCount(); ++magicType) {
         if (magicType != primary && CloverMagicData.isUnlocked(unlockedMask, magicType)) {
            return magicType;
         }
      }

      return primary;
   }

   private static boolean slotFourLeaf(ServerPlayer player) {
      int magicType = slotMagic(player);
      return magicType >= 0 && !"anti_magic".equals(CloverMagicData.magicId(magicType)) && boundFourLeaf(player, magicType);
   }

   /**
    * Migration runs first, so a flag stored before migration is seen here; out-of-range indices,
    * Anti-Magic and a missing flag all read as false.
    */
   private static boolean boundFourLeaf(ServerPlayer player, int magicType) {
      migrateLegacyFourLeaf(player);
      // With a Yuno start or preset, Star is never four-leaf and
      // Wind(Yuno) always is.
      if (player.getPersistentData().getBoolean("ixnetix_yuno_start") || player.getPersistentData().getBoolean("ixnetix_yuno_preset")) {
         if ("star".equals(CloverMagicData.magicId(magicType))) {
            return false;
         }

         if ("wind_yuno".equals(CloverMagicData.magicId(magicType))) {
            return true;
         }
      }

      return magicType >= 0 && magicType < CloverMagicData.magicTypeCount() && !"anti_magic".equals(CloverMagicData.magicId(magicType)) && player.getPersistentData().getBoolean(boundFourLeafKey(magicType));
   }

   /**
    * Runs once per player: copies the old slot flag into the current slot magic's per-magic flag,
    * then sets the marker even when there was nothing to copy, so later calls do nothing.
    */
   private static void migrateLegacyFourLeaf(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      if (!data.getBoolean("ixnetix_grimoire_four_leaf_migrated")) {
         int magicType = slotMagic(player);
         if (magicType >= 0 && data.contains("ixnetix_grimoire_slot_four_leaf")) {
            setBoundFourLeaf(data, magicType, data.getBoolean("ixnetix_grimoire_slot_four_leaf"));
         }

         data.putBoolean("ixnetix_grimoire_four_leaf_migrated", true);
      }
   }

   /**
    * Out-of-range indices are ignored and Anti-Magic is always stored as false, so callers need
    * not filter.
    */
   private static void setBoundFourLeaf(CompoundTag data, int magicType, boolean fourLeaf) {
      if (magicType >= 0 && magicType < CloverMagicData.magicTypeCount()) {
         data.putBoolean(boundFourLeafKey(magicType), fourLeaf && !"anti_magic".equals(CloverMagicData.magicId(magicType)));
      }
   }

   /**
    * Flags are keyed by numeric index, e.g. magic 3 is stored under
    * "ixnetix_grimoire_four_leaf_3", so a flag follows the index, not the magic id.
    */
   private static String boundFourLeafKey(int magicType) {
      return "ixnetix_grimoire_four_leaf_" + magicType;
   }

   /**
    * Uses a 96-block radius around the player's bounding box.
    */
   private static void updateOwnedGrimoireGlow(ServerPlayer player) {
      boolean glow = fourLeafGlowEnabled(player);
      player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(96.0), (grimoire) -> grimoire.isOwnedBy(player)).forEach((grimoire) -> grimoire.setFourLeafGlow(glow));
   }

   private static float slotScaleX(ServerPlayer player) {
      return slotScale(player, "ixnetix_grimoire_slot_scale_x");
   }

   private static float slotScaleY(ServerPlayer player) {
      return slotScale(player, "ixnetix_grimoire_slot_scale_y");
   }

   private static float slotScaleZ(ServerPlayer player) {
      return slotScale(player, "ixnetix_grimoire_slot_scale_z");
   }

   /**
    * Clamps on read as well as on write, so every stored value passes through clampScale; an
    * absent key gives 1.0.
    */
   private static float slotScale(ServerPlayer player, String key) {
      CompoundTag data = player.getPersistentData();
      return data.contains(key) ? GrimoireItem.clampScale(data.getFloat(key)) : 1.0F;
   }

   /**
    * Each axis is clamped before it is stored.
    */
   private static void putSlotScale(ServerPlayer player, float scaleX, float scaleY, float scaleZ) {
      CompoundTag data = player.getPersistentData();
      data.putFloat("ixnetix_grimoire_slot_scale_x", GrimoireItem.clampScale(scaleX));
      data.putFloat("ixnetix_grimoire_slot_scale_y", GrimoireItem.clampScale(scaleY));
      data.putFloat("ixnetix_grimoire_slot_scale_z", GrimoireItem.clampScale(scaleZ));
   }

   /**
    * Removing the keys makes slotScale fall back to 1.0.
    */
   private static void removeSlotScale(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      data.remove("ixnetix_grimoire_slot_scale_x");
      data.remove("ixnetix_grimoire_slot_scale_y");
      data.remove("ixnetix_grimoire_slot_scale_z");
   }

   /**
    * Sends the held state to the player and to every player tracking them.
    */
   private static void syncHeld(ServerPlayer player) {
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, heldPayload(player));
   }

   /**
    * Sends the subject's held state to one viewer only.
    */
   private static void syncHeldTo(ServerPlayer viewer, ServerPlayer subject) {
      PacketDistributor.sendToPlayer(viewer, heldPayload(subject));
   }

   /**
    * The selected flag is sent only while a slot exists; unlike virtualGrimoireSelected, it does
    * not check entity form.
    */
   private static CloverGrimoireHeldSyncPayload heldPayload(ServerPlayer player) {
      int magicType = slotMagic(player);
      return new CloverGrimoireHeldSyncPayload(player.getUUID(), magicType >= 0 && player.getPersistentData().getBoolean("ixnetix_grimoire_slot_selected"), magicType, slotFourLeaf(player), fourLeafGlowEnabled(player), slotScaleX(player), slotScaleY(player), slotScaleZ(player));
   }
}
