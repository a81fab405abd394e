/*
 * Carries one Dancing Doll link's state from server to client: both UUIDs, both entity ids,
 * remaining ticks and the friendly and active flags. Decoding clamps the ticks, and handling
 * forwards the payload on the main thread to a client effects class resolved by name.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDancingDollPayload(UUID caster, UUID target, int casterEntity, int targetEntity, int ticks, boolean friendly, boolean active) implements CustomPacketPayload {
    public static final Type<CloverDancingDollPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:dancing_doll"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDancingDollPayload> CODEC = StreamCodec.ofMember(CloverDancingDollPayload::write, CloverDancingDollPayload::read);
    @Override public Type<CloverDancingDollPayload> type(){return TYPE;}
    /**
     * Field order must match read exactly, as the codec does no tagging.
     */
    private void write(RegistryFriendlyByteBuf b){b.writeUUID(caster);b.writeUUID(target);b.writeVarInt(casterEntity);b.writeVarInt(targetEntity);b.writeVarInt(ticks);b.writeBoolean(friendly);b.writeBoolean(active);}
    /**
     * Remaining ticks are clamped to 0..200 when decoded.
     */
    private static CloverDancingDollPayload read(RegistryFriendlyByteBuf b){return new CloverDancingDollPayload(b.readUUID(),b.readUUID(),b.readVarInt(),b.readVarInt(),Math.clamp(b.readVarInt(),0,200),b.readBoolean(),b.readBoolean());}
    /**
     * The effects class is looked up by name when handling runs, and any reflective failure is
     * logged as a warning rather than thrown.
     */
    public static void handle(CloverDancingDollPayload p,IPayloadContext c){c.enqueueWork(()->{try{Class.forName("net.ixnetix.client.CloverDancingDollEffects").getMethod("handle",CloverDancingDollPayload.class).invoke(null,p);}catch(ReflectiveOperationException ex){IxnetixMod.LOGGER.warn("Dancing Doll sync failed",ex);}});}
}
