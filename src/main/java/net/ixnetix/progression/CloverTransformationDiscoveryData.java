/*
 * Keeps each player's discovered transformations as a bitmask in persistent player data, where bit
 * n stands for transformation n, and builds the masks sent to the client from it. Every read goes
 * through unlockedMask, which also runs one-time migrations, keeps bit 10 in step with the Liebe
 * contract and recomputes bit 14 on each call. New forms arrive through tryDiscover, which picks
 * the lowest eligible form for the active magic and rolls a scaled chance, or through the direct
 * grant and revoke methods that write the mask themselves. Each method that changes the mask then
 * calls syncState. Event handlers carry the mask across a player clone and schedule a delayed
 * resync after a game mode change.
 */
package net.ixnetix.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverSpiritDiveAccess;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTransformationDiscoveryData {
    /**
     * Persistent-data key for the stored mask; onClone copies it to the new player entity.
     */
    private static final String UNLOCK_MASK_KEY = "ixnetix_discovered_transformation_mask";
    /**
     * Scales the spell discovery chance, so a spell chance of 0.5 gives a transformation chance of
     * 0.10.
     */
    private static final double TRANSFORMATION_DISCOVERY_MULTIPLIER = 0.20D;
    /**
     * Countdown of ticks per player before a state resync, shared by all players; an entry is
     * removed once its resync runs.
     */
    private static final Map<UUID, Integer> GAME_MODE_RESYNC_TICKS = new HashMap<>();

    private CloverTransformationDiscoveryData() {
    }

    /**
     * The cases are tested in order and the first match decides; if form 15 fails its spell check
     * it falls through to the general rule below, and a null player reaches that rule and gets
     * false.
     */
    public static boolean isUnlocked(ServerPlayer player, int transformation) {
        // Transformation 15 unlocks as soon as spell 5 of its magic has been discovered.
        if (transformation == 15
                && player != null
                && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                        CloverTransformationData.requiredMagicType(transformation))
                && CloverSpellDiscoveryData.isDiscovered(player,
                        CloverTransformationData.requiredMagicType(transformation),
                        5)) {
            return true;
        }
        // Transformation 14 is derived entirely from the unlocked mask.
        if (transformation == 14) {
            // unlockedMask rebuilds bit 14 on every read, so this follows its rule: Valkyrie Dress
            // known and a Leviathan spirit; a null player reads as mask 0 and gives false.
            return (unlockedMask(player) & (1 << transformation)) != 0;
        }
        // The Arm form is only available to the current Liebe contract holder.
        if (transformation == 10) {
            return player != null && LiebeContract.armAvailable(player);
        }
        // Spirit Dive forms unlock through the Spirit Dive access rules.
        if (CloverTransformationData.isSpiritDive(transformation)) {
            return CloverSpiritDiveAccess.unlocked(player, transformation);
        }
        // Other forms need their magic line and a discovered recipe; creative skips the recipe.
        return player != null
                && isValidTransformation(transformation)
                && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                        CloverTransformationData.requiredMagicType(transformation))
                && (player.isCreative() || (unlockedMask(player) & (1 << transformation)) != 0);
    }

    /**
     * Builds the set of forms whose magic line is unlocked, whether or not they have been
     * discovered, then applies the Spirit Dive and form-14 rules.
     */
    public static int visibleMask(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        CloverMagicServerHandler.getActiveMagicType(player);
        int mask = 0;
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            // The Arm form only shows for its current holder.
            if (transformation == 10
                    && !LiebeContract.armAvailable(player)) {
                continue;
            }
            if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                    CloverTransformationData.requiredMagicType(transformation))) {
                // For example, if form 3's required magic is unlocked, bit 3 is set here even
                // though form 3 has not been discovered.
                mask |= 1 << transformation;
            }
        }
        // Spirit Dive forms (7, 12, 13) only show through their own access check.
        mask &= ~((1 << 7) | (1 << 12) | (1 << 13));
        for (int transformation : new int[]{7, 12, 13}) {
            if (CloverSpiritDiveAccess.unlocked(player, transformation)) {
                mask |= 1 << transformation;
            }
        }
        // Bit 14 stays only while isUnlocked(player, 14) holds, which depends on the Valkyrie
        // Dress and the spirit.
        if (!isUnlocked(player, 14)) {
            mask &= ~(1 << 14);
        }
        return mask;
    }

    /**
     * Same filtering as visibleMask, but it starts from the discovered forms instead of every
     * form; in creative it starts from allMask, so form 5 is never included.
     */
    public static int unlockedMaskForClient(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // Creative players see every grantable transformation, not just the discovered ones.
        int available = player.isCreative() ? allMask() : unlockedMask(player);
        // Form 15 can qualify through its spell without a stored bit, so it is added before the
        // magic-line filter below.
        if (isUnlocked(player, 15)) {
            available |= 1 << 15;
        }
        CloverMagicServerHandler.getActiveMagicType(player);
        int mask = 0;
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            // The Arm form only shows for its current holder.
            if (transformation == 10
                    && !LiebeContract.armAvailable(player)) {
                continue;
            }
            // A bit survives only when the form is both available and has its magic line unlocked;
            // for example, a discovered form whose magic was later removed is dropped.
            if ((available & (1 << transformation)) != 0
                    && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                            CloverTransformationData.requiredMagicType(transformation))) {
                mask |= 1 << transformation;
            }
        }
        // Spirit Dive forms (7, 12, 13) only show through their own access check.
        mask &= ~((1 << 7) | (1 << 12) | (1 << 13));
        for (int transformation : new int[]{7, 12, 13}) {
            if (CloverSpiritDiveAccess.unlocked(player, transformation)) {
                mask |= 1 << transformation;
            }
        }
        // The same rule for form 14 as in visibleMask, applied after the Spirit Dive bits are
        // rebuilt.
        if (!isUnlocked(player, 14)) {
            mask &= ~(1 << 14);
        }
        return mask;
    }

    /**
     * Returns unlockedMask, so even this read can write the migration flags and bit 10 into
     * persistent data.
     */
    public static int discoveredMask(ServerPlayer player) {
        return unlockedMask(player);
    }

    @SubscribeEvent
    public static void onGameModeChanged(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The value 1 delays the resync: the first post-tick lowers it to 0 and the second one
            // performs the sync.
            GAME_MODE_RESYNC_TICKS.put(player.getUUID(), 1);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Ends early for players with no pending resync, so most ticks do only a map lookup.
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
            Integer ticks = GAME_MODE_RESYNC_TICKS.get(player.getUUID());
            if (ticks == null) {
                return;
            }
            if (ticks > 0) {
                GAME_MODE_RESYNC_TICKS.put(player.getUUID(), ticks - 1);
                return;
            }
            // The entry is removed before syncing, so each game mode change causes one sync.
            GAME_MODE_RESYNC_TICKS.remove(player.getUUID());
            CloverMagicServerHandler.syncState(player);
        }
    }

    /**
     * Reads bit 8 through unlockedMask, so the one-time Valkyrie migration has already been
     * applied.
     */
    public static boolean hasDiscoveredValkyrieDress(ServerPlayer player) {
        return player != null
                && (unlockedMask(player) & (1 << 8)) != 0;
    }

    // Grant a transformation directly by id, bypassing the discovery roll.
    // Returns false if it is already owned or cannot be granted.
    public static boolean unlockTransformation(ServerPlayer player, int transformation) {
        // Form 5 fails isValidTransformation; a form the player already owns returns false, so
        // callers can tell that nothing changed.
        if (player == null
                || !isValidTransformation(transformation)
                // Transformation 14 is never granted directly.
                || transformation == 14
                || (unlockedMask(player) & (1 << transformation)) != 0) {
            return false;
        }
        // Transformation 9 requires the Valkyrie Dress first.
        if (transformation == 9 && !hasDiscoveredValkyrieDress(player)) {
            return false;
        }
        // Spirit Dive forms also need the Spirit Dive magic claim to pass.
        if (CloverTransformationData.isSpiritDive(transformation)
                && !CloverMagicClaims.check(player, CloverSpiritDiveAccess.magic())) {
            return false;
        }
        // The value written can include the derived bit 14, but unlockedMask recomputes that bit
        // on every read, so storing it has no effect.
        player.getPersistentData().putInt(UNLOCK_MASK_KEY, unlockedMask(player) | (1 << transformation));
        // Has no effect unless the form is a Spirit Dive form.
        grantSpiritMagic(player, transformation);
        CloverMagicServerHandler.syncState(player);
        return true;
    }

    /**
     * Replaces the stored mask with allMask: every id below the transformation count except 5. Bit
     * 10 is set again or cleared on the next read according to the contract.
     */
    public static void unlockAllTransformations(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().putInt(UNLOCK_MASK_KEY, allMask());
        // Spirit magic is granted only when form 7's magic line is already unlocked;
        // grantSpiritMagic then also requires a Sylph spirit or creative mode.
        if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                CloverTransformationData.requiredMagicType(7))) {
            grantSpiritMagic(player, 7);
        }
        CloverMagicServerHandler.syncState(player);
    }

    // Revoke one transformation by id (the inverse of unlockTransformation).
    // Returns false if it wasn't known or the id is invalid.
    public static boolean removeTransformation(ServerPlayer player, int transformation) {
        // A Spirit Dive form can be removed even without its bit while the player owns the Spirit
        // Dive magic, so that magic can be revoked through any of those forms.
        if (player == null || !isValidTransformation(transformation)
                // Transformation 14 is derived on every read, so it is never removed directly.
                || transformation == 14
                || ((unlockedMask(player) & (1 << transformation)) == 0
                    && !(CloverTransformationData.isSpiritDive(transformation)
                            && CloverSpiritDiveAccess.owns(player)))) {
            return false;
        }
        // If form 10 is cleared while the contract is still available, the next read sets it
        // again.
        player.getPersistentData().putInt(UNLOCK_MASK_KEY, unlockedMask(player) & ~(1 << transformation));
        // Removing a Spirit Dive form also removes the Spirit Dive magic.
        if (CloverTransformationData.isSpiritDive(transformation)) {
            CloverMagicServerHandler.removeMagic(player, CloverSpiritDiveAccess.magic());
        }
        CloverMagicServerHandler.syncState(player);
        return true;
    }

    /**
     * True when nextTransformation finds a candidate; it does not check anti-magic, claims or the
     * chance roll the way tryDiscover does.
     */
    public static boolean hasDiscoverableTransformation(ServerPlayer player) {
        return nextTransformation(player) >= 0;
    }

    /**
     * Steps run in order: anti-magic check, candidate choice, Spirit Dive claim check, chance
     * roll, then write, grant, popup, sound and sync; a false result means nothing was stored.
     */
    public static boolean tryDiscover(ServerPlayer player, double spellDiscoveryChance) {
        // Anti-magic fully suppresses magic-linked transformation discovery.
        if (CloverAntiMagicTree.active(player)) {
            return false;
        }
        int transformation = nextTransformation(player);
        if (transformation < 0) {
            return false;
        }
        // Spirit Dive forms join only through their spirit's magic claim.
        if (CloverTransformationData.isSpiritDive(transformation)
                && !CloverMagicClaims.allowed(player, CloverSpiritDiveAccess.magic())) {
            return false;
        }
        // The chance is clamped to 0 to 1: 0.5 gives 0.10, 6.0 gives 1.2 clamped to 1.0, and a
        // negative input gives 0, which never succeeds.
        double chance = Math.min(1.0D, Math.max(0.0D, spellDiscoveryChance * TRANSFORMATION_DISCOVERY_MULTIPLIER));
        // nextDouble returns a value from 0 up to but not including 1, so a chance of 1.0 always
        // passes.
        if (player.getRandom().nextDouble() >= chance) {
            return false;
        }

        CompoundTag data = player.getPersistentData();
        data.putInt(UNLOCK_MASK_KEY, unlockedMask(player) | (1 << transformation));
        grantSpiritMagic(player, transformation);
        String displayName = CloverTransformationData.transformationName(transformation);
        CloverProgressionPopupServerHandler.show(player, "New Transformation Discovered", displayName, 0xFFFF6A35);
        // Pitch rises by 0.10 for each id; form 3 plays at 1.15.
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.85F + transformation * 0.10F);
        CloverMagicServerHandler.syncState(player);
        return true;
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only the discovery mask is copied here, and only when the original player had one
        // stored.
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag oldData = event.getOriginal().getPersistentData();
            if (oldData.contains(UNLOCK_MASK_KEY)) {
                player.getPersistentData().putInt(UNLOCK_MASK_KEY, oldData.getInt(UNLOCK_MASK_KEY));
            }
        }
    }

    // Earning a Spirit Dive form grants the Spirit Dive magic (if not already
    // owned) and its first spell.
    private static void grantSpiritMagic(ServerPlayer player, int transformation) {
        // Returns at once for other forms, so callers can pass any id.
        if (!CloverTransformationData.isSpiritDive(transformation)) {
            return;
        }
        // Only players bonded to the Sylph spirit (or in creative) receive the magic.
        if (CloverSpiritData.get(player.server).spirit(player.getUUID())
                != CloverSpiritData.Spirit.SYLPH && !player.isCreative()) {
            // Players without the Sylph spirit who are not in creative get no magic, although
            // their mask bit is already written.
            return;
        }
        int magic = CloverSpiritDiveAccess.magic();
        // The magic is unlocked only if the player does not own it yet; spell 1 of that magic is
        // unlocked in either case.
        if (!CloverSpiritDiveAccess.owns(player)) {
            CloverMagicServerHandler.unlockMagic(player, magic);
        }
        CloverSpellDiscoveryData.unlockSpell(player, magic, 1);
    }

    /**
     * Returns the lowest-numbered form that can be discovered, or -1. It rules out creative, dead
     * or grimoire-less players and an active anti-magic, and it only returns forms tied to the
     * active magic.
     */
    private static int nextTransformation(ServerPlayer player) {
        if (player == null || player.isCreative() || !player.isAlive() || !CloverGrimoireSlotHandler.hasGrimoire(player)) {
            return -1;
        }
        int activeMagic = CloverMagicServerHandler.getActiveMagicType(player);
        if (activeMagic == CloverAntiMagicTree.magic()) {
            return -1;
        }
        int unlockedMask = unlockedMask(player);
        // The loop climbs by id, so if forms 2 and 6 both qualify, form 2 comes first and form 6
        // waits for a later roll.
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            // Transformation 4 needs every spell of the active magic discovered.
            if (transformation == 4
                    && !CloverSpellDiscoveryData.hasDiscoveredAllSpells(player, activeMagic)) {
                continue;
            }
            if (CloverTransformationData.isSpiritDive(transformation)
                    || transformation == 14
                    || (transformation == 9
                        && !hasDiscoveredValkyrieDress(player))
                    || (unlockedMask & (1 << transformation)) != 0
                    || CloverTransformationData.requiredMagicType(transformation) != activeMagic) {
                continue;
            }
            return transformation;
        }
        return -1;
    }

    /**
     * Reading can write to persistent data: the migration flags, the bit-10 contract state and the
     * migrated bits.
     */
    private static int unlockedMask(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        CompoundTag data = player.getPersistentData();
        // One-time migration: if spell 4 of water_noelle is discovered, bit 8 is added. The flag
        // is set either way, so this runs at most once per stored data.
        if (!data.getBoolean("ixnetix_valkyrie_form_migrated")) {
            int spellMask = data.getInt("ixnetix_discovered_spell_mask_" + CloverMagicData.findMagicType("water_noelle"));
            if ((spellMask & (1 << 4)) != 0) {
                data.putInt(UNLOCK_MASK_KEY, data.getInt(UNLOCK_MASK_KEY) | (1 << 8));
            }
            data.putBoolean("ixnetix_valkyrie_form_migrated", true);
        }
        // The same one-time migration for fire_mereoleona: spell 3 discovered adds bit 6.
        if (!data.getBoolean("ixnetix_hellfire_form_migrated")) {
            int spellMask = data.getInt("ixnetix_discovered_spell_mask_" + CloverMagicData.findMagicType("fire_mereoleona"));
            if ((spellMask & (1 << 3)) != 0) {
                data.putInt(UNLOCK_MASK_KEY, data.getInt(UNLOCK_MASK_KEY) | (1 << 6));
            }
            data.putBoolean("ixnetix_hellfire_form_migrated", true);
        }
        // The Arm form follows the Liebe contract: held while it is available, removed otherwise.
        if (LiebeContract.armAvailable(player)) {
            data.putInt(UNLOCK_MASK_KEY,
                    data.getInt(UNLOCK_MASK_KEY) | (1 << 10));
        } else {
            data.putInt(UNLOCK_MASK_KEY,
                    data.getInt(UNLOCK_MASK_KEY) & ~(1 << 10));
        }
        // Masking with allMask drops bit 5 and any bit at or above the count from the result,
        // though the stored value keeps them.
        int discovered = data.getInt(UNLOCK_MASK_KEY) & allMask();
        // Transformation 14 is only held while the Valkyrie Dress is known and
        // the player's spirit is the Leviathan.
        if ((discovered & (1 << 8)) != 0
                && CloverSpiritData.get(player.server).spirit(player.getUUID()) == CloverSpiritData.Spirit.LEVIATHAN) {
            discovered |= 1 << 14;
        } else {
            discovered &= ~(1 << 14);
        }
        return discovered;
    }

    /**
     * For a count of 16, (1 << 16) - 1 is 0xFFFF; clearing bit 5 gives 0xFFDF. A count of 32 or
     * more returns -1, because 1 << 32 wraps to 1 in Java.
     */
    private static int allMask() {
        int count = CloverTransformationData.transformationCount();
        int mask = count <= 0 ? 0 : count >= 32 ? -1 : (1 << count) - 1;
        // Transformation 5 is never part of the granted set.
        return mask & ~(1 << 5);
    }

    /**
     * Form 5 is rejected along with ids outside 0 to count - 1.
     */
    private static boolean isValidTransformation(int transformation) {
        return transformation != 5
                && transformation >= 0
                && transformation < CloverTransformationData.transformationCount();
    }
}
