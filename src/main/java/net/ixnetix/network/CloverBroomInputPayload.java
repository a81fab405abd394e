/*
 * Carries one rider's flight input and, when handled, applies it to the vehicle the sending player
 * is riding. The values are strafe, forward, the ascend and boost flags, the look angles and a
 * sequence number. The handler runs its work on the main thread through enqueueWork. It first
 * checks that the player's vehicle is the entity named in the payload, then takes the first branch
 * whose vehicle type and rider check both pass. Each supported vehicle gets the same six control
 * values through its own entity method or handler. Input for any other vehicle, or from a player
 * who fails the check, is ignored.
 */
package net.ixnetix.network;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * entityId is the network id of the vehicle the client believes it is steering; it is compared
 * against the server's current vehicle before anything is applied.
 */
public record CloverBroomInputPayload(int entityId, float strafe, float forward, boolean ascending, boolean boosting, float lookYaw, float lookPitch, int sequence) implements CustomPacketPayload {
	public static final Type<CloverBroomInputPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_broom_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverBroomInputPayload> STREAM_CODEC = StreamCodec.ofMember(CloverBroomInputPayload::write, CloverBroomInputPayload::read);

	@Override
	public Type<CloverBroomInputPayload> type() {
		return TYPE;
	}

	/**
	 * Booleans and floats are read back positionally, so this order must match read(); both ids
	 * use VarInt encoding.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeFloat(strafe);
		buffer.writeFloat(forward);
		buffer.writeBoolean(ascending);
		buffer.writeBoolean(boosting);
		buffer.writeFloat(lookYaw);
		buffer.writeFloat(lookPitch);
		buffer.writeVarInt(sequence);
	}

	private static CloverBroomInputPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverBroomInputPayload(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt());
	}

	public static void handle(CloverBroomInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Entity vehicle = context.player().getVehicle();
			// Stale or mismatched input is dropped. For example, a packet naming entity 42 that
			// arrives after the player has switched to entity 57, or after dismounting, has no
			// effect.
			if (vehicle == null || vehicle.getId() != payload.entityId()) return;
			// Only the cradle's driver may steer it; other passengers fall through the remaining
			// branches, and none of those match a cradle.
			if (vehicle instanceof SeaDragonsCradleEntity cradle && cradle.isDriver(context.player())) {
				cradle.controls(payload.strafe(), payload.forward(), payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			} else if (vehicle instanceof BroomEntityEntity broom && broom.getControllingPassenger() == context.player()) {
				// When the entrance exam consumes the broom input, the normal
				// broom controls are left untouched.
				if (CloverEntranceExamServerHandler.handleBroomInput(
						context.player(), broom, payload.strafe(), payload.forward(), payload.ascending())) return;
				// Reached only when the entrance exam handler returned false for this broom input.
				broom.setControls(payload.strafe(), payload.forward(), payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			} else if (vehicle instanceof DemonSlayerEntityEntity sword
					&& CloverDemonSlayerFlightHandler.isRider(context.player(), sword)) {
				// For the demon slayer sword, the rider check and control storage both live in the
				// flight handler rather than on the entity.
				CloverDemonSlayerFlightHandler.setControls(sword, payload.strafe(), payload.forward(), payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			} else if (vehicle instanceof SwiftWhiteHawkEntity hawk
					&& CloverSwiftWhiteHawkServerHandler.isRider(context.player(), hawk)) {
				// Route the swift hawk's throttle and steering to the flight
				// controller.
				CloverSwiftWhiteHawkServerHandler.setControls(hawk, payload.strafe(), payload.forward(), payload.ascending(),
						payload.boosting(), payload.lookYaw(), payload.lookPitch());
			} else if (vehicle instanceof HeavenlyWindArkEntity ark
					&& CloverHeavenlyWindArkServerHandler.isDriver(context.player(), ark)) {
				// Route the heavenly wind ark's throttle, lift and steering to
				// its flight controller.
				CloverHeavenlyWindArkServerHandler.setControls(ark, payload.strafe(), payload.forward(), payload.ascending(),
						payload.boosting(), payload.lookYaw(), payload.lookPitch());
			}
		});
	}
}
