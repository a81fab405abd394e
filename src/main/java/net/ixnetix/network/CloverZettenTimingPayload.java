/*
 * Carries a single timing state as a VarInt on the zetten_timing channel. handle queues work on
 * the main thread, which passes the state to the client overlay's static update method. Reflection
 * failures are logged instead of thrown.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverZettenTimingPayload(int state) implements CustomPacketPayload {
	public static final Type<CloverZettenTimingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "zetten_timing"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverZettenTimingPayload> STREAM_CODEC =
			StreamCodec.of((b, p) -> b.writeVarInt(p.state), b -> new CloverZettenTimingPayload(b.readVarInt()));
	@Override public Type<CloverZettenTimingPayload> type() { return TYPE; }
	// The overlay is looked up by name so this class stays loadable on a dedicated server
	public static void handle(CloverZettenTimingPayload p, IPayloadContext c) { c.enqueueWork(() -> {
		// update is static, so invoke gets a null receiver.
		try { Class.forName("net.ixnetix.client.CloverZettenTimingOverlay").getMethod("update", int.class).invoke(null, p.state); }
		catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.warn("Zetten timing display failed", e); }
	}); }
}
