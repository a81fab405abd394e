/*
 * Carries one spirit-storm snapshot, made of owner and storm ids, two 3D positions, an age and two
 * flags, as a network payload encoded field by field through STREAM_CODEC. On receipt, handle
 * queues work that finds a client-side static update method by reflection and passes it the
 * payload.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSpiritStormPayload(
		UUID owner, UUID id, double x, double y, double z, double ex,
		double ey, double ez, int age, boolean active, boolean detached)
		implements CustomPacketPayload {
	public static final Type<CloverSpiritStormPayload> TYPE = new Type<>(
			ResourceLocation.parse("ixnetix:spirit_storm"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpiritStormPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverSpiritStormPayload::write, CloverSpiritStormPayload::read);

	@Override public Type<CloverSpiritStormPayload> type() { return TYPE; }

	/**
	 * Field order here must match the read order below exactly; age goes out as a VarInt, so small
	 * ages take fewer bytes.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(owner); buf.writeUUID(id); buf.writeDouble(x);
		buf.writeDouble(y); buf.writeDouble(z); buf.writeDouble(ex);
		buf.writeDouble(ey); buf.writeDouble(ez); buf.writeVarInt(age);
		buf.writeBoolean(active); buf.writeBoolean(detached);
	}

	private static CloverSpiritStormPayload read(RegistryFriendlyByteBuf buf) {
		return new CloverSpiritStormPayload(buf.readUUID(), buf.readUUID(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
	}

	public static void handle(CloverSpiritStormPayload payload, IPayloadContext context) {
		// The queued lambda runs outside the network thread, through the context's work queue.
		context.enqueueWork(() -> {
			try {
				// The client class is looked up by name at run time, so nothing here links to it
				// directly; a reflective failure is logged rather than rethrown.
				Class.forName("net.ixnetix.client.CloverSpiritStormEffects")
						.getMethod("update", CloverSpiritStormPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.error("Spirit Storm sync failed", exception);
			}
		});
	}
}
