// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** No condition types are known to the stand-in: a condition in data fails to decode, and none can be written. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Loot item conditions cannot be written by the stand-in: " + input);
        }

        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "No loot item condition types are known to the stand-in: " + input);
        }
    };
}
