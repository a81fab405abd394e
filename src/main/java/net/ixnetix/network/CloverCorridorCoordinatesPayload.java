/*
 * Carries a position and a highest flag for the sending player. On receipt it passes them to
 * CloverShadowCorridorHandler.save, but only when the context player is a ServerPlayer.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCorridorCoordinatesPayload(double x, double y, double z, boolean highest)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCorridorCoordinatesPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.parse("ixnetix:corridor_coordinates"));
    /**
     * Fields are written as x, y, z, highest, which is 25 bytes in all (three 8-byte doubles and
     * one boolean byte). The reader's constructor arguments must keep that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCorridorCoordinatesPayload> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> {
                b.writeDouble(p.x);
                b.writeDouble(p.y);
                b.writeDouble(p.z);
                b.writeBoolean(p.highest);
            }, b -> new CloverCorridorCoordinatesPayload(
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean()));

    public CustomPacketPayload.Type<CloverCorridorCoordinatesPayload> type() {
        return TYPE;
    }

    public static void handle(CloverCorridorCoordinatesPayload p, IPayloadContext c) {
        // enqueueWork moves the save off the network thread onto the main game thread. A context
        // player that is not a ServerPlayer is skipped silently.
        c.enqueueWork(() -> {
            Player player = c.player();
            if (player instanceof ServerPlayer s) {
                CloverShadowCorridorHandler.save(
                        s, p.x, p.y, p.z, p.highest);
            }
        });
    }
}
