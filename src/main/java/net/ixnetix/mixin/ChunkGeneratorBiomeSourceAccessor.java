/*
 * Exposes a setter for ChunkGenerator's biomeSource field; @Mutable lifts its final modifier, so a
 * generator's biome source can be replaced after it is built.
 */
package net.ixnetix.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkGenerator.class)
public interface ChunkGeneratorBiomeSourceAccessor {
	@Accessor("biomeSource") @Mutable void ixnetix$setBiomeSource(BiomeSource source);
}
