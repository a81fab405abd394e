// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** One loot roll in progress: its parameters, random source, the tables it may read, and the table asked for. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final HolderGetter.Provider lootDataResolver;
    private ResourceLocation queriedLootTableId;

    LootContext(LootParams params, RandomSource random, HolderGetter.Provider lootDataResolver, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.lootDataResolver = lootDataResolver;
        this.queriedLootTableId = queriedLootTableId;
    }

    public <T> T getParamOrNull(LootContextParam<T> param) {
        return params.getParamOrNull(param);
    }

    public HolderGetter.Provider getResolver() {
        return lootDataResolver;
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public void setQueriedLootTableId(ResourceLocation id) {
        if (queriedLootTableId == null) queriedLootTableId = id;
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        public Builder withOptionalRandomSeed(long seed) {
            if (seed != 0L) random = RandomSource.create(seed);
            return this;
        }

        /**
         * The random sequence named by the argument is ignored here; when no seed was set, the
         * game draws from that level sequence and falls back to the level's random only without
         * one.
         */
        public LootContext create(Optional<ResourceLocation> randomSequence) {
            ServerLevel level = params.getLevel();
            RandomSource r = random != null ? random : level.getRandom();
            return new LootContext(params, r, level.getServer().reloadableRegistries().lookup(), null);
        }
    }
}
