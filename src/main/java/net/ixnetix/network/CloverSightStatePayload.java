/*
 * Sends a second-sight state made of a mode, an eye position, a normal vector and a list of
 * integer target ids. The handler hands it, on the game thread, to a client class found by name
 * and logs any reflective failure as a warning.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The mode is written as a fixed four-byte int, while the ids are varints. The list carries a
 * varint count first, so an empty list sends only a zero count.
 */
public record CloverSightStatePayload(int mode,Vec3 eye,Vec3 normal,List<Integer> targets)implements CustomPacketPayload{public static final Type<CloverSightStatePayload>TYPE=new Type<>(ResourceLocation.parse("ixnetix:second_sight"));public static final StreamCodec<RegistryFriendlyByteBuf,CloverSightStatePayload>STREAM_CODEC=StreamCodec.ofMember((p,b)->{b.writeInt(p.mode);b.writeVec3(p.eye);b.writeVec3(p.normal);b.writeCollection(p.targets,(buf,id)->buf.writeVarInt(id));},b->new CloverSightStatePayload(b.readInt(),b.readVec3(),b.readVec3(),b.readList(buf->buf.readVarInt())));@Override public Type<CloverSightStatePayload>type(){return TYPE;}public static void handle(CloverSightStatePayload p,IPayloadContext c){c.enqueueWork(()->{try{Class.forName("net.ixnetix.client.CloverSecondSightClient").getMethod("receive",CloverSightStatePayload.class).invoke(null,p);}catch(ReflectiveOperationException e){IxnetixMod.LOGGER.warn("Second Sight sync",e);}});}}
