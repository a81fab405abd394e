package net.ixnetix.network;

import net.ixnetix.dungeon.DungeonProtection;
import net.ixnetix.ritual.CloverTwinTrials;
import net.ixnetix.social.CloverSocialServer;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Terrain-destruction gating, dimension exclusions, and loaded-world safety for spells. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSpellTerrain {
	/**
	 * Stays null until the common setup work runs. enabled() treats null as disabled.
	 */
	public static GameRules.Key<GameRules.BooleanValue> DESTRUCTION;

	@SubscribeEvent public static void setup(FMLCommonSetupEvent event) {
		// Runs on the main thread after parallel setup. The rule defaults to true.
		event.enqueueWork(() -> DESTRUCTION = GameRules.register(
				"BCMagicBlockDestruction", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true)));
	}

	public static boolean enabled(Level level) {
		// Always false on the client, so terrain is only ever changed server-side.
		return !level.isClientSide && DESTRUCTION != null && level.getGameRules().getBoolean(DESTRUCTION);
	}

	public static BlockHitResult flightCollision(Level level, ClipContext ray) {
		return level.clip(ray);
	}

	/**
	 * This is a position-only check. Protected regions refuse first, then the gamerule, loaded
	 * chunk and world border must all allow the change.
	 */
	public static boolean canAlter(Level level, BlockPos pos) {
		if (level.dimension() == CloverTwinTrials.LEVEL) return false;
		if (CloverRoyalCapital.protectedAt(level, pos)) return false;
		if (DungeonProtection.protectedAt(level, pos)) return false;
		if (level instanceof ServerLevel faustLevel && CloverFaustHouse.protectedAt(faustLevel, pos)) return false;
		return enabled(level) && level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(pos)
				&& !CloverSocialServer.protectedTerrain(level, pos)
				&& !(level instanceof ServerLevel server && CloverEntranceExamServerHandler.isProtectedArenaBlock(server, pos));
	}

	public static boolean destroy(Level level, BlockPos pos, boolean drops, Entity owner) {
		if (!canAlter(level, pos, owner)) return false;
		// Pure fluid positions are simply replaced with air instead of being destroyed.
		if (!level.getFluidState(pos).isEmpty() && level.getBlockState(pos).liquid()) {
			// Flag 3 updates neighbours and sends the change to clients. Fluids give no drops.
			return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		}
		return level.destroyBlock(pos, drops, owner);
	}

	/** Only players may alter terrain, subject to build permissions and the break event. */
	public static boolean canAlter(Level level, BlockPos pos, Entity owner) {
		if (!canAlter(level, pos) || !(level instanceof ServerLevel server)) return false;
		BlockState state = level.getBlockState(pos);
		// Unbreakable blocks (negative destroy speed) and blocks with a block entity are never
		// altered by spells.
		if (state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()) return false;
		if (owner instanceof ServerPlayer player) {
			if (player.level() != level || !player.mayBuild() || player.isSpectator()
					|| !server.mayInteract(player, pos)) return false;
			// Posting the break event lets other protection handlers cancel it. The position is
			// made immutable because callers may pass a mutable one.
			return !((BlockEvent.BreakEvent) NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
					level, pos.immutable(), state, player))).isCanceled();
		}
		// Any non-player owner, including null, can never alter terrain.
		return false;
	}

	public static boolean replace(Level level, BlockPos pos, BlockState state, int flags, Entity owner) {
		return canAlter(level, pos, owner) && level.setBlock(pos, state, flags);
	}

	private CloverSpellTerrain() {}
}
