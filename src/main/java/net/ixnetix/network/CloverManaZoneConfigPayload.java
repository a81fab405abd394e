/*
 * Carries Mana Zone settings from client to server. The codec writes airWalk, directionMask as a
 * varint and the release flag, and read takes them back in the same order. handle stores the
 * settings and then, if release is set, tries a Full Release.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Configures optional Mana Zone powers and can request a Full Release. */
public record CloverManaZoneConfigPayload(boolean airWalk, int directionMask, boolean release) implements CustomPacketPayload {
	/**
	 * Sends settings only, with release defaulting to false.
	 */
	public CloverManaZoneConfigPayload(boolean airWalk, int directionMask) {
		this(airWalk, directionMask, false);
	}
	public static final CustomPacketPayload.Type<CloverManaZoneConfigPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_zone_config"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaZoneConfigPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverManaZoneConfigPayload::write, CloverManaZoneConfigPayload::read);

	@Override
	public Type<CloverManaZoneConfigPayload> type() {
		return TYPE;
	}

	/**
	 * The field order must match read exactly, or the decoded values shift.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(airWalk);
		buffer.writeVarInt(directionMask);
		buffer.writeBoolean(release);
	}

	private static CloverManaZoneConfigPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverManaZoneConfigPayload(buffer.readBoolean(), buffer.readVarInt(), buffer.readBoolean());
	}

	public static void handle(CloverManaZoneConfigPayload payload, IPayloadContext context) {
		// enqueueWork moves the update onto the main server thread. Senders that are not server
		// players are ignored. The settings are saved before any release attempt, and activate
		// reports its own refusal message to the player.
		context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer) {
				CloverSkillCooldownServerHandler.updateManaZoneConfig(
						serverPlayer, payload.airWalk(), payload.directionMask());
				if (payload.release()) {
					CloverManaZoneRelease.activate(serverPlayer);
				}
			}
		});
	}
}
