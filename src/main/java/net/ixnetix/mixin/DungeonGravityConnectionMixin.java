/*
 * Adjusts how the server handles player movement and command packets while dungeon gravity is
 * altered. Through GravityMovementSync, other code can shift this listener's last accepted
 * position by an offset. After each move packet, floating and fall tracking are cleared when
 * gravity is inverted or six-surface gravity is active. Under six-surface gravity, the server-side
 * jump is skipped, and sneak press or release refreshes the gravity pose. Moves made just after a
 * gravity change that fit in free space are placed directly.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.DungeonGravity;
import net.ixnetix.dungeon.GravityMovementSync;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DungeonGravityConnectionMixin implements GravityMovementSync {
	@Shadow private double lastGoodX;
	@Shadow private double lastGoodY;
	@Shadow private double lastGoodZ;
	@Shadow public ServerPlayer player;
	@Shadow private boolean clientIsFloating;
	@Shadow private int aboveGroundTickCount;

	/** Shifts the last accepted position by the given offset. */
	@Override public void ixnetix$shiftGravityBaseline(double x, double y, double z) {
		// The offset is added rather than set, so the baseline moves with the player by the same
		// amount on all three axes.
		lastGoodX += x; lastGoodY += y; lastGoodZ += z;
	}

	/** Clears floating and fall tracking while gravity is altered. */
	@Inject(method = "handleMovePlayer", at = @At("TAIL"))
	private void allowedGravity(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet,
			CallbackInfo callback) {
		// This runs at TAIL, so these resets replace whatever handleMovePlayer set while
		// processing this packet.
		if (DungeonGravity.inverted(player) || SixSurfaceGravity.active(player)) {
			clientIsFloating = false;
			aboveGroundTickCount = 0;
			player.fallDistance = 0F;
		}
	}

	@Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerPlayer;jumpFromGround()V"))
	private void gravityJumpPacket(ServerPlayer serverPlayer) {
		// Under six-surface gravity the jump is skipped; in every other case it runs unchanged.
		if (!SixSurfaceGravity.active(serverPlayer)) serverPlayer.jumpFromGround();
	}

	/** Right after a gravity change, short moves into free space are applied directly. */
	@Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
	private void cornerMovement(ServerPlayer serverPlayer, net.minecraft.world.entity.MoverType type,
			net.minecraft.world.phys.Vec3 delta) {
		// Applies only within the recent-change window and for moves shorter than 2.5 blocks,
		// since 6.25 is 2.5 squared. The hitbox, shifted and shrunk by 0.001, must fit without
		// collision; the position is then set directly, with no collision resolution. Anything
		// else goes through the normal move.
		if (SixSurfaceGravity.recentlyChanged(serverPlayer) && delta.lengthSqr() < 6.25
				&& serverPlayer.level().noCollision(serverPlayer,
				serverPlayer.getBoundingBox().move(delta).deflate(1.0E-3)))
			serverPlayer.setPos(serverPlayer.position().add(delta));
		else serverPlayer.move(type, delta);
	}

	/** Updates the gravity pose when sneaking starts or stops. */
	@Inject(method = "handlePlayerCommand", at = @At("TAIL"))
	private void gravityPose(net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket packet,
			CallbackInfo callback) {
		// Only the two shift actions trigger a pose refresh, and the cast relies on the player
		// object also implementing GravityPlayerPoseAccessor.
		if (SixSurfaceGravity.active(player) && (packet.getAction()
				== net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY
				|| packet.getAction()
				== net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY))
			((GravityPlayerPoseAccessor) player).ixnetix$updateGravityPose();
	}
}
