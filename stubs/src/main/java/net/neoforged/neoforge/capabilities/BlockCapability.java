// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

/** A kind of object (T) that blocks can offer, asked for with a context (C, e.g. the side). */
public final class BlockCapability<T, C> {
    private BlockCapability() {}

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { return new BlockCapability<>(); }
}
