/*
 * Returns a server player's character to a fresh start while keeping one counter of how many
 * resets they have had. A synthetic logout event is built for the still-online player and handed
 * to the social layer and to each feature handler, so state they keep for the player is dropped as
 * if the player had left. Party membership, the social profile and saved squad, spirit, market and
 * challenge records are then wiped. Grimoire entities and items are removed, along with persistent
 * tags, effects and attribute modifiers. Finally, physics, flight, health, mana and cooldowns are
 * restored, each subsystem is synced to the client, and the player's data is saved.
 */
package net.ixnetix.progression;

import java.util.ArrayList;

import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverAntiMagicSwordThrowHandler;
import net.ixnetix.network.CloverBaseRunHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverBoneHandler;
import net.ixnetix.network.CloverBullThrustServerHandler;
import net.ixnetix.network.CloverCalidusPurgatoryServerHandler;
import net.ixnetix.network.CloverChronoStasisServerHandler;
import net.ixnetix.network.CloverCombatServerHandler;
import net.ixnetix.network.CloverDarkGardenHandler;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverExercitusServerHandler;
import net.ixnetix.network.CloverFangsHandler;
import net.ixnetix.network.CloverFlameRopeHandler;
import net.ixnetix.network.CloverGrandSlamHandler;
import net.ixnetix.network.CloverGravityHandler;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverGrimoireTowerMissionServerHandler;
import net.ixnetix.network.CloverHellfireServerHandler;
import net.ixnetix.network.CloverHuntingGroundHandler;
import net.ixnetix.network.CloverHushedDanceServerHandler;
import net.ixnetix.network.CloverKingdomServerHandler;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMagicGlowTeamHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverManaPressureServerHandler;
import net.ixnetix.network.CloverMermaidHandler;
import net.ixnetix.network.CloverMonumentHandler;
import net.ixnetix.network.CloverNachtDevilHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverReinforcementServerHandler;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSecondSightHandler;
import net.ixnetix.network.CloverShadowCorridorHandler;
import net.ixnetix.network.CloverShadowRestraintHandler;
import net.ixnetix.network.CloverShadowServerHandler;
import net.ixnetix.network.CloverSingularityTerrain;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverSquadServerHandler;
import net.ixnetix.network.CloverStatServerHandler;
import net.ixnetix.network.CloverThunderFiendServerHandler;
import net.ixnetix.network.CloverThunderGodBootsServerHandler;
import net.ixnetix.network.CloverThunderGodGlovesServerHandler;
import net.ixnetix.network.CloverThunderclapCrumblingOrbServerHandler;
import net.ixnetix.network.CloverTimeReversalServerHandler;
import net.ixnetix.network.CloverTradeServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverValkyrieHandler;
import net.ixnetix.network.CloverYunoAwakening;
import net.ixnetix.network.CloverZettenFlyingSlashServerHandler;
import net.ixnetix.social.CloverSocialData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CloverPlayerReset {
    /**
     * Key in the player's social profile that holds the number of resets. It is read before the
     * profile is removed and written back after, so it survives the wipe.
     */
    public static final String GENERATION = "character_reset_generation";

    public static void reset(ServerPlayer player) {
        // Closes any open menu before the inventory and state it might show are wiped.
        player.closeContainer();
        // One event object is shared by the social logout and every handler in cleanupRuntime.
        PlayerEvent.PlayerLoggedOutEvent logout = new PlayerEvent.PlayerLoggedOutEvent(player);
        CloverSocialServer.logout(logout);
        CloverTransformationServerHandler.resetPlayer(player);
        cleanupRuntime(logout);
        CloverCalidusPurgatoryServerHandler.clear(player);
        CloverSeaDragonHandler.clear(player);
        // Dismounts the player so no vehicle or mount stays attached to the reset character.
        player.stopRiding();
        CloverSocialData social = CloverSocialData.get(player.server);
        // This read must come before profiles.remove below, or the count would restart. A missing
        // key reads as 0 from a CompoundTag, so a first reset yields 1 and a stored 3 yields 4.
        long generation = social.profile(player.getUUID()).getLong(GENERATION) + 1;
        CloverSocialData.Party party = social.party(player.getUUID());
        // If the player is in a party, they are removed from it. An emptied party is deleted. If
        // the leaving player led the party, leadership passes to the first key the members map
        // iterates; in a two-person party, that is the remaining member.
        if (party != null) {
            party.members.remove(player.getUUID());
            if (party.members.isEmpty()) social.parties.remove(party.id);
            else if (player.getUUID().equals(party.leader)) party.leader = party.members.keySet().iterator().next();
        }
        social.profiles.remove(player.getUUID());
        // Stores the incremented count in the profile fetched after the old one was removed.
        social.profile(player.getUUID()).putLong(GENERATION, generation);
        // Marks the social data dirty so the changed party and profile are written out.
        social.setDirty();
        CloverSquadData.get(player.server).resetPlayer(player);
        CloverSpiritData.get(player.server).release(player.getUUID());
        CloverBlackMarketData.get(player.server).resetPlayer(player);
        CloverChallengeData.get(player.server).resetPlayer(player.getUUID());
        // Grimoires are gathered from every level first and discarded afterwards, so each level's
        // entity iteration is not altered while it runs.
        ArrayList<GrimoireEntity> attached = new ArrayList<>();
        for (ServerLevel level : player.server.getAllLevels()) for (Entity entity : level.getAllEntities())
            if (entity instanceof GrimoireEntity grimoire && grimoire.belongsTo(player)) attached.add(grimoire);
        attached.forEach(Entity::discard);

        // Grimoire items are cleared from both the main inventory and the ender chest.
        clearBooks(player.getInventory());
        clearBooks(player.getEnderChestInventory());

        CompoundTag tag = player.getPersistentData();
        // Removes every key starting with "ixnetix_" plus the exact key "cooldown". The key set is
        // copied first, because removing from a set while iterating it throws
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(tag.getAllKeys())) if (key.startsWith("ixnetix_") || key.equals("cooldown")) tag.remove(key);
        CloverPlayerPersistentData.forget(player);

        // Swaps in default variables with firstjoined set. Marking them sync-dirty lets the client
        // receive the new values.
        var vars = new IxnetixModVariables.PlayerVariables();
        vars.firstjoined = true;
        vars.markSyncDirty();
        player.setData(IxnetixModVariables.PLAYER_VARIABLES, vars);

        player.removeAllEffects();
        // Only syncable attributes are scanned for modifiers to remove.
        for (AttributeInstance instance : player.getAttributes().getSyncableAttributes()) {
            // The modifiers are copied before removal for the same reason. Only modifiers in the
            // ixnetix namespace are removed.
            for (AttributeModifier modifier : new ArrayList<>(instance.getModifiers())) {
                if (modifier.id().getNamespace().equals("ixnetix")) instance.removeModifier(modifier.id());
            }
        }
        player.noPhysics = false;
        player.setNoGravity(false);
        player.setInvisible(false);
        // Creative and spectator players keep their flight; only other modes lose mayfly and
        // flying.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
        }
        // Sends the changed abilities to the client.
        player.onUpdateAbilities();
        // Attributes are refreshed and health rules applied before health is set, so getMaxHealth
        // reflects the reset stats when health is filled.
        CloverStatServerHandler.refreshAttributes(player);
        CloverChallengeRules.enforceHealth(player);
        player.setHealth(player.getMaxHealth());

        CloverMagicServerHandler.resetMana(player);
        CloverMagicServerHandler.resetSpellCooldowns(player);
        // Clears vanilla item cooldowns by walking every registered item, since the tracker is
        // cleared one item at a time here.
        for (Item item : BuiltInRegistries.ITEM) player.getCooldowns().removeCooldown(item);
        CloverSkillCooldownServerHandler.resetAll(player);
        // Each subsystem is synced after all data is reset, so clients see the final state, not an
        // intermediate one.
        CloverGrimoireSlotHandler.sync(player);
        CloverGrimoireTowerMissionServerHandler.complete(player);
        CloverMagicServerHandler.syncState(player);
        CloverProgressionServerHandler.sync(player);
        CloverTransformationServerHandler.syncTransformationState(player);
        CloverSpiritServerHandler.sync(player);
        CloverSquadServerHandler.sync(player);
        CloverSocialServer.sync(player);
        CloverMagicServerHandler.debugStartOriginRoll(player);
        // Saves the reset persistent data once all syncing is done.
        CloverPlayerPersistentData.save(player);
        // Marks the inventory changed and broadcasts the menu, so the cleared grimoire slots reach
        // the client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Replaces any slot whose item is a GrimoireItem (or a subclass) with ItemStack.EMPTY,
     * whatever the stack count. Empty slots do not match and are left as they are.
     */
    private static void clearBooks(Container inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++)
            if (inventory.getItem(i).getItem() instanceof GrimoireItem) inventory.setItem(i, ItemStack.EMPTY);
    }

    /**
     * Calls each handler's logout method directly with the synthetic event; the player is not
     * disconnected. A handler that is not listed here keeps whatever state it holds for the
     * player.
     */
    private static void cleanupRuntime(PlayerEvent.PlayerLoggedOutEvent event) {
        CloverAntiMagicSwordThrowHandler.onLogout(event);
        CloverBaseRunHandler.logout(event);
        CloverBlackCocoonServerHandler.onLogout(event);
        CloverBlackHoleServerHandler.onLogout(event);
        CloverBlackMeteoriteServerHandler.onLogout(event);
        CloverBoneHandler.logout(event);
        CloverBullThrustServerHandler.onLogout(event);
        CloverChronoStasisServerHandler.onLogout(event);
        CloverCombatServerHandler.onLogout(event);
        CloverDarkGardenHandler.logout(event);
        CloverEntranceExamServerHandler.onLogout(event);
        CloverExercitusServerHandler.logout(event);
        CloverFangsHandler.logout(event);
        CloverFlameRopeHandler.logout(event);
        CloverGrandSlamHandler.logout(event);
        CloverGravityHandler.logout(event);
        CloverHellfireServerHandler.logout(event);
        CloverHuntingGroundHandler.logout(event);
        CloverHushedDanceServerHandler.logout(event);
        CloverKingdomServerHandler.logout(event);
        CloverMagicBulletHandler.logout(event);
        CloverMagicGlowTeamHandler.onLogout(event);
        CloverMagicServerHandler.onLogout(event);
        CloverManaPressureServerHandler.onLogout(event);
        CloverMermaidHandler.logout(event);
        CloverMonumentHandler.logout(event);
        CloverNachtDevilHandler.logout(event);
        CloverReinforcementServerHandler.onLogout(event);
        CloverSecondSightHandler.logout(event);
        CloverShadowCorridorHandler.logout(event);
        CloverShadowRestraintHandler.logout(event);
        CloverShadowServerHandler.logout(event);
        CloverSingularityTerrain.logout(event);
        CloverSkillCooldownServerHandler.onLogout(event);
        CloverSoulChainHandler.logout(event);
        CloverSpiritServerHandler.logout(event);
        CloverThunderclapCrumblingOrbServerHandler.onLogout(event);
        CloverThunderFiendServerHandler.onLogout(event);
        CloverThunderGodBootsServerHandler.onLogout(event);
        CloverThunderGodGlovesServerHandler.onLogout(event);
        CloverTimeReversalServerHandler.onLogout(event);
        CloverTradeServerHandler.onLogout(event);
        CloverValkyrieHandler.logout(event);
        CloverYunoAwakening.logout(event);
        CloverZettenFlyingSlashServerHandler.onLogout(event);
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private CloverPlayerReset() {}
}
