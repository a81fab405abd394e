/*
 * Carries one chart tag from server to client under the ixnetix:dungeon_atlas type. The codec
 * writes the tag as NBT and reads it back. On receipt, handle queues work that calls a static
 * open(CompoundTag) on the client screen class, logging any reflective failure.
 */
package net.ixnetix.dungeon;

import java.util.Objects;

import net.ixnetix.IxnetixMod;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DungeonMapPayload(CompoundTag chart) implements CustomPacketPayload {
    public static final Type<DungeonMapPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:dungeon_atlas"));
    /**
     * A null NBT read throws from requireNonNull, so the payload never holds a null chart.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonMapPayload> CODEC =
            StreamCodec.of((buf, payload) -> buf.writeNbt(payload.chart),
                    buf -> new DungeonMapPayload(Objects.requireNonNull(buf.readNbt())));

    @Override
    public Type<DungeonMapPayload> type() {
        return TYPE;
    }

    public static void handle(DungeonMapPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // Looked up reflectively so the client-only screen class is never loaded on a server
                Class.forName("net.ixnetix.client.DungeonMapScreen")
                        .getMethod("open", CompoundTag.class).invoke(null, p.chart);
            } catch (ReflectiveOperationException ex) {
                IxnetixMod.LOGGER.error("Dungeon map failed to open", ex);
            }
        });
    }
}
