/*
 * Caches other players' races, hybrid component pairs and reincarnation flags on the client in
 * concurrent collections, so reads and writes need no extra locking. Lookups for the local player
 * skip the cache and read the progression state instead. isElf combines all three: reincarnation,
 * an elf race, or a hybrid whose pair includes race 1.
 */
package net.ixnetix.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixnetix.race.CloverRaceData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class CloverRaceClientState {
    private static final Map<UUID, Integer> RACES = new ConcurrentHashMap<>();
    private static final Map<UUID, int[]> HYBRIDS = new ConcurrentHashMap<>();
    private static final Set<UUID> REINCARNATED = ConcurrentHashMap.newKeySet();

    private CloverRaceClientState() {
    }

    public static void update(UUID playerId, int race) {
        // If race is 4 the stored pair is -1, -1; for any other race this clears the hybrid entry.
        update(playerId, race, -1, -1);
    }

    public static void update(UUID playerId, int race, int first, int second) {
        if (playerId == null) {
            return;
        }
        // An invalid race drops the entry, so raceFor falls back to 0.
        if (CloverRaceData.isValidRace(race)) {
            RACES.put(playerId, race);
        } else {
            RACES.remove(playerId);
        }
        // Race 4 is the hybrid race, which keeps its two component races.
        if (race == 4) {
            HYBRIDS.put(playerId, new int[]{first, second});
        } else {
            HYBRIDS.remove(playerId);
        }
    }

    /**
     * A null player, or a player with no cached entry, gives race 0.
     */
    public static int raceFor(AbstractClientPlayer player) {
        if (player == null) {
            return 0;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.player != null && player.getUUID().equals(minecraft.player.getUUID())) {
            return CloverProgressionClientState.raceIndex();
        }
        return RACES.getOrDefault(player.getUUID(), 0);
    }

    public static boolean isElf(AbstractClientPlayer player) {
        if (isReincarnated(player)) return true;
        var race = raceFor(player);
        if (CloverRaceData.isElf(race)) return true;
        if (race != 4) return false;
        // For the local player the hybrid pair comes from progression state, because HYBRIDS holds
        // only what update received.
        if (Minecraft.getInstance().player != null
                && player.getUUID().equals(Minecraft.getInstance().player.getUUID()))
            return CloverRaceData.hybridContains(CloverProgressionClientState.hybridRaceOne(),
                    CloverProgressionClientState.hybridRaceTwo(), 1);
        var selected = HYBRIDS.get(player.getUUID());
        // A hybrid with no stored pair is not treated as an elf.
        return selected != null && CloverRaceData.hybridContains(selected[0], selected[1], 1);
    }

    public static void reincarnated(UUID player, boolean active) {
        if (active) REINCARNATED.add(player);
        else REINCARNATED.remove(player);
    }

    public static boolean isReincarnated(AbstractClientPlayer player) {
        return player != null && REINCARNATED.contains(player.getUUID());
    }

    public static void clearReincarnation() {
        REINCARNATED.clear();
    }
}
