// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameters a kind of loot context must have, and those it may have. */
public record LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    public boolean isAllowed(LootContextParam<?> param) {
        return required.contains(param) || optional.contains(param);
    }
}
