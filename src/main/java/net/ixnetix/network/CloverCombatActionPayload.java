/*
 * A combat input payload made of an action code, an integer value, and strafe and forward movement
 * floats. The stream codec delegates to write and read, which must keep the same field order. On
 * receipt, handle queues the work on the main thread and forwards all four values to
 * CloverCombatServerHandler.handleAction, but only when the sender is a ServerPlayer.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCombatActionPayload(int action, int value, float strafe, float forward) implements CustomPacketPayload {
    /**
     * Codes for the action field. The handler passes the raw int through unchecked, so a value
     * outside 0..9 still reaches handleAction unchanged.
     */
    public static final int SET_MODE = 0;
    public static final int ATTACK_START = 1;
    public static final int ATTACK_RELEASE = 2;
    public static final int GUARD_START = 3;
    public static final int GUARD_END = 4;
    public static final int DODGE = 5;
    public static final int BRIGHT_JUDGMENT_WHIP_TRIGGER = 6;
	public static final int BEAR_CLAW_SWIPE = 7;
	public static final int OFFHAND_STRIKE = 8;
	public static final int REGALIA_MAIN_STRIKE = 9;
    public static final Type<CloverCombatActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_combat_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CloverCombatActionPayload> STREAM_CODEC = StreamCodec.ofMember((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

    @Override
    public Type<CloverCombatActionPayload> type() {
        return TYPE;
    }

	private void write(RegistryFriendlyByteBuf buffer) {
		// action and value are written as VarInts, so small codes cost a single byte; strafe and
		// forward follow as raw four-byte floats.
		buffer.writeVarInt(this.action);
		buffer.writeVarInt(this.value);
		buffer.writeFloat(this.strafe);
		buffer.writeFloat(this.forward);
	}

	private static CloverCombatActionPayload read(RegistryFriendlyByteBuf buffer) {
		return new CloverCombatActionPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
	}

    public static void handle(CloverCombatActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The sender is checked inside the queued task, and a context whose player is not a
            // ServerPlayer is dropped without any action.
            if (context.player() instanceof ServerPlayer player) {
				CloverCombatServerHandler.handleAction(player, payload.action(), payload.value(), payload.strafe(), payload.forward());
            }
        });
    }
}
