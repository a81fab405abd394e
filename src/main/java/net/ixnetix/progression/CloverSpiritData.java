/*
 * Stores each player's spirit bond and related progress in the overworld's saved data under
 * "ixnetix_spirits"; get loads it or creates it empty. Bond experience runs from 0 to 2000, and
 * bondPercent divides it by 20, so a bond counts as synchronized at 25% and saint at 100%.
 * Mutators call setDirty so the game writes the data through save, and load reads it back,
 * deriving experience from victory counts for entries that lack it. advance counts acquisition
 * ticks for unbonded players, and snapshotBond and restoreBond carry one player's bond as an NBT
 * tag.
 */
package net.ixnetix.progression;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-saved spirit bonds, Bond experience and acquisition timers per player. */
public final class CloverSpiritData extends SavedData {
    /**
     * Ticks an unbonded player must accumulate before advance reports that a check is due.
     */
    public static final int CHECK_TICKS = 6_000;
    public static final int CHANCE_DENOMINATOR = 1_000;
    public static final int SYNCHRONIZATION_VICTORIES = 100;
    public static final int SAINT_VICTORIES = 200;
    public static final int SAINT_MIN_LEVEL = 80;
    /**
     * The null third argument supplies no data-fix type, so stored tags are read as they are.
     */
    private static final SavedData.Factory<CloverSpiritData> FACTORY =
            new SavedData.Factory<>(CloverSpiritData::new, CloverSpiritData::load, null);

    public enum Spirit {
        SALAMANDER("Salamander", 0xFFFF873D),
        UNDINE("Undine", 0xFF55BFFF),
        SYLPH("Sylph", 0xFF83EDAC),
        GNOME("Gnome", 0xFFD4AC72),
        LEVIATHAN("Leviathan", 0xFF41DCE8);

        public final String displayName;
        public final int color;

        Spirit(String displayName, int color) {
            this.displayName = displayName;
            this.color = color;
        }

        /**
         * The id is the lowercase constant name, such as "salamander". byId matches it
         * case-insensitively and returns null for unknown ids, which load and restoreBond treat as
         * no bond.
         */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        public static Spirit byId(String id) {
            for (var spirit : values()) if (spirit.id().equalsIgnoreCase(id)) return spirit;
            return null;
        }

        /**
         * Salamander accepts "fire" or any magic prefixed "fire_", and Undine and Leviathan accept
         * the same two water magics.
         */
        public boolean compatible(String magic) {
            return switch (this) {
                case SALAMANDER -> magic.equals("fire") || magic.startsWith("fire_");
                case UNDINE, LEVIATHAN -> magic.equals("water_noelle") || magic.equals("water_leviathan");
                case SYLPH -> magic.equals("wind_yuno");
                case GNOME -> magic.equals("earth");
            };
        }
    }

    /**
     * Keyed by player UUID. A player absent here has no bond, and most queries check this first.
     */
    private final Map<UUID, Spirit> bonds = new LinkedHashMap<>();
    /**
     * Acquisition ticks counted by advance; load keeps values below CHECK_TICKS.
     */
    private final Map<UUID, Integer> timers = new HashMap<>();
    private final Map<UUID, Integer> victories = new HashMap<>();
    private final Map<UUID, Integer> saintVictories = new HashMap<>();
    /**
     * Experience per bonded player, kept between 0 and 2000 by every writer.
     */
    private final Map<UUID, Double> bondExperience = new HashMap<>();
    private final java.util.Set<UUID> saints = new java.util.HashSet<>();
    /**
     * Undine form flags. The setters add them only for Undine bonds, and release clears them.
     */
    private final java.util.Set<UUID> realUndineForms = new java.util.HashSet<>();
    private final java.util.Set<UUID> hiddenUndineForms = new java.util.HashSet<>();

    public static CloverSpiritData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "ixnetix_spirits");
    }

    public Spirit spirit(UUID player) { return bonds.get(player); }
    public boolean realUndineForm(UUID player) { return realUndineForms.contains(player); }
    public boolean undineVisible(UUID player) { return !hiddenUndineForms.contains(player); }

    /** Only an Undine bond may toggle its visibility. */
    public boolean setUndineVisibility(UUID player, boolean visible) {
        if (spirit(player) != Spirit.UNDINE) return false;
        // Set add and remove report whether anything changed, so setDirty runs only on an actual
        // change. Making the spirit visible removes the player from the hidden set.
        if (visible ? hiddenUndineForms.remove(player) : hiddenUndineForms.add(player)) setDirty();
        return true;
    }

    /** Only an Undine bond may switch to or from its real form. */
    public boolean setUndineForm(UUID player, boolean real) {
        if (spirit(player) != Spirit.UNDINE) return false;
        if (real ? realUndineForms.add(player) : realUndineForms.remove(player)) setDirty();
        return true;
    }
    /**
     * Returns an immutable copy, so callers cannot alter bonds through it.
     */
    public Map<UUID, Spirit> owners() { return Map.copyOf(bonds); }

    public boolean available(Spirit spirit, boolean unique) {
        // With unique set, a spirit already held by anyone is unavailable.
        return !unique || !bonds.containsValue(spirit);
    }

    public boolean claim(UUID player, Spirit spirit, boolean unique) {
        // A player who already holds a bond must release it before claiming another.
        if (spirit == null || bonds.containsKey(player) || !available(spirit, unique)) return false;
        bonds.put(player, spirit);
        // A new claim starts at 0 experience and discards any timer and victory state.
        bondExperience.put(player, 0D);
        timers.remove(player);
        victories.remove(player);
        saintVictories.remove(player);
        saints.remove(player);
        setDirty();
        return true;
    }

    public net.minecraft.nbt.CompoundTag snapshotBond(UUID player) {
        var tag = new net.minecraft.nbt.CompoundTag();
        if (spirit(player) != null) tag.putString("Spirit", spirit(player).id());
        if (realUndineForm(player)) tag.putBoolean("UndineRealForm", true);
        if (!undineVisible(player)) tag.putBoolean("UndineHidden", true);
        tag.putDouble("Experience", bondExperience(player));
        tag.putInt("Timer", elapsedTicks(player));
        return tag;
    }

    public void restoreBond(UUID player, net.minecraft.nbt.CompoundTag tag) {
        // Clearing first means a tag with an empty or unknown Spirit leaves the player unbonded.
        release(player);
        timers.remove(player);
        var spirit = Spirit.byId(tag.getString("Spirit"));
        if (spirit != null) {
            bonds.put(player, spirit);
            bondExperience.put(player, Math.clamp(tag.getDouble("Experience"), 0.0, 2000.0));
        }
        // Runs after bonds.put because the setters require an Undine bond, so form flags in a
        // non-Undine tag are ignored.
        if (tag.getBoolean("UndineRealForm")) setUndineForm(player, true);
        if (tag.getBoolean("UndineHidden")) setUndineVisibility(player, false);
        // The timer is restored even when the tag has no spirit.
        if (tag.getInt("Timer") > 0) timers.put(player, tag.getInt("Timer"));
        setDirty();
    }

    /** Binds the player to Sylph with full Bond and Saint status. */
    public void forceYunoBond(UUID player) {
        realUndineForms.remove(player);
        hiddenUndineForms.remove(player);
        bonds.put(player, Spirit.SYLPH);
        bondExperience.put(player, 2000.0);
        victories.put(player, SYNCHRONIZATION_VICTORIES);
        saintVictories.put(player, SAINT_VICTORIES);
        saints.add(player);
        timers.remove(player);
        setDirty();
    }

    public boolean release(UUID player) {
        if (bonds.remove(player) == null) return false;
        realUndineForms.remove(player);
        hiddenUndineForms.remove(player);
        bondExperience.remove(player);
        timers.remove(player);
        victories.remove(player);
        saintVictories.remove(player);
        saints.remove(player);
        setDirty();
        return true;
    }

    public int victories(UUID player) { return victories.getOrDefault(player, 0); }
    public int saintVictories(UUID player) { return saintVictories.getOrDefault(player, 0); }
    public double bondExperience(UUID player) { return bondExperience.getOrDefault(player, 0D); }
    public int bondPercent(UUID player) {
        // Truncates to whole percent: 1234 experience gives 61, and 2000 gives 100.
        return spirit(player) == null ? 0 : Math.clamp((int) (bondExperience(player) / 20D), 0, 100);
    }

    public void setBondPercent(UUID player, int percent) {
        if (spirit(player) == null) return;
        // Inverse of bondPercent: 25% stores 500 experience.
        bondExperience.put(player, Math.clamp(percent, 0, 100) * 20D);
        setDirty();
    }

    /**
     * Caps at 2000 and returns true only if the whole percent changes. For example, 499 + 2 moves
     * 24% to 25% and returns true, while 500 + 10 stays at 25% and returns false.
     */
    public boolean addBondExperience(UUID player, double amount) {
        if (spirit(player) == null || !Double.isFinite(amount) || amount <= 0) return false;
        var before = bondPercent(player);
        bondExperience.put(player, Math.min(2000.0,
                bondExperience(player) + amount));
        setDirty();
        return before != bondPercent(player);
    }

    /**
     * Saint requires the full 2000 experience, and synchronized requires 500.
     */
    public boolean saint(UUID player) { return spirit(player) != null && bondPercent(player) >= 100; }
    public boolean synchronizedBond(UUID player) { return spirit(player) != null && bondPercent(player) >= 25; }
    /** No-op; victories are no longer counted separately. */
    public void recordSaintVictory(UUID player) {
    }

    /** Always refuses. */
    public boolean unlockSaint(UUID player, int level) { return false; }

    /** Always returns false; victories are no longer counted separately. */
    public boolean recordVictory(UUID player) {
        return false;
    }

    public int elapsedTicks(UUID player) { return timers.getOrDefault(player, 0); }

    /** Counts a tick for an unbonded player; returns true each time CHECK_TICKS have elapsed. */
    public boolean advance(UUID player) {
        // Bonded players never accumulate acquisition ticks.
        if (spirit(player) != null) return false;
        int elapsed = elapsedTicks(player) + 1;
        boolean due = elapsed >= CHECK_TICKS;
        // Resets to 0 when due, so the next check needs another full 6000 ticks; a player at 5999
        // who advances gets true and is stored as 0.
        timers.put(player, due ? 0 : elapsed);
        setDirty();
        return due;
    }

    public static CloverSpiritData load(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider provider) {
        var data = new CloverSpiritData();
        // A missing list reads as empty, which yields empty data.
        var players = tag.getList("Players", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            var entry = players.getCompound(i);
            // Entries without a Player UUID are skipped.
            if (entry.hasUUID("Player")) {
                var id = entry.getUUID("Player");
                var spirit = Spirit.byId(entry.getString("Spirit"));
                if (spirit != null) data.bonds.put(id, spirit);
                if (spirit == Spirit.UNDINE && entry.getBoolean("UndineRealForm"))
                    data.realUndineForms.add(id);
                if (spirit == Spirit.UNDINE && entry.getBoolean("UndineHidden"))
                    data.hiddenUndineForms.add(id);
                // Stored counts are clamped to their valid ranges before use.
                data.timers.put(id, Math.clamp(entry.getInt("ElapsedTicks"), 0, CHECK_TICKS - 1));
                data.victories.put(id, Math.clamp(entry.getInt("Victories"), 0, SYNCHRONIZATION_VICTORIES));
                data.saintVictories.put(id, Math.clamp(entry.getInt("SaintVictories"), 0, SAINT_VICTORIES));
                // Saves without BondExperience derive it from their saint flag and victory counts.
                double legacyPercent = entry.getBoolean("Saint") ? 100D
                        : entry.getInt("Victories") >= SYNCHRONIZATION_VICTORIES ? 25D + 75D
                        * Math.clamp(entry.getInt("SaintVictories"), 0, SAINT_VICTORIES) / SAINT_VICTORIES
                        : 25D * Math.clamp(entry.getInt("Victories"), 0, SYNCHRONIZATION_VICTORIES)
                        / SYNCHRONIZATION_VICTORIES;
                // For legacy entries, a Saint flag gives 100%. At least 100 victories gives 25%
                // plus 75% scaled by saint victories, so 100 saint victories gives 62.5%, or 1250
                // experience. Otherwise the entry gets 25% scaled by victories, so 40 gives 10%,
                // or 200 experience.
                double xp = entry.contains("BondExperience") ? entry.getDouble("BondExperience")
                        : legacyPercent * 20D;
                // Non-finite experience becomes 0, and other values are clamped to 0..2000.
                data.bondExperience.put(id, Double.isFinite(xp)
                        ? Math.clamp(xp, 0D, 2000.0) : 0D);
            }
        }
        return data;
    }

    @Override
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider provider) {
        var players = new net.minecraft.nbt.ListTag();
        // Each player with either a timer or a bond gets exactly one entry.
        var ids = new java.util.HashSet<>(timers.keySet());
        ids.addAll(bonds.keySet());
        for (var id : ids) {
            var entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("Player", id);
            if (spirit(id) != null) entry.putString("Spirit", spirit(id).id());
            if (realUndineForm(id)) entry.putBoolean("UndineRealForm", true);
            if (!undineVisible(id)) entry.putBoolean("UndineHidden", true);
            entry.putInt("ElapsedTicks", elapsedTicks(id));
            entry.putInt("Victories", victories(id));
            entry.putInt("SaintVictories", saintVictories(id));
            // Saint is written as a value derived from experience; load uses it only when
            // BondExperience is absent.
            entry.putBoolean("Saint", saint(id));
            entry.putDouble("BondExperience", bondExperience(id));
            players.add(entry);
        }
        tag.put("Players", players);
        return tag;
    }
}
