/*
 * Network payload that carries one hold-state action for the pressure burst from client to server.
 * The handler passes it to CloverPressureBurst.input on the server thread.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Hold/release input for Mana Pressure Burst. */
public record CloverPressureInput(int action) implements CustomPacketPayload {
    /**
     * Every value but BEGIN ends the charge and only RELEASE fires it, so CANCEL and unknown
     * values just discard it.
     */
    public static final int BEGIN = 0, RELEASE = 1, CANCEL = 2;
    public static final Type<CloverPressureInput> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "ixnetix", "pressure_input"));
    /**
     * Encodes the action as one VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverPressureInput>
            STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CloverPressureInput::action,
            CloverPressureInput::new);

    @Override
    public Type<CloverPressureInput> type() {
        return TYPE;
    }

    public static void handle(CloverPressureInput payload,
                              IPayloadContext context) {
        // enqueueWork runs the input on the main server thread, where the static charge maps are
        // also used; a context player that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            Player user = context.player();
            if (user instanceof ServerPlayer player) {
                CloverPressureBurst.input(player, payload.action);
            }
        });
    }
}
