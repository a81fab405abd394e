/*
 * Defines the exploration sync payload, which carries a marker list, a filter value and a setup
 * flag, and a nested Action payload with an integer code and a marker id. Each codec writes and
 * reads its fields in one fixed order. Handlers defer their work through enqueueWork: markers go
 * to a client screen's static update method, and actions go to CloverExploration.action.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverExplorationPayload(List<CloverExploration.Marker> markers, int filter, boolean setup) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverExplorationPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:exploration"));
    /**
     * Layout: a varint count, then for each marker the id (max 96 chars), kind (max 32), x, z,
     * hidden and removed, then filter and setup.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverExplorationPayload> STREAM_CODEC = StreamCodec.ofMember((p, b) -> {
        b.writeVarInt(p.markers.size());
        for (CloverExploration.Marker m : p.markers) { b.writeUtf(m.id(), 96); b.writeUtf(m.kind(), 32); b.writeInt(m.x()); b.writeInt(m.z()); b.writeBoolean(m.hidden()); b.writeBoolean(m.removed()); }
        b.writeInt(p.filter); b.writeBoolean(p.setup); }, b -> {
        // A count outside 0 to 256, such as 300, fails the packet before any marker is read.
        int count = b.readVarInt(); if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid marker count");
        List<CloverExploration.Marker> out = new ArrayList<>(); for (int i = 0; i < count; i++) out.add(new CloverExploration.Marker(b.readUtf(96), b.readUtf(32), b.readInt(), b.readInt(), b.readBoolean(), b.readBoolean()));
        // List.copyOf makes the received marker list unmodifiable.
        return new CloverExplorationPayload(List.copyOf(out), b.readInt(), b.readBoolean()); });
    public Type<CloverExplorationPayload> type() { return TYPE; }
    public static void handle(CloverExplorationPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // The screen class is found by name at run time, so this class holds no compile-time
            // reference to it; reflection failures are logged, not rethrown.
            try { Class.forName("net.ixnetix.client.CloverExplorationScreen").getMethod("update", CloverExplorationPayload.class).invoke(null, p); }
            catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Exploration sync", e); }
        });
    }

    public record Action(int action, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:exploration_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.ofMember((p, b) -> { b.writeInt(p.action); b.writeUtf(p.id, 96); }, b -> new Action(b.readInt(), b.readUtf(96)));
        public Type<Action> type() { return TYPE; }
        public static void handle(Action p, IPayloadContext c) {
            c.enqueueWork(() -> {
                Player entity = c.player();
                // Any context player that is not a ServerPlayer drops the action silently.
                if (entity instanceof ServerPlayer player) CloverExploration.action(player, p.action, p.id);
            });
        }
    }
}
