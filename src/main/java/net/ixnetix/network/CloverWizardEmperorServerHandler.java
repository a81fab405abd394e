/*
 * Grants a selected player a maximised "Wizard Emperor" state and later restores what they had
 * before. It can be switched on from a menu packet or by a chat phrase. Enabling copies the
 * player's whole persistent data into a snapshot tag, then raises progression, magic, spells, mana
 * and health to their maximum. Disabling wipes the persistent data and merges the snapshot back.
 * The active flag and snapshot together mark the state, and the login, respawn and clone listeners
 * carry it across sessions and deaths.
 */
package net.ixnetix.network;

import java.util.Locale;
import java.util.Set;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverWizardEmperorServerHandler {

    /**
     * Only the chat trigger uses this set; the menu path checks menuAvailable instead.
     */
    private static final Set<String> AUTHORIZED_NAMES = Set.of("Dev", "ExampleTester01", "ExampleTester02");
    private static final String PHRASE = "i will be the wizard emperor";

    /**
     * The active flag and the snapshot live in the player's persistent data, which is also the
     * data being snapshotted and later replaced.
     */
    private static final String ACTIVE_KEY = "ixnetix_wizard_emperor_active";
    private static final String SNAPSHOT_KEY = "ixnetix_wizard_emperor_snapshot";
    private static final String SNAPSHOT_HEALTH_KEY = "ixnetix_wizard_emperor_original_health";

    private CloverWizardEmperorServerHandler() {
    }

    /** Handles a Wizard Emperor toggle request; requires permission level 2 and an allowed account. */
    public static void menuAction(ServerPlayer player, boolean enabled) {
        // Each request only changes state when it differs from the current one. A repeated
        // "enable" would otherwise take a new snapshot of already-maxed data and lose the real
        // progression.
        if (!player.hasPermissions(2) || !menuAvailable(player.getGameProfile().getName())) return;

        if (enabled && !isEnabled(player)) {
            enable(player);
        } else if (!enabled && isEnabled(player)) {
            disable(player);
        }
    }

    /** Development builds allow everyone; production builds allow only the listed accounts. */
    public static boolean menuAvailable(String name) {
        return !FMLLoader.isProduction() || "ExampleTester01".equals(name) || "ExampleTester02".equals(name);
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Three checks must pass before the text is even inspected: the sender exists, has
        // permission level 2, and has a name in AUTHORIZED_NAMES.
        if (player == null || !player.hasPermissions(2)
                || !AUTHORIZED_NAMES.contains(player.getGameProfile().getName())) return;
        if (!containsPhrase(event.getRawText())) return;

        // Cancelling stops the trigger phrase from being broadcast as a normal chat message.
        event.setCanceled(true);
        toggle(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isEnabled(player)) {
            applyMaximumState(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isEnabled(player)) {
            applyMaximumState(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // On clone, only the snapshot is copied and the active flag is reset to true, so isEnabled
        // holds for the new entity and the respawn listener can reapply the maximum state.
        CompoundTag oldData = event.getOriginal().getPersistentData();
        if (oldData.contains(SNAPSHOT_KEY)) {
            player.getPersistentData().put(SNAPSHOT_KEY, oldData.getCompound(SNAPSHOT_KEY).copy());
            player.getPersistentData().putBoolean(ACTIVE_KEY, true);
        }
    }

    private static void toggle(ServerPlayer player) {
        // The chat toggle decides by the snapshot alone, without the active flag that isEnabled
        // also requires.
        if (player.getPersistentData().contains(SNAPSHOT_KEY)) {
            disable(player);
        } else {
            enable(player);
        }
    }

    private static void enable(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The snapshot is a full copy of the persistent data taken before anything is maxed, plus
        // current health and the spirit bond.
        CompoundTag snapshot = data.copy();
        snapshot.putFloat(SNAPSHOT_HEALTH_KEY, player.getHealth());
        snapshot.put("WizardEmperorSpirit",
                CloverSpiritData.get(player.server).snapshotBond(player.getUUID()));

        data.put(SNAPSHOT_KEY, snapshot);
        data.putBoolean(ACTIVE_KEY, true);
        applyMaximumState(player);
        player.sendSystemMessage(Component.literal("Wizard Emperor power enabled."));
    }

    private static void disable(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Health falls back to the current value when the snapshot has none.
        CompoundTag snapshot = data.getCompound(SNAPSHOT_KEY).copy();
        float originalHealth = snapshot.contains(SNAPSHOT_HEALTH_KEY)
                ? snapshot.getFloat(SNAPSHOT_HEALTH_KEY) : player.getHealth();

        // The current spirit is released before the saved bond is restored, so the player does not
        // end up holding both.
        if (snapshot.contains("WizardEmperorSpirit")) {
            CloverSpiritServerHandler.release(player);
            CloverSpiritData.get(player.server).restoreBond(
                    player.getUUID(), snapshot.getCompound("WizardEmperorSpirit"));
            snapshot.remove("WizardEmperorSpirit");
        }
        // These keys are stripped so neither the saved health nor any stale flag or snapshot comes
        // back with the restored data.
        snapshot.remove(SNAPSHOT_HEALTH_KEY);
        snapshot.remove(SNAPSHOT_KEY);
        snapshot.remove(ACTIVE_KEY);

        // Keys are copied to an array first, because removing entries while iterating the live key
        // set is not allowed.
        for (String key : data.getAllKeys().toArray(String[]::new)) {
            data.remove(key);
        }
        data.merge(snapshot);

        // Progression data is ensured and attributes are refreshed before health is set, so that
        // getMaxHealth reflects the restored stats.
        CloverProgressionData.ensure(player);
        CloverStatServerHandler.refreshAttributes(player);
        // Health is clamped to the restored maximum. For example, a saved 30.0 with a restored max
        // of 20.0 becomes 20.0.
        player.setHealth(Math.max(0.0F, Math.min(originalHealth, player.getMaxHealth())));
        syncAll(player);
        player.sendSystemMessage(Component.literal("Wizard Emperor power disabled; previous progression restored."));
    }

    private static void applyMaximumState(ServerPlayer player) {
        CloverProgressionData.maxForWizardEmperor(player);
        // getCompound yields an empty tag when no snapshot exists, so this read does not fail on a
        // missing key.
        CompoundTag snapshot = player.getPersistentData().getCompound(SNAPSHOT_KEY);
        int copyMagicType = CloverMagicData.findMagicType("copy");
        boolean preservedUnknown = CloverMagicData.isUnlocked(
                CloverMagicData.readMagicMask(snapshot), copyMagicType);

        // Passes along whether Copy magic was unlocked before the power was enabled.
        CloverMagicServerHandler.unlockAllMagic(player, preservedUnknown, false);
        int activeMagic = CloverMagicServerHandler.getActiveMagicType(player);
        // A grimoire is only granted when the player has none and the active magic type is
        // non-negative.
        if (!CloverGrimoireSlotHandler.hasGrimoire(player) && activeMagic >= 0) {
            CloverGrimoireSlotHandler.grantGrimoire(player, activeMagic, false);
        }

        CloverSpellDiscoveryData.unlockAllSpells(player);
        CloverSpellProgressionData.maxAll(player);
        CloverTransformationDiscoveryData.unlockAllTransformations(player);
        CloverMagicServerHandler.fillMana(player);

        CloverStatServerHandler.refreshAttributes(player);
        // Attributes are refreshed first so that full health uses the maxed max-health value.
        player.setHealth(player.getMaxHealth());
        syncAll(player);
    }

    private static void syncAll(ServerPlayer player) {
        CloverProgressionServerHandler.sync(player);
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncSpellCooldowns(player);
        CloverMagicServerHandler.syncMana(player);
        CloverSkillCooldownServerHandler.sync(player);
        CloverGrimoireSlotHandler.sync(player);
        CloverManaSenseServerHandler.sync(player);
        CloverReinforcementServerHandler.sync(player);
        CloverSpiritServerHandler.sync(player);
    }

    /**
     * The state counts as enabled only when both the flag and the snapshot are present.
     */
    public static boolean isEnabled(ServerPlayer player) {
        return player != null
                && player.getPersistentData().getBoolean(ACTIVE_KEY)
                && player.getPersistentData().contains(SNAPSHOT_KEY);
    }

    private static boolean containsPhrase(String message) {
        if (message == null || message.isBlank()) return false;
        // The text is lower-cased with Locale.ROOT and each run of whitespace is collapsed to one
        // space, then matched as a substring. So "I  WILL be\tthe Wizard Emperor!" matches.
        String normalized = message.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return normalized.contains(PHRASE);
    }
}
