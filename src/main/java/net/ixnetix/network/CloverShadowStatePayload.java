/*
 * Carries one player's shadow spell state over the network: spell, phase and age counters plus a
 * position. The codec writes and reads the seven fields in one fixed order. The handler passes
 * each payload, on the game thread, to a client effects class that it finds by name.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverShadowStatePayload(UUID player,int spell,int phase,int age,double x,double y,double z) implements CustomPacketPayload{
 public static final Type<CloverShadowStatePayload> TYPE=new Type<>(ResourceLocation.parse("ixnetix:shadow_state"));
 /**
  * With spell 1, phase 0 and age 20, each varint takes one byte, so the body is 16 + 3 + 24 = 43
  * bytes.
  */
 public static final StreamCodec<RegistryFriendlyByteBuf,CloverShadowStatePayload> STREAM_CODEC=StreamCodec.ofMember((p,b)->{b.writeUUID(p.player);b.writeVarInt(p.spell);b.writeVarInt(p.phase);b.writeVarInt(p.age);b.writeDouble(p.x);b.writeDouble(p.y);b.writeDouble(p.z);},buf->new CloverShadowStatePayload(buf.readUUID(),buf.readVarInt(),buf.readVarInt(),buf.readVarInt(),buf.readDouble(),buf.readDouble(),buf.readDouble()));
 @Override public Type<CloverShadowStatePayload> type(){return TYPE;}
 public static void handle(CloverShadowStatePayload p,IPayloadContext c){c.enqueueWork(()->{try{Class.forName("net.ixnetix.client.CloverShadowClientEffects").getMethod("receive",CloverShadowStatePayload.class).invoke(null,p);}catch(ReflectiveOperationException e){IxnetixMod.LOGGER.warn("Shadow visual sync failed",e);}});}
}
