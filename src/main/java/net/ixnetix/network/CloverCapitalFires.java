/*
 * Places and tracks street fires around a given center, persisting two position sets to NBT: fires
 * still burning, and retired fires awaiting removal. The static hooks read the per-level instance
 * through CloverCapitalAttack.get(level).fires and gate block changes inside the protected
 * capital: a new fire is allowed only at the position currently being placed by igniteStreet, and
 * removing a fire is allowed only where it is tracked. Fires move from burning to cleanup through
 * retire, and cleanup drains only as chunks are loaded.
 */
package net.ixnetix.network;

import java.util.HashSet;
import java.util.Set;

import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCapitalFires {
	private final Set<BlockPos> burning = new HashSet<>();
	private final Set<BlockPos> cleanup = new HashSet<>();
	private BlockPos installing;

	/**
	 * Empty sets write no key at all; load copes with that because a missing key reads as an empty
	 * array.
	 */
	void save(CompoundTag t) {
		if (!this.burning.isEmpty())
			t.putLongArray("StreetFires", this.burning.stream().mapToLong(BlockPos::asLong).toArray());

		if (!this.cleanup.isEmpty())
			t.putLongArray("RetiredFires", this.cleanup.stream().mapToLong(BlockPos::asLong).toArray());
	}

	/**
	 * Adds to the current sets without clearing them, so it expects a fresh instance.
	 */
	void load(CompoundTag t) {
		for (long p : t.getLongArray("StreetFires"))
			this.burning.add(BlockPos.of(p));

		for (long p : t.getLongArray("RetiredFires"))
			this.cleanup.add(BlockPos.of(p));
	}

	public static boolean owned(ServerLevel level, BlockPos pos) {
		return CloverRoyalCapital.protectedAt(level, pos)
				&& (CloverCapitalAttack.get(level).fires.burning.contains(pos)
						|| CloverCapitalAttack.get(level).fires.cleanup.contains(pos));
	}

	public static boolean allowsChange(ServerLevel level, BlockPos pos, BlockState old, BlockState now) {
		// Placing a fire passes only while igniteStreet has set installing to exactly this
		// position.
		if (now.is(Blocks.FIRE) && old.isAir())
			return pos.equals(CloverCapitalAttack.get(level).fires.installing);

		return old.is(Blocks.FIRE) && now.isAir() && owned(level, pos);
	}

	boolean igniteStreet(ServerLevel level, BlockPos c) {
		int set = 0;
		// At most 15 fires from at most 90 random tries; returns true if any fire was placed.
		for (int i = 0; set < 15 && i < 90; i++) {
			int dx = level.random.nextInt(29) - 14, dz = level.random.nextInt(29) - 14;
			// Skips an inner disc of radius 6, so dx=3, dz=5 (34) is rejected while dx=6, dz=0
			// (36) is kept.
			if (dx * dx + dz * dz < 36)
				continue;

			BlockPos below = c.offset(dx, 0, dz);
			// The height check requires this ground block to be the topmost motion-blocking block
			// in its column, so the fire sits on an exposed surface at the center's height.
			if (!level.hasChunkAt(below) || level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, below.getX(),
					below.getZ()) != below.getY() + 1)
				continue;

			BlockState ground = level.getBlockState(below);
			if (!ground.is(Blocks.COBBLESTONE) && !ground.is(Blocks.STONE_BRICKS) && !ground.is(Blocks.ANDESITE)
					&& !ground.is(Blocks.GRAVEL) && !ground.is(Blocks.POLISHED_ANDESITE)
					&& !ground.is(Blocks.MOSSY_COBBLESTONE) && !ground.is(Blocks.MOSSY_STONE_BRICKS)
					&& !ground.is(Blocks.CRACKED_STONE_BRICKS) && !ground.is(Blocks.SMOOTH_STONE))
				continue;

			BlockPos pos = below.above();
			if (this.burning.contains(pos) || this.cleanup.contains(pos) || !level.isEmptyBlock(pos)
					|| !level.getWorldBorder().isWithinBounds(pos))
				continue;

			// Set before placing so allowsChange accepts this air-to-fire change, and cleared in
			// finally even if placement throws.
			this.installing = pos;
			try {
				if (level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState())) {
					this.burning.add(pos);
					set++;
				}

			} finally {
				this.installing = null;
			}
		}
		return set > 0;
	}

	void retire() {
		this.cleanup.addAll(this.burning);
		this.burning.clear();
	}

	boolean finishCleanup(ServerLevel level) {
		if (this.cleanup.isEmpty())
			return false;

		// Loads the chunk of one arbitrary entry so each call removes at least that one, then
		// sweeps everything that is loaded.
		level.getChunkAt(this.cleanup.iterator().next());
		return cleanLoaded(level);
	}

	void smoke(ServerLevel level) {
		for (BlockPos p : this.burning)
			if (Math.floorMod(p.asLong(), 13) == 0 && level.hasChunkAt(p)
					&& level.getBlockState(p).is(Blocks.FIRE))
				level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p.getX() + .5, p.getY() + .8, p.getZ() + .5, 3,
						.18, .25, .18, .025);
	}

	@SubscribeEvent
	public static void bucket(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
				|| !event.getItemStack().is(Items.WATER_BUCKET))
			return;

		ServerLevel level = player.serverLevel();
		BlockPos clicked = event.getPos();
		if (!CloverRoyalCapital.protectedAt(level, clicked))
			return;

		// If the clicked block is not fire, the fire is taken to be the neighbour on the clicked
		// face.
		BlockPos c = level.getBlockState(clicked).is(Blocks.FIRE) ? clicked
				: clicked.relative(event.getHitVec().getDirection());

		if (!level.getBlockState(c).is(Blocks.FIRE) || !owned(level, c))
			return;

		// The 7x3x7 box is trimmed to squared distance 9, a sphere of radius 3, and only tracked
		// fires are removed.
		for (BlockPos p : BlockPos.betweenClosed(c.offset(-3, -1, -3), c.offset(3, 1, 3)))
			if (p.distSqr(c) <= 9 && level.getBlockState(p).is(Blocks.FIRE) && owned(level, p))
				level.removeBlock(p, false);

		level.playSound(null, c, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1, .9f);

		// Cancelling with SUCCESS stops the bucket's normal use after the fires are put out.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	boolean cleanLoaded(ServerLevel level) {
		// Entries in unloaded chunks stay queued; loaded ones are dropped once they are no longer
		// fire or were removed. Returns true if any entry was dropped.
		return this.cleanup.removeIf(p -> level.hasChunkAt(p)
				&& (!level.getBlockState(p).is(Blocks.FIRE) || level.removeBlock(p, false)));
	}
}
