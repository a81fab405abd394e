/*
 * Packet carrying one boolean lock flag. Its handler, queued onto the main thread, looks up
 * net.ixnetix.client.CloverLiebeLock by name and calls its static set(boolean), so this class has
 * no compile-time reference to that client class.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLiebeLockPayload(boolean locked) implements CustomPacketPayload {
	public static final Type<CloverLiebeLockPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:liebe_lock"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverLiebeLockPayload> STREAM_CODEC = StreamCodec.of(
			(b, p) -> b.writeBoolean(p.locked), b -> new CloverLiebeLockPayload(b.readBoolean()));

	@Override public Type<CloverLiebeLockPayload> type() { return TYPE; }

	public static void handle(CloverLiebeLockPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			try {
				Class.forName("net.ixnetix.client.CloverLiebeLock").getMethod("set", boolean.class).invoke(null, p.locked);
			} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
		});
	}
}
