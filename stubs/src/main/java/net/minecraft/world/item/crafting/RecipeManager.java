// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

/** The recipes known to a server; none are loaded from data here, so no recipe matches. */
public class RecipeManager {
    public RecipeManager(HolderLookup.Provider registries) {
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return Optional.empty();
    }
}
