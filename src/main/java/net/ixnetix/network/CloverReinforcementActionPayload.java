/*
 * Carries an action code and a part index, both encoded as variable-length ints. When a payload
 * arrives, the work is moved to the main thread and passed to the server-side reinforcement
 * handler, but only if the sender is a server player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverReinforcementActionPayload(int action, int part) implements CustomPacketPayload {
    public static final int ADD_POINT = 0;
    public static final int REMOVE_POINT = 1;
    public static final int RESET_POINTS = 2;
    public static final int TOGGLE_GLOW = 3;
    public static final Type<CloverReinforcementActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_reinforcement_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverReinforcementActionPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverReinforcementActionPayload::write,
            CloverReinforcementActionPayload::read
    );

    @Override
    public Type<CloverReinforcementActionPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.action);
        // Shifted by one so a part of -1 is sent as 0.
        buffer.writeVarInt(this.part + 1);
    }

    private static CloverReinforcementActionPayload read(RegistryFriendlyByteBuf buffer) {
        // Reads the action and then the part, the same order write uses. Subtracting one undoes
        // the shift, so a wire value of 0 becomes part -1 and 3 becomes 2.
        return new CloverReinforcementActionPayload(buffer.readVarInt(), buffer.readVarInt() - 1);
    }

    public static void handle(CloverReinforcementActionPayload payload, IPayloadContext context) {
        // enqueueWork defers the handler so it runs on the main game thread rather than the
        // network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Any player that is not a ServerPlayer is ignored.
            if (player instanceof ServerPlayer serverPlayer) {
                CloverReinforcementServerHandler.handleAction(serverPlayer, payload.action(), payload.part());
            }
        });
    }
}
