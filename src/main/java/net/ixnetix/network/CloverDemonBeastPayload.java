/*
 * Carries a caster UUID and remaining wind-up ticks from server to client. The codec writes the
 * UUID and then the ticks as a varint. handle defers work to the main thread and reaches the
 * client class by name through reflection, so this record has no compile-time link to client code.
 * Lookup or invocation failures are logged as warnings, not thrown.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDemonBeastPayload(UUID caster, int ticks) implements CustomPacketPayload {
	public static final Type<CloverDemonBeastPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:demon_beast_cast"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverDemonBeastPayload> CODEC = StreamCodec.ofMember(
			CloverDemonBeastPayload::write, CloverDemonBeastPayload::read);

	@Override
	public Type<CloverDemonBeastPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(caster);
		buffer.writeVarInt(ticks);
	}

	private static CloverDemonBeastPayload read(RegistryFriendlyByteBuf buffer) {
		// Received ticks are clamped to 0..100, so a negative value becomes 0 and 150 becomes 100.
		return new CloverDemonBeastPayload(buffer.readUUID(), Math.clamp(buffer.readVarInt(), 0, 100));
	}

	public static void handle(CloverDemonBeastPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverDemonBeastCircles")
						.getMethod("handle", CloverDemonBeastPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Demon Beast visual sync failed", exception);
			}
		});
	}
}
