package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * action holds one of the constants below. None of the values are range-checked here.
 */
public record CloverSpellUsePayload(int action, int magicType, int spellIndex, int chargeTicks) implements CustomPacketPayload {
	public static final int START_CHARGE = 0;
	public static final int UPDATE_CHARGE = 1;
	public static final int RELEASE_CHARGE = 2;
	public static final int CANCEL_CHARGE = 3;
	public static final int START_FORTRESS = 4;
	public static final int START_REGALIA_REACTIVE = 5;
	public static final int START_COPY_TOUCH = 6;

	public static final Type<CloverSpellUsePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_spell_use"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellUsePayload> STREAM_CODEC = StreamCodec.ofMember(
			CloverSpellUsePayload::write, CloverSpellUsePayload::read);

	@Override
	public Type<CloverSpellUsePayload> type() {
		return TYPE;
	}

	/**
	 * The field order must match read() exactly.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.action);
		buffer.writeVarInt(this.magicType);
		buffer.writeVarInt(this.spellIndex);
		buffer.writeVarInt(this.chargeTicks);
	}

	private static CloverSpellUsePayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverSpellUsePayload(
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt());
	}

	public static void handle(CloverSpellUsePayload payload, IPayloadContext context) {
		// Moves handling onto the main thread. All four values come from the client as sent.
		context.enqueueWork(() -> CloverMagicServerHandler.handleSpellUse(
				context.player(), payload.action(), payload.magicType(), payload.spellIndex(),
				payload.chargeTicks()));
	}
}
