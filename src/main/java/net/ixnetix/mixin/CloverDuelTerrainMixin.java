/*
 * Vetoes block changes in protected areas by injecting at the head of Level.setBlock and
 * Level.destroyBlock and returning false, which ends the call before vanilla code runs. Each
 * method runs its checks in a fixed order and stops at the first one that refuses: royal capital,
 * then dungeon, then Faust house, then arena. setBlock also checks social-server terrain. Most
 * checks need a ServerLevel, but the social check in setBlock and the dungeon check in
 * destroyBlock take any Level.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.DungeonProtection;
import net.ixnetix.network.CloverCapitalFires;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.social.CloverSocialServer;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class CloverDuelTerrainMixin {
	@Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
			at = @At("HEAD"), cancellable = true)
	private void ixnetix$duelTerrain(BlockPos pos, BlockState state, int flags, int limit,
			CallbackInfoReturnable<Boolean> callback) {
		// In the capital, a change that keeps the same block type, such as a state update, goes
		// through. A different block is refused unless CloverCapitalFires accepts that old and new
		// state pair.
		if ((Object) this instanceof ServerLevel city && (CloverRoyalCapital.protectedAt(city, pos)
				&& city.getBlockState(pos).getBlock() != state.getBlock()
				&& !CloverCapitalFires.allowsChange(city, pos,
						city.getBlockState(pos), state))) {
			callback.setReturnValue(false); return;
		}
		if ((Object) this instanceof ServerLevel dungeon
				&& DungeonProtection.blockChange(dungeon, pos, state)) {
			callback.setReturnValue(false); return;
		}
		if ((Object) this instanceof ServerLevel faustLevel
				&& CloverFaustHouse.blockChange(faustLevel, pos, state)) {
			callback.setReturnValue(false); return;
		}
		// Operator precedence groups this as social protection OR (server level AND changing block
		// type AND arena block). So social protection refuses even same-type updates, while the
		// arena only refuses replacements.
		if (CloverSocialServer.protectedTerrain((Level) (Object) this, pos)
				|| (Object) this instanceof ServerLevel level
				&& level.getBlockState(pos).getBlock() != state.getBlock()
				&& CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos)) {
			callback.setReturnValue(false);
		}
	}

	@Inject(method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z",
			at = @At("HEAD"), cancellable = true)
	private void ixnetix$examDestruction(BlockPos pos, boolean drops, Entity by, int limit,
			CallbackInfoReturnable<Boolean> callback) {
		// Breaking in the capital is refused unless the block is fire that CloverCapitalFires
		// reports as owned. Unowned fire, or any non-fire block, therefore stays.
		if ((Object) this instanceof ServerLevel city && CloverRoyalCapital.protectedAt(city, pos)
				&& (!city.getBlockState(pos).is(Blocks.FIRE)
				|| !CloverCapitalFires.owned(city, pos))) {
			callback.setReturnValue(false); return;
		}
		if (DungeonProtection.protectedAt((Level) (Object) this, pos)) {
			callback.setReturnValue(false); return;
		}
		if ((Object) this instanceof ServerLevel faustLevel
				&& CloverFaustHouse.protectedAt(faustLevel, pos)) {
			callback.setReturnValue(false); return;
		}
		if ((Object) this instanceof ServerLevel level
				&& CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos)) {
			callback.setReturnValue(false);
		}
	}
}
