/*
 * Carries one sea-nest snapshot (owner, center and impact positions, radius, health, age, phase,
 * sphere flag) as a custom network payload. The stream codec writes it with write and rebuilds it
 * with read. On receipt, handle queues a task that calls a static update method on an effects
 * class looked up by name.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSeaNestPayload(UUID owner, Vec3 center, Vec3 impact, float radius, float health, int age, int phase, boolean sphere) implements CustomPacketPayload {
    public static final Type<CloverSeaNestPayload> TYPE=new Type<>(ResourceLocation.parse("ixnetix:sea_nest"));
    public static final StreamCodec<RegistryFriendlyByteBuf,CloverSeaNestPayload> STREAM_CODEC=StreamCodec.ofMember(CloverSeaNestPayload::write,CloverSeaNestPayload::read);
    @Override public Type<CloverSeaNestPayload> type(){return TYPE;}
    /**
     * The field order here must match read exactly. Each vector goes out as three raw doubles, and
     * age and phase go out as var-ints, so an age of 5 takes one byte.
     */
    private void write(RegistryFriendlyByteBuf b) { b.writeUUID(owner); for(Vec3 v:new Vec3[]{center,impact}){b.writeDouble(v.x);b.writeDouble(v.y);b.writeDouble(v.z);} b.writeFloat(radius);b.writeFloat(health);b.writeVarInt(age);b.writeVarInt(phase);b.writeBoolean(sphere); }
    private static CloverSeaNestPayload read(RegistryFriendlyByteBuf b) { return new CloverSeaNestPayload(b.readUUID(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readFloat(),b.readFloat(),b.readVarInt(),b.readVarInt(),b.readBoolean()); }
    /**
     * The effects class is resolved by name at run time, so this class holds no compile-time
     * reference to it. A missing class or method is logged rather than thrown.
     */
    public static void handle(CloverSeaNestPayload p,IPayloadContext c){c.enqueueWork(()->{try{Class.forName("net.ixnetix.client.CloverSeaNestEffects").getMethod("update",CloverSeaNestPayload.class).invoke(null,p);}catch(ReflectiveOperationException e){IxnetixMod.LOGGER.error("Sea Nest sync failed",e);}});}
}
