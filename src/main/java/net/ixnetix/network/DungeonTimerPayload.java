/*
 * Sends the dungeon countdown, a crumbling flag and an optional main-room origin, then hands the
 * decoded record on the main thread to a client class resolved by name.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DungeonTimerPayload(long remaining, boolean crumbling, BlockPos mainRoomOrigin) implements CustomPacketPayload {
    public static final Type<DungeonTimerPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:dungeon_timer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonTimerPayload> STREAM_CODEC = StreamCodec.ofMember(
            (m, b) -> m.write(b),
            b -> read(b));

    @Override
    public Type<DungeonTimerPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeLong(remaining);
        b.writeBoolean(crumbling);
        // A presence flag comes before the position, so a null origin costs one byte and read
        // knows whether a BlockPos follows.
        b.writeBoolean(mainRoomOrigin != null);
        if (mainRoomOrigin != null) b.writeBlockPos(mainRoomOrigin);
    }

    private static DungeonTimerPayload read(RegistryFriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, which keeps the reads in write's
        // order: long, flag, presence flag, then position.
        return new DungeonTimerPayload(b.readLong(), b.readBoolean(), b.readBoolean() ? b.readBlockPos() : null);
    }

    public static void handle(DungeonTimerPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // Client-only handler, looked up by name
                Class.forName("net.ixnetix.client.CloverDungeonTimer").getMethod("update", DungeonTimerPayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including exceptions thrown by update itself and wrapped as
                // InvocationTargetException, are logged here instead of propagating out of the
                // queued task.
                IxnetixMod.LOGGER.error("Dungeon timer sync failed", e);
            }
        });
    }
}
