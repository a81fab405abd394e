/*
 * Carries two integers, a mission and an action, and on receipt passes them with the context's
 * player to CloverMissionServerHandler.handleAction on the main game thread. The values travel as
 * raw codes, and nothing in this record checks their range.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMissionActionPayload(int mission, int action) implements CustomPacketPayload {
    public static final Type<CloverMissionActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mission_action")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverMissionActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverMissionActionPayload::write, CloverMissionActionPayload::read);

    @Override
    public Type<CloverMissionActionPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Both values are VarInts read back in the same order they are written; a negative value
        // still round-trips but costs five bytes.
        buffer.writeVarInt(mission);
        buffer.writeVarInt(action);
    }

    private static CloverMissionActionPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverMissionActionPayload(buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverMissionActionPayload payload, IPayloadContext context) {
        // enqueueWork keeps the call off the network thread.
        context.enqueueWork(() -> CloverMissionServerHandler.handleAction(
                context.player(),
                payload.mission(),
                payload.action()
        ));
    }
}
