/*
 * Carries a player's UUID and two flags, visible and offer, whose codec writes the UUID and then
 * the two booleans and reads them back in that same order. The handler moves the work onto the
 * main thread and calls a static receive method on a client class that it looks up by name at
 * runtime, so this record holds no compile-time reference to that class.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDevilArmState(UUID player, boolean visible, boolean offer) implements CustomPacketPayload {
	public static final Type<CloverDevilArmState> TYPE = new Type<>(ResourceLocation.parse("ixnetix:devil_arm_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverDevilArmState> STREAM_CODEC = StreamCodec.of((buf, state) -> {
		buf.writeUUID(state.player);
		buf.writeBoolean(state.visible);
		buf.writeBoolean(state.offer);
	}, buf -> new CloverDevilArmState(buf.readUUID(), buf.readBoolean(), buf.readBoolean()));

	public Type<CloverDevilArmState> type() {
		return TYPE;
	}

	public static void handle(CloverDevilArmState state, IPayloadContext context) {
		// Any reflective failure, whether the class is missing or receive cannot be found or
		// invoked, is rethrown unchecked inside the queued task.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverPermanentDevilArm").getMethod("receive", CloverDevilArmState.class).invoke(null, state);
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
		});
	}
}
