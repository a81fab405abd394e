/*
 * Server-to-client description of a light spell visual: caster entity id, start and end points,
 * scale, windup length, a burst flag, the spell index and up to EMITTER_COUNT emitter positions.
 * The codec writes the fields in a fixed order with the emitter list length-prefixed. The decoder
 * rejects spell indices outside 0 to 17 and emitter counts outside 0 to EMITTER_COUNT with a
 * DecoderException. handle passes decoded payloads to the client effects on the main thread.
 */
package net.ixnetix.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverAviorPayload(int casterId, Vec3 from, Vec3 to, float scale,
                                 int windupTicks, boolean burst, int spell,
                                 List<Vec3> emitters)
        implements CustomPacketPayload {

    public static final Type<CloverAviorPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:lamp_of_avior"));
    /**
     * Read order must mirror write order exactly: any reordering shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverAviorPayload> CODEC =
            StreamCodec.ofMember(
                    (pld, buf) -> {
                        buf.writeVarInt(pld.casterId());
                        buf.writeVec3(pld.from());
                        buf.writeVec3(pld.to());
                        buf.writeFloat(pld.scale());
                        buf.writeVarInt(pld.windupTicks());
                        buf.writeBoolean(pld.burst());
                        buf.writeVarInt(pld.spell());
                        buf.writeVarInt(pld.emitters().size());
                        for (Vec3 p : pld.emitters()) buf.writeVec3(p);
                    },
                    buf -> {
                        int caster = buf.readVarInt();
                        Vec3 from = buf.readVec3();
                        Vec3 to = buf.readVec3();
                        float scale = buf.readFloat();
                        int windup = buf.readVarInt();
                        boolean burst = buf.readBoolean();
                        int spell = buf.readVarInt();
                        // Out-of-range spell indices are rejected before the emitter list is read.
                        if (spell < 0 || spell > 17) {
                            throw new DecoderException("Invalid beam visual");
                        }
                        int count = buf.readVarInt();
                        // The count is checked before allocation, so a bad length prefix cannot
                        // size the list beyond six.
                        if (count < 0 || count > CloverAviorGloria.EMITTER_COUNT) {
                            throw new DecoderException("Invalid Avior emitter count");
                        }
                        ArrayList<Vec3> emitters = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) emitters.add(buf.readVec3());
                        // The list is stored as an immutable copy.
                        return new CloverAviorPayload(
                                caster, from, to, scale, windup, burst, spell, List.copyOf(emitters));
                    });

    /**
     * Gloria and sword are told apart only by the spell index.
     */
    public boolean gloria() {
        return spell == CloverAviorGloria.SPELL;
    }

    public boolean sword() {
        return spell == 2;
    }

    @Override
    public Type<CloverAviorPayload> type() {
        return TYPE;
    }

    /**
     * Client effects run on the main thread, not the network thread.
     */
    public static void handle(CloverAviorPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CloverAviorEffects.receive(p));
    }
}
