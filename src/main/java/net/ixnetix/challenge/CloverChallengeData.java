/*
 * Keeps the challenge state for a whole server in the overworld's saved-data storage: the active
 * challenge, the countdown for the timed challenge, one completion flag per challenge and a
 * remaining mana budget per player UUID. get() loads the stored copy through load() or builds a
 * fresh one, and save() writes the same keys back. Every mutator that changes state calls setDirty
 * so the storage knows to save again. The static helpers turn a challenge id into the name,
 * difficulty and description text shown for it.
 */
package net.ixnetix.challenge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class CloverChallengeData extends SavedData {
    /**
     * Challenge ids index both completed and CHALLENGE_NAMES, and NONE (-1) falls outside
     * 0..CHALLENGE_COUNT-1, so isValid rejects it.
     */
    public static final int NONE = -1;
    public static final int MAGIC_CHANGES_EVERY_MINUTE = 0;
    public static final int FINITE_MANA = 1;
    public static final int ONE_HEART = 2;
    public static final int MANA_BUDGET = 50_000;
    /**
     * 20 ticks per second times 60 gives 1200 ticks, which is one minute at the normal tick rate.
     */
    public static final int MAGIC_CHANGE_INTERVAL_TICKS = 20 * 60;
    private static final int CHALLENGE_COUNT = 3;
    private static final String DATA_NAME = "ixnetix_challenges";
    private static final String[] CHALLENGE_NAMES = {
            "Magic changes every minute", "50,000 Mana - No Refills", "One Heart, Infinite Mana"
    };
    /**
     * The Factory pairs the no-argument constructor, used when nothing is saved yet, with load for
     * existing data.
     */
    private static final Factory<CloverChallengeData> FACTORY = new Factory<>(CloverChallengeData::new, CloverChallengeData::load, null);

    private int activeChallenge = NONE;
    private int magicChangeTicksRemaining = MAGIC_CHANGE_INTERVAL_TICKS;
    private final boolean[] completed = new boolean[CHALLENGE_COUNT];
    /**
     * Values stay within 0..MANA_BUDGET; a missing entry means the player has not been checked yet
     * and will start at the full budget.
     */
    private final Map<UUID, Integer> manaBudgets = new HashMap<>();

    public static CloverChallengeData get(MinecraftServer server) {
        // It always goes through the overworld, so every dimension shares one instance per server.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static CloverChallengeData load(CompoundTag tag, HolderLookup.Provider provider) {
        CloverChallengeData data = new CloverChallengeData();
        int active = tag.getInt("ActiveChallenge");
        // An unknown stored id reads back as NONE instead of an out-of-range index.
        data.activeChallenge = isValid(active) ? active : NONE;
        // A missing key falls back to the full interval, and stored values are clamped to 1..1200,
        // so 0 loads as 1 and 5000 loads as 1200.
        data.magicChangeTicksRemaining = clamp(tag.contains("MagicChangeTicksRemaining")
                ? tag.getInt("MagicChangeTicksRemaining") : MAGIC_CHANGE_INTERVAL_TICKS, 1, MAGIC_CHANGE_INTERVAL_TICKS);
        for (int i = 0; i < CHALLENGE_COUNT; i++) data.completed[i] = tag.getBoolean("Completed" + i);
        // 10 is the NBT compound type id; entries without a Player UUID are skipped, a repeated
        // UUID keeps the last one, and Remaining is clamped to 0..50000.
        for (Tag child : tag.getList("ManaBudgets", 10)) {
            CompoundTag budget = (CompoundTag) child;
            if (budget.hasUUID("Player")) data.manaBudgets.put(budget.getUUID("Player"), clamp(budget.getInt("Remaining"), 0, MANA_BUDGET));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("ActiveChallenge", activeChallenge);
        tag.putInt("MagicChangeTicksRemaining", magicChangeTicksRemaining);
        for (int i = 0; i < CHALLENGE_COUNT; i++) tag.putBoolean("Completed" + i, completed[i]);
        ListTag budgets = new ListTag();
        manaBudgets.forEach((id, remaining) -> {
            CompoundTag budget = new CompoundTag();
            budget.putUUID("Player", id);
            budget.putInt("Remaining", remaining);
            budgets.add(budget);
        });
        tag.put("ManaBudgets", budgets);
        return tag;
    }

    /** @param id the player whose finite-run mana budget should be forgotten. */
    public void resetPlayer(UUID id) {
        manaBudgets.remove(id);
        // Once the entry is removed, the next preserveManaBudget call for this player starts again
        // at the full MANA_BUDGET.
        setDirty();
    }

    public int activeChallenge() { return activeChallenge; }

    /** @param c the challenge to enable, or a value outside the valid challenge range to clear it. */
    public boolean setActiveChallenge(int c) {
        // Out-of-range ids become NONE, so setActiveChallenge(7) clears the challenge; when
        // nothing changes it returns false without marking the data dirty.
        int normalized = isValid(c) ? c : NONE;
        if (activeChallenge == normalized) return false;
        activeChallenge = normalized;
        // The countdown restarts at a full minute only when switching into the timed challenge;
        // other switches leave it as it was.
        if (normalized == MAGIC_CHANGES_EVERY_MINUTE) magicChangeTicksRemaining = MAGIC_CHANGE_INTERVAL_TICKS;
        setDirty();
        return true;
    }

    public int magicChangeTicksRemaining() {
        return clamp(magicChangeTicksRemaining, 1, MAGIC_CHANGE_INTERVAL_TICKS);
    }

    /** Advances the timed run's countdown; returns true and resets it whenever a one-minute interval expires. */
    public boolean tickMagicChangeTimer() {
        // Going through the clamped getter means the countdown never starts below 1, so from 1200
        // it takes 1200 calls to return true; a plain decrement does not call setDirty, only the
        // reset does.
        magicChangeTicksRemaining = magicChangeTicksRemaining() - 1;
        if (magicChangeTicksRemaining > 0) return false;
        magicChangeTicksRemaining = MAGIC_CHANGE_INTERVAL_TICKS;
        setDirty();
        return true;
    }

    public boolean completed(int c) { return isValid(c) && completed[c]; }
    public boolean markCompleted(int c) {
        // Only the first completion of a valid id returns true and marks the data dirty; repeats
        // and invalid ids return false.
        if (!isValid(c) || completed[c]) return false;
        completed[c] = true; setDirty(); return true;
    }
    public int completedCount() { int n = 0; for (boolean b : completed) if (b) n++; return n; }
    /**
     * Returns a copy, so callers cannot change the stored flags.
     */
    public boolean[] completedCopy() { return Arrays.copyOf(completed, completed.length); }
    public static int challengeCount() { return CHALLENGE_COUNT; }

    /**
     * @param player the player whose current mana can only stay the same or be reduced.
     * @param observedMana server-authoritative mana at this challenge check.
     * @return the remaining mana budget stored for {@code player}.
     */
    public int preserveManaBudget(UUID player, int observedMana) {
        Integer existing = manaBudgets.get(player);
        // The first check gives the full budget whatever mana is observed; after that the budget
        // can only fall. With 50000 stored, observing 42000 stores 42000, a later observed 60000
        // keeps 42000, and a negative value stores 0.
        int remaining = existing == null ? MANA_BUDGET : Math.min(existing, Math.max(0, observedMana));
        // existing is unboxed for the comparison, and the map is written and marked dirty only on
        // first sight or when the value drops.
        if (existing == null || existing != remaining) { manaBudgets.put(player, remaining); setDirty(); }
        return remaining;
    }

    /**
     * These cases use the literal ids 0..2, which match the challenge constants; any other id
     * gives an empty string.
     */
    public static String difficulty(int c) { return switch (c) { case 0 -> "Normal"; case 1 -> "Hard"; case 2 -> "Extreme"; default -> ""; }; }
    public static String description(int c) { return switch (c) {
        case 0 -> "Your magic changes every minute. Reach Wizard King.";
        case 1 -> "50,000 mana for the entire run. No refills, even after death. Reach Wizard King.";
        case 2 -> "One heart maximum and unlimited mana. Normal unlocks and cooldowns. Reach Wizard King.";
        default -> "No challenge selected.";
    }; }
    /**
     * Guards the array indexing in completed, markCompleted and challengeName, and the id
     * normalisation in load and setActiveChallenge.
     */
    public static boolean isValid(int c) { return c >= 0 && c < CHALLENGE_COUNT; }
    public static String challengeName(int c) { return isValid(c) ? CHALLENGE_NAMES[c] : "No challenge"; }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
}
