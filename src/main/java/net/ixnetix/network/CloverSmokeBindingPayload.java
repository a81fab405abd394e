/*
 * Network message for one bind's visual state, written and read in a fixed field order by a
 * hand-written codec. The grimoire id is written only when firePaws is set, and the reader checks
 * firePaws before reading it, giving -1 otherwise. On receipt the work is queued to the client's
 * main thread and sent to the Leo Palma effects or the smoke garden effects depending on firePaws.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverLeoPalmaEffects;
import net.ixnetix.client.CloverSmokeGardenEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Replicated state for one visible Cross Prison or Leo Palma bind; the book id is only sent for Leo Palma. */
public record CloverSmokeBindingPayload(UUID caster, UUID target, Vec3 anchor, Vec3 side,
        float width, float height, long start, long end, boolean ended, boolean firePaws, int bookId) implements CustomPacketPayload {
    /**
     * Channel id shared by sender and receiver; both sides must register the same name.
     */
    public static final CustomPacketPayload.Type<CloverSmokeBindingPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:smoke_binding"));
    /**
     * The writer and reader must list fields in the same order, or every later field is read from
     * the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSmokeBindingPayload> CODEC = StreamCodec.ofMember((packet, buf) -> {
        buf.writeUUID(packet.caster); buf.writeUUID(packet.target); buf.writeVec3(packet.anchor); buf.writeVec3(packet.side);
        buf.writeFloat(packet.width); buf.writeFloat(packet.height); buf.writeLong(packet.start); buf.writeLong(packet.end);
        // The book id is a variable-length int, written only for Leo Palma.
        buf.writeBoolean(packet.ended); buf.writeBoolean(packet.firePaws); if (packet.firePaws) buf.writeVarInt(packet.bookId);
    }, buf -> {
        UUID caster = buf.readUUID(); UUID target = buf.readUUID(); Vec3 anchor = buf.readVec3(); Vec3 side = buf.readVec3();
        float width = buf.readFloat(); float height = buf.readFloat(); long start = buf.readLong(); long end = buf.readLong();
        boolean ended = buf.readBoolean(); boolean firePaws = buf.readBoolean();
        // firePaws has already been read here, so the reader knows whether a book id follows.
        return new CloverSmokeBindingPayload(caster, target, anchor, side, width, height, start, end, ended,
                firePaws, firePaws ? buf.readVarInt() : -1);
    });
    @Override public Type<CloverSmokeBindingPayload> type() { return TYPE; }
    public static void handle(CloverSmokeBindingPayload packet, IPayloadContext context) {
        // enqueueWork moves the effect update onto the main thread instead of the network thread.
        context.enqueueWork(() -> { if (packet.firePaws()) CloverLeoPalmaEffects.receive(packet); else CloverSmokeGardenEffects.receive(packet); });
    }
}
