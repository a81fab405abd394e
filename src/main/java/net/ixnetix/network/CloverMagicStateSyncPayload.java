/*
 * Carries a player's magic state to the client: two long masks, the active magic type, two
 * transformation masks and a variable-length array of spell masks. The handler does nothing
 * outside the client distribution and hands the payload to a client-side handler found by name.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMagicStateSyncPayload(long unlockedMask, long copiedTypes,
		int activeMagicType,
		int discoveredTransformationMask, int visibleTransformationMask,
		int[] discoveredSpellMasks) implements CustomPacketPayload {
	public static final Type<CloverMagicStateSyncPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_magic_state_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverMagicStateSyncPayload> STREAM_CODEC =
			StreamCodec.ofMember(CloverMagicStateSyncPayload::write, CloverMagicStateSyncPayload::read);

	/**
	 * Builds a payload with copiedTypes set to 0.
	 */
	public CloverMagicStateSyncPayload(long unlockedMask, int activeMagicType,
			int discoveredTransformationMask, int visibleTransformationMask, int[] discoveredSpellMasks) {
		this(unlockedMask, 0L, activeMagicType,
				discoveredTransformationMask, visibleTransformationMask, discoveredSpellMasks);
	}

	@Override
	public Type<CloverMagicStateSyncPayload> type() {
		return TYPE;
	}

	/**
	 * The field order here must match read exactly; the spell-mask array is prefixed with its
	 * length.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarLong(this.unlockedMask);
		buffer.writeVarLong(this.copiedTypes);
		buffer.writeVarInt(this.activeMagicType);
		buffer.writeVarInt(this.discoveredTransformationMask);
		buffer.writeVarInt(this.visibleTransformationMask);
		buffer.writeVarInt(this.discoveredSpellMasks.length);
		for (int mask : this.discoveredSpellMasks) {
			buffer.writeVarInt(mask);
		}
	}

	private static CloverMagicStateSyncPayload read(RegistryFriendlyByteBuf buffer) {
		long unlockedMask = buffer.readVarLong();
		long copiedTypes = buffer.readVarLong();
		int activeMagicType = buffer.readVarInt();
		int discoveredTransformationMask = buffer.readVarInt();
		int visibleTransformationMask = buffer.readVarInt();
		// A declared count above 128 allocates and reads only 128 entries.
		int count = Math.min(buffer.readVarInt(), 128);
		int[] discoveredSpellMasks = new int[count];
		for (int i = 0; i < discoveredSpellMasks.length; i++) {
			discoveredSpellMasks[i] = buffer.readVarInt();
		}
		return new CloverMagicStateSyncPayload(unlockedMask, copiedTypes, activeMagicType,
				discoveredTransformationMask, visibleTransformationMask, discoveredSpellMasks);
	}

	public static void handle(CloverMagicStateSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// On a dedicated server the packet is ignored.
			if (FMLEnvironment.dist != Dist.CLIENT) {
				return;
			}
			// Looked up by name so the client-only handler is never loaded on a dedicated server
			try {
				// The target needs a public static handle(CloverMagicStateSyncPayload). A missing
				// class or method, or an exception thrown inside the handler (wrapped as
				// InvocationTargetException), is logged instead of propagating.
				Class.forName("net.ixnetix.network.CloverMagicStateSyncClientHandler")
						.getMethod("handle", CloverMagicStateSyncPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to handle Black Clover magic state sync packet", exception);
			}
		});
	}
}
