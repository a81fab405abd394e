/*
 * Client-bound payload for an anti-magic sharing pulse, handed to CloverSharingEffects on the game
 * thread.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.client.CloverSharingEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Anti-magic sharing pulse with its origin and the ids of the recipient entities. */
public record CloverSharingPulse(Vec3 origin, List<Integer> recipients) implements CustomPacketPayload {
    public static final Type<CloverSharingPulse> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:anti_magic_sharing"));
    /**
     * Written as the origin vector followed by a count-prefixed list of VarInt entity ids, and
     * read back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSharingPulse> CODEC = StreamCodec.ofMember(
            (pulse, buf) -> {
                buf.writeVec3(pulse.origin);
                buf.writeCollection(pulse.recipients, (out, id) -> out.writeVarInt(id));
            },
            buf -> new CloverSharingPulse(buf.readVec3(), buf.readList(in -> in.readVarInt())));

    @Override
    public Type<CloverSharingPulse> type() { return TYPE; }

    public static void handle(CloverSharingPulse pulse, IPayloadContext context) {
        // enqueueWork defers the effect to the client game thread, since payload handlers may run
        // on the network thread.
        context.enqueueWork(() -> CloverSharingEffects.receive(pulse));
    }
}
