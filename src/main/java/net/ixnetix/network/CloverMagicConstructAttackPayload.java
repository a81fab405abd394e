/*
 * Checks on the server a client's report of a melee swing at a magic construct before anything is
 * applied. Apart from the -1 construct case, the target must be live and dispellable. The player
 * must hold an anti-magic weapon unless the target is a black cocoon. A ray from the eye must meet
 * the target's construct shape within reach and before any block.
 */
package net.ixnetix.network;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.BlackCocoonEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMagicConstructAttackPayload(int entityId) implements CustomPacketPayload {
	public static final Type<CloverMagicConstructAttackPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "magic_construct_attack"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverMagicConstructAttackPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverMagicConstructAttackPayload::write, CloverMagicConstructAttackPayload::read);

	@Override
	public Type<CloverMagicConstructAttackPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.entityId);
	}

	private static CloverMagicConstructAttackPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverMagicConstructAttackPayload(buffer.readVarInt());
	}

	public static void handle(CloverMagicConstructAttackPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer player) {
				// An id of -1 strikes a wall or shell construct instead of an entity
				if (payload.entityId() == -1) {
					// The && short-circuits, so the smoke prison shell is tried only if no wall
					// was struck, and the barrier shell only if neither was.
					if (!CloverKingdom.strikeWall(player) && !CloverSmokePrison.strikeShell(player)) {
						BarrierProtection.strikeShell(player);
					}
					return;
				}
				Entity target = player.serverLevel().getEntity(payload.entityId());
				if (target == null || target.isRemoved() || !CloverBlackMeteoriteServerHandler.isDispellableMagic(target)) {
					return;
				}
				boolean antiMagicWeapon = CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(player.getMainHandItem());
				if (!antiMagicWeapon && !(target instanceof BlackCocoonEntity)) {
					return;
				}
				Vec3 eye = player.getEyePosition();
				Vec3 look = player.getLookAngle();
				// Reach is at least 3 blocks plus 0.65 slack; an interaction range of 4.5 gives
				// 5.15.
				double reach = Math.max(3.0, player.entityInteractionRange()) + 0.65;
				HitResult blockHit = player.pick(reach, 1.0F, false);
				// A block in the way shortens reach to its distance plus 0.18. With a wall 2.0
				// away and reach 5.15, the cap becomes 2.18, so constructs behind the wall fail
				// the next check.
				double unobstructedReach = blockHit.getType() == HitResult.Type.BLOCK
						? Math.min(reach, eye.distanceTo(blockHit.getLocation()) + 0.18)
						: reach;
				double hitDistance = CloverMagicConstructTargeting.intersectionDistance(target, eye, look, unobstructedReach);
				// A miss comes back as NaN and fails isFinite, so misses and hits past the cap
				// both stop here.
				if (!Double.isFinite(hitDistance) || hitDistance < 0.0 || hitDistance > unobstructedReach) {
					return;
				}
				if (antiMagicWeapon) {
					// This frozen or bound check covers only the weapon cut; the bare-hand cocoon
					// attack skips it.
					if (CloverBlackHoleServerHandler.isFrozen(player) || CloverDarkBindingServerHandler.isBound(player)) {
						return;
					}
					CloverAntiMagicWeaponCutHandler.cut(player.serverLevel(), player, target);
				} else {
					// Without the weapon the target can only be a black cocoon, which takes an
					// ordinary attack.
					player.attack(target);
				}
				// The swing animation plays only after a cut or attack went ahead.
				player.swing(InteractionHand.MAIN_HAND, true);
			}
		});
	}
}
