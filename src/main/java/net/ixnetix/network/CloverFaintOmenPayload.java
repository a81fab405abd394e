/*
 * Carries one Faint Omen event to clients: the caster's UUID, the target's entity id, the seal's
 * start game time and the phase. CODEC writes and reads these fields in the same order, and handle
 * passes the packet to CloverAviorEffects.receiveFaintOmen.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFaintOmenPayload(UUID caster, int target, long start, Phase phase)
        implements CustomPacketPayload {
    public enum Phase {
        START, HIT, END
    }

    public static final Type<CloverFaintOmenPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:faint_omen"));
    /**
     * Field order in the writer and reader must stay matched; the entity id and start time use
     * variable-length encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverFaintOmenPayload> CODEC = StreamCodec.ofMember(
            (packet, buf) -> {
                buf.writeUUID(packet.caster);
                buf.writeVarInt(packet.target());
                buf.writeVarLong(packet.start());
                buf.writeEnum(packet.phase());
            },
            buf -> new CloverFaintOmenPayload(
                    buf.readUUID(), buf.readVarInt(), buf.readVarLong(), buf.readEnum(Phase.class)));

    @Override
    public Type<CloverFaintOmenPayload> type() {
        return TYPE;
    }

    public static void handle(CloverFaintOmenPayload packet, IPayloadContext context) {
        // enqueueWork runs the effect on the main client thread, not the network thread that
        // decoded the packet.
        context.enqueueWork(() -> CloverAviorEffects.receiveFaintOmen(packet));
    }
}
