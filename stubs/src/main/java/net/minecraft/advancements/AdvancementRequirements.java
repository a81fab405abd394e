// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Groups of criterion names: an advancement is done when each group has at least one done criterion. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(done)) return false;
        return true;
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        for (List<String> group : requirements) for (String s : group) if (!out.contains(s)) out.add(s);
        return out;
    }
}
