/*
 * Carries one trap reveal update from server to client: the caster's UUID and the ticks the reveal
 * lasts. The server handler sends zero to a viewer who stopped qualifying. handle passes the
 * payload by reflection to the client reveal state on the game thread, and logs an error if that
 * class or method is not found.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTrapRevealPayload(UUID owner,int ticks) implements CustomPacketPayload{
    public static final Type<CloverTrapRevealPayload> TYPE=new Type<>(ResourceLocation.parse("ixnetix:trap_reveal"));
    public static final StreamCodec<RegistryFriendlyByteBuf,CloverTrapRevealPayload> STREAM_CODEC=StreamCodec.ofMember(CloverTrapRevealPayload::write,CloverTrapRevealPayload::read);
    /**
     * The UUID is written as two longs and the ticks as a VarInt, and read takes them back in the
     * same order.
     */
    @Override public Type<CloverTrapRevealPayload> type(){return TYPE;} private void write(RegistryFriendlyByteBuf b){b.writeUUID(owner);b.writeVarInt(ticks);} private static CloverTrapRevealPayload read(RegistryFriendlyByteBuf b){return new CloverTrapRevealPayload(b.readUUID(),b.readVarInt());}
    public static void handle(CloverTrapRevealPayload payload,IPayloadContext context){context.enqueueWork(() -> {try{Class.forName("net.ixnetix.client.CloverTrapRevealState").getMethod("update",CloverTrapRevealPayload.class).invoke(null,payload);}catch(ReflectiveOperationException error){IxnetixMod.LOGGER.error("Trap reveal sync failed",error);}});}
}
