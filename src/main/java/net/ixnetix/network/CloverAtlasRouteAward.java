/*
 * Handles a client-to-server request naming a room index and, on the server thread, decides
 * whether to grant an advancement. It reads the player's open chart with DungeonMap.openChart and
 * rebuilds the room boxes and connecting lines from its NBT. It then asks DungeonAtlasRoute.find
 * for a route from the player's chart-relative position to that room, and awards
 * "know_your_way_around" only when the result is non-empty.
 */
package net.ixnetix.network;

import java.util.ArrayList;

import net.ixnetix.dungeon.DungeonAtlasRoute;
import net.ixnetix.dungeon.DungeonMap;
import net.ixnetix.progression.CloverAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Subscribes on the mod bus, which is where RegisterPayloadHandlersEvent fires, so the payload is
 * registered during mod loading.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public record CloverAtlasRouteAward(int room) implements CustomPacketPayload {
    public static final Type<CloverAtlasRouteAward> TYPE = new Type<>(ResourceLocation.parse("ixnetix:atlas_route_award"));
    /**
     * The room index is the only field and travels as a VarInt in both directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverAtlasRouteAward> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.room),
            buf -> new CloverAtlasRouteAward(buf.readVarInt())
    );

    @Override
    public Type<CloverAtlasRouteAward> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        // The registrar version "1" is the network protocol version for this payload group.
        e.registrar("1")
                .playToServer(TYPE, CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if (!(player instanceof ServerPlayer sp)) return;
                    CompoundTag c = DungeonMap.openChart(sp);
                    // A player with no open chart gets nothing.
                    if (c == null) return;
                    // The chart origin is stored as a packed block position long; it is subtracted
                    // from the player's position so the route search runs in chart-local
                    // coordinates.
                    BlockPos ori = BlockPos.of(c.getLong("offset"));
                    ArrayList<int[]> boxes = new ArrayList<>();
                    ArrayList<int[]> lines = new ArrayList<>();
                    // NBT list type 10 is compound; each piece compound holds its bounding "box"
                    // int array.
                    ListTag ps = c.getList("pieces", 10);
                    for (int i = 0; i < ps.size(); i++) boxes.add(ps.getCompound(i).getIntArray("box"));
                    // NBT list type 11 is int array; each element is one line entry passed through
                    // unchanged.
                    ListTag ls = c.getList("lines", 11);
                    for (int i = 0; i < ls.size(); i++) lines.add(ls.getIntArray(i));
                    if (!DungeonAtlasRoute.find(boxes, lines,
                            sp.position().subtract(Vec3.atLowerCornerOf(ori)), p.room).isEmpty())
                        CloverAdvancements.award(sp, "know_your_way_around");
                }));
    }
}
