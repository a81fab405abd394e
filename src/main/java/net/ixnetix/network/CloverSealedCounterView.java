/*
 * Carries one sealed-counter stage to clients near the guarded ally as a network payload. It holds
 * entity ids, the stage, and game-time bounds. send builds it from the server's counter, and
 * handle passes it to client effects on the main thread.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSealedCounterEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSealedCounterView(
        int ash,
        int seal,
        int ward,
        int foe,
        int phase,
        long start,
        long end,
        long boundUntil
) implements CustomPacketPayload {
    public static final Type<CloverSealedCounterView> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:sealed_counter")
    );

    /**
     * Field order in the writer and reader must match exactly; ids use variable-length ints, and
     * times use full longs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSealedCounterView> CODEC =
            StreamCodec.ofMember((v, b) -> {
                b.writeVarInt(v.ash);
                b.writeVarInt(v.seal);
                b.writeVarInt(v.ward);
                b.writeVarInt(v.foe);
                // Phase is written as a byte and read back signed, so -1 through 2 arrive intact.
                b.writeByte(v.phase);
                b.writeLong(v.start);
                b.writeLong(v.end);
                b.writeLong(v.boundUntil);
            }, b -> new CloverSealedCounterView(
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readByte(),
                    b.readLong(),
                    b.readLong(),
                    b.readLong()
            ));

    @Override
    public Type<CloverSealedCounterView> type() {
        return TYPE;
    }

    /**
     * Stamps the current game time as start. For phase 2 it ends the window 9 ticks later rather
     * than at the counter's deadline, and a missing foe is sent as id -1.
     */
    static void send(
            ServerLevel level,
            LivingEntity ash,
            LivingEntity seal,
            LivingEntity ward,
            LivingEntity foe,
            int phase,
            long end,
            long boundUntil
    ) {
        Vec3 at = ward.position();
        long now = level.getGameTime();
        // Goes to every player within 96 blocks of the ward's position; the null source excludes
        // no one.
        PacketDistributor.sendToPlayersNear(
                level, null, at.x, at.y, at.z, 96.0,
                new CloverSealedCounterView(
                        ash.getId(),
                        seal.getId(),
                        ward.getId(),
                        foe == null ? -1 : foe.getId(),
                        phase,
                        now,
                        phase == 2 ? now + 9L : end,
                        boundUntil
                )
        );
    }

    /**
     * Network handling may run off the main thread, so the effect call is queued onto the client's
     * main thread.
     */
    public static void handle(CloverSealedCounterView view, IPayloadContext context) {
        context.enqueueWork(() -> CloverSealedCounterEffects.receive(view));
    }
}
