/*
 * Biome source that wraps another source. It returns the Yultim holder for sample points inside an
 * irregular closed boundary around (centerX, centerZ) and defers to the delegate everywhere else,
 * ignoring height. The public static boundaryRadius computes the edge from BIOME_RADIUS plus
 * angle-based lobes and a position-based warp.
 */
package net.ixnetix.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Wraps another biome source and returns the Yultim biome inside the
 * trial boundary; everywhere else the delegate decides.
 */
public final class CloverYultimBiomeSource extends BiomeSource {
	public static final int BIOME_RADIUS = 1750;

	private final BiomeSource delegate;
	private final Holder<Biome> yultimBiome;
	private final int centerX;
	private final int centerZ;

	public CloverYultimBiomeSource(
		BiomeSource delegate,
		Holder<Biome> yultimBiome,
		int centerX,
		int centerZ
	) {
		this.delegate = delegate;
		this.yultimBiome = yultimBiome;
		this.centerX = centerX;
		this.centerZ = centerZ;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		// The unit codec encodes no fields, and decoding yields this same captured instance.
		return MapCodec.unit(() -> this);
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// Yultim is added to the delegate's possible biomes because the delegate itself never
		// returns it.
		return Stream.concat(delegate.possibleBiomes().stream(), Stream.of(yultimBiome));
	}

	@Override
	public Holder<Biome> getNoiseBiome(
		int quartX,
		int quartY,
		int quartZ,
		Climate.Sampler sampler
	) {
		// A quart is a 4-block cell, and +2 moves the point to the cell centre; for example,
		// quartX 10 gives block 40, then 42.0.
		double blockX = QuartPos.toBlock(quartX) + 2.0;
		double blockZ = QuartPos.toBlock(quartZ) + 2.0;
		double dx = blockX - centerX;
		double dz = blockZ - centerZ;
		double radius = boundaryRadius(blockX, blockZ, centerX, centerZ);
		// Squared distances are compared to avoid a square root. The lobes add at most ±247 and
		// the warp ±86, so the radius stays between 1417 and 2083 blocks.
		if (dx * dx + dz * dz <= radius * radius) {
			return yultimBiome;
		}
		return delegate.getNoiseBiome(quartX, quartY, quartZ, sampler);
	}

	public static double boundaryRadius(
		double x,
		double z,
		int centerX,
		int centerZ
	) {
		double dx = x - centerX;
		double dz = z - centerZ;
		// atan2 yields an angle between -π and π. The multipliers 3 and 7 are whole numbers, so
		// both sine terms repeat once per full turn and the edge closes without a seam at ±π.
		double angle = Math.atan2(dz, dx);
		double broadLobes =
			Math.sin(angle * 3.0 + 0.7) * 175.0
				+ Math.sin(angle * 7.0 - 1.2) * 72.0;
		// This term uses absolute x and z rather than offsets from the centre, so the warp pattern
		// shifts with where the centre lies.
		double warpedEdge = Math.sin((x + z) * 0.0018 + Math.sin((x - z) * 0.0011)) * 86.0;
		return BIOME_RADIUS + broadLobes + warpedEdge;
	}
}
