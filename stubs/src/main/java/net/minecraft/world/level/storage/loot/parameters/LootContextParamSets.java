// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.THIS_ENTITY));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN,
            LootContextParams.TOOL), Set.of(LootContextParams.THIS_ENTITY));

    private LootContextParamSets() {
    }
}
