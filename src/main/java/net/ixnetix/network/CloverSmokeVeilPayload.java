/*
 * Carries one smoke-veil update from server to client: caster, centre, radius, end tick, burst
 * flag and member UUIDs. An end of 0 marks removal. The member list is written as a varint count
 * followed by UUIDs. On read, the count is checked against the largest list CloverSmokeVeil can
 * build, and handle passes the result to the client effects on the main thread.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.client.CloverSmokeGardenEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSmokeVeilPayload(
        UUID caster,
        Vec3 center,
        float radius,
        long end,
        boolean burst,
        List<UUID> members
) implements CustomPacketPayload {

    public static final Type<CloverSmokeVeilPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:smoke_veil"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSmokeVeilPayload> CODEC =
            StreamCodec.ofMember(CloverSmokeVeilPayload::write, CloverSmokeVeilPayload::read);

    /**
     * Field order here must exactly match read below.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(caster);
        buffer.writeVec3(center);
        buffer.writeFloat(radius);
        buffer.writeLong(end);
        buffer.writeBoolean(burst);
        buffer.writeVarInt(members.size());

        for (UUID member : members) {
            buffer.writeUUID(member);
        }
    }

    private static CloverSmokeVeilPayload read(
            RegistryFriendlyByteBuf buffer
    ) {
        UUID caster = buffer.readUUID();
        Vec3 center = buffer.readVec3();
        float radius = buffer.readFloat();
        long end = buffer.readLong();
        boolean burst = buffer.readBoolean();
        int count = buffer.readVarInt();

        // Caster, cart riders and the vehicle itself at most.
        if (count < 0
                || count
                > CloverSmokeVeil.MAX_CART_ALLIES + 2) {
            throw new IllegalArgumentException(
                    "Invalid smoke veil size");
        }

        // After the bound check the capacity is at most six, so a corrupt count cannot force a
        // large allocation.
        ArrayList<UUID> members =
                new ArrayList<>(count);

        for (int index = 0; index < count; index++) {
            members.add(buffer.readUUID());
        }

        return new CloverSmokeVeilPayload(
                caster,
                center,
                radius,
                end,
                burst,
                List.copyOf(members));
    }

    @Override
    public Type<CloverSmokeVeilPayload> type() {
        return TYPE;
    }

    public static void handle(
            CloverSmokeVeilPayload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() ->
                CloverSmokeGardenEffects.receive(payload));
    }
}
