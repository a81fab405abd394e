// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;

/** Fills the built-in registries with the host's own entries before anything looks them up. */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Fluids.EMPTY.defaultFluidState();
        Blocks.AIR.defaultBlockState();
        BlockEntityType.CHEST.getValidBlocks();
        GameEvent.BLOCK_OPEN.value();
        // Every built-in registry loads the classes that hold its vanilla entries (Items, MobEffects, ...).
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) registry.size();
    }
}
