/*
 * Carries one player's fang state from server to client: owner, age (-1 when the channel ends),
 * output, broken-branch mask and the point list. The codec writes the points as a count followed
 * by three doubles each, and read rejects counts outside 0..114 before reading any points. handle
 * queues the update on the main thread and passes it to client code found by name.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFangsPayload(UUID owner, int age, float output, int broken, List<Vec3> points) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverFangsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:eternal_fangs"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverFangsPayload> STREAM_CODEC = StreamCodec.ofMember((payload, buf) -> payload.write(buf), buf -> read(buf));
    /**
     * Field order here must match read exactly, since the buffer carries no field tags.
     */
    @Override public CustomPacketPayload.Type<CloverFangsPayload> type(){return TYPE;} private void write(RegistryFriendlyByteBuf b){b.writeUUID(owner);b.writeVarInt(age);b.writeFloat(output);b.writeVarInt(broken);b.writeVarInt(points.size());for(Vec3 p:points){b.writeDouble(p.x);b.writeDouble(p.y);b.writeDouble(p.z);}}
    /**
     * The count check limits reading to the 114 points a full geometry has; a larger or negative
     * count throws and fails the decode.
     */
    private static CloverFangsPayload read(RegistryFriendlyByteBuf b){UUID id=b.readUUID();int age=b.readVarInt();float out=b.readFloat();int broken=b.readVarInt();int n=b.readVarInt();if(n<0||n>114)throw new IllegalArgumentException("Invalid fang geometry");ArrayList<Vec3> points=new ArrayList<>();for(int i=0;i<n;i++)points.add(new Vec3(b.readDouble(),b.readDouble(),b.readDouble()));return new CloverFangsPayload(id,age,out,broken,List.copyOf(points));}
    // Client effects are looked up reflectively so this class stays loadable on the server
    public static void handle(CloverFangsPayload p, IPayloadContext c){c.enqueueWork(() -> { try{Class.forName("net.ixnetix.client.CloverFangsEffects").getMethod("update",CloverFangsPayload.class).invoke(null,p);}catch(ReflectiveOperationException e){IxnetixMod.LOGGER.error("Fangs sync",e);}});}
}
