/*
 * Sends one gravity spell's state to client-side effects: spell and owner UUIDs, position,
 * direction, age, phase, scale and up to eight block fragments. STREAM_CODEC routes encoding
 * through write and decoding through read, so the two must keep the same field order. handle moves
 * the work onto the game thread and passes the decoded payload to an effects class found by name
 * at run time.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The seven-argument constructor sends no fragments by passing List.of(). The codec casts each
 * buffer to RegistryFriendlyByteBuf to reach the private write and read.
 */
public record CloverGravityPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale, List<Fragment> fragments) implements CustomPacketPayload{public record Fragment(BlockPos pos, int state){}public CloverGravityPayload(UUID id,UUID owner,Vec3 position,Vec3 direction,int age,int phase,float scale){this(id,owner,position,direction,age,phase,scale,List.of());}public static final Type<CloverGravityPayload> TYPE=new Type<>(ResourceLocation.parse("ixnetix:gravity_spell"));public static final StreamCodec<RegistryFriendlyByteBuf,CloverGravityPayload> STREAM_CODEC=StreamCodec.ofMember((p,b)->p.write((RegistryFriendlyByteBuf)b),b->read((RegistryFriendlyByteBuf)b));
@Override public Type<CloverGravityPayload> type(){return TYPE;}
/**
 * This order is the wire format: the two UUIDs, then position and direction as three doubles each,
 * age and phase as VarInts, scale, the fragment count, then each fragment's BlockPos and state.
 */
private void write(RegistryFriendlyByteBuf b){b.writeUUID(id);b.writeUUID(owner);b.writeDouble(position.x);b.writeDouble(position.y);b.writeDouble(position.z);b.writeDouble(direction.x);b.writeDouble(direction.y);b.writeDouble(direction.z);b.writeVarInt(age);b.writeVarInt(phase);b.writeFloat(scale);b.writeVarInt(fragments.size());for(Fragment f:fragments){b.writeBlockPos(f.pos());b.writeVarInt(f.state());}}
/**
 * A count outside 0..8 throws before any fragment is read, so a count of 9 fails. List.copyOf
 * makes the fragment list unmodifiable. A reflective failure is logged instead of thrown.
 */
private static CloverGravityPayload read(RegistryFriendlyByteBuf b){UUID id=b.readUUID();UUID owner=b.readUUID();Vec3 pos=new Vec3(b.readDouble(),b.readDouble(),b.readDouble());Vec3 dir=new Vec3(b.readDouble(),b.readDouble(),b.readDouble());int age=b.readVarInt();int phase=b.readVarInt();float scale=b.readFloat();int count=b.readVarInt();if(count<0||count>8)throw new IllegalArgumentException("Invalid pressure fragments");ArrayList<Fragment> fragments=new ArrayList<>();for(int i=0;i<count;i++)fragments.add(new Fragment(b.readBlockPos(),b.readVarInt()));return new CloverGravityPayload(id,owner,pos,dir,age,phase,scale,List.copyOf(fragments));}/* Client effects are looked up reflectively so this class never links client code directly. */public static void handle(CloverGravityPayload p,IPayloadContext c){c.enqueueWork(()->{try{Class.forName("net.ixnetix.client.CloverGravityEffects").getMethod("update",CloverGravityPayload.class).invoke(null,p);}catch(ReflectiveOperationException ex){IxnetixMod.LOGGER.error("Gravity sync failed",ex);}});}}
