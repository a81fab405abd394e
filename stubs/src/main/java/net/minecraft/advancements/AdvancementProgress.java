// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Which criteria of one advancement a player has done, and when. */
public class AdvancementProgress implements Comparable<AdvancementProgress> {
    private final Map<String, Instant> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        for (String name : requirements.names()) criteria.putIfAbsent(name, null);
        criteria.keySet().retainAll(requirements.names());
    }

    public boolean isDone() { return requirements.test(name -> criteria.get(name) != null); }

    public boolean grantProgress(String criterion) { return grantProgress(criterion, Instant.now()); }

    /** Grants the criterion as done at that time (a saved progress read back keeps its dates). */
    public boolean grantProgress(String criterion, Instant when) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion) != null) return false;
        criteria.put(criterion, when);
        return true;
    }

    /** The criteria done, with when. */
    public Map<String, Instant> completed() {
        Map<String, Instant> done = new LinkedHashMap<>(criteria);
        done.values().removeIf(java.util.Objects::isNull);
        return done;
    }

    public Instant getFirstProgressDate() { return criteria.values().stream().filter(java.util.Objects::nonNull).min(Instant::compareTo).orElse(null); }

    @Override public int compareTo(AdvancementProgress other) {
        Instant a = getFirstProgressDate(), b = other.getFirstProgressDate();
        if (a == null && b != null) return 1;
        if (a != null && b == null) return -1;
        return a == null ? 0 : a.compareTo(b);
    }
}
