// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** An enchantment's definition: its highest level and the enchantments it excludes (by id). */
public class Enchantment {
    private final int maxLevel;
    private final Set<ResourceLocation> exclusiveWith;

    public Enchantment(int maxLevel, Set<ResourceLocation> exclusiveWith) {
        this.maxLevel = maxLevel;
        this.exclusiveWith = Set.copyOf(exclusiveWith);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        if (a.equals(b)) return false;
        return a.unwrapKey().map(k -> !b.value().exclusiveWith.contains(k.location())).orElse(true)
                && b.unwrapKey().map(k -> !a.value().exclusiveWith.contains(k.location())).orElse(true);
    }
}
