/*
 * Sends the server's kingdom map state to the client. This covers the territory rectangles, the
 * player's position with territory and region names, and the known landmark coordinates. It also
 * carries an optional nearby gravity center and a wait in seconds. write and read must keep the
 * same field order. read allows at most 32 territories and strings of up to 64 characters. handle
 * applies the payload on the client thread by calling a client class found by name.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.ixnetix.worldgen.CloverKingdomData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverKingdomPayload(List<CloverKingdomData.Territory> territories,boolean overworld,int x,int z,String territory,
        String region,boolean yultimKnown,int yultimX,int yultimZ,boolean forestKnown,int forestX,int forestZ,
        boolean skullPresent,boolean skullKnown,int skullX,int skullZ,BlockPos nearbyGravityCenter,
        int gravitoWaitSeconds) implements CustomPacketPayload {
    public static final Type<CloverKingdomPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix","kingdoms"));
    public static final StreamCodec<RegistryFriendlyByteBuf,CloverKingdomPayload> STREAM_CODEC=StreamCodec.ofMember(CloverKingdomPayload::write,CloverKingdomPayload::read);

    /**
     * Keeps an unmodifiable copy, so later changes to the caller's list do not reach the payload.
     */
    public CloverKingdomPayload{territories=List.copyOf(territories);}
    public Type<CloverKingdomPayload> type(){return TYPE;}

    /**
     * The order here is the wire format and must match read exactly.
     */
    private void write(RegistryFriendlyByteBuf b){
        b.writeVarInt(territories.size());
        for(CloverKingdomData.Territory t:territories){
            // Each territory is sent as id, name, then min and max X and Z, then colour.
            b.writeUtf(t.id(),64);b.writeUtf(t.name(),64);b.writeInt(t.minX());b.writeInt(t.minZ());b.writeInt(t.maxX());b.writeInt(t.maxZ());b.writeInt(t.color());
        }
        b.writeBoolean(overworld);b.writeInt(x);b.writeInt(z);b.writeUtf(territory,64);b.writeUtf(region,64);
        b.writeBoolean(yultimKnown);b.writeInt(yultimX);b.writeInt(yultimZ);b.writeBoolean(forestKnown);
        b.writeInt(forestX);b.writeInt(forestZ);b.writeBoolean(skullPresent);b.writeBoolean(skullKnown);
        // Skull coordinates are written only when known, which saves eight bytes otherwise.
        if(skullKnown){b.writeInt(skullX);b.writeInt(skullZ);}
        // A presence flag comes first, then the position only if it is non-null.
        b.writeNullable(nearbyGravityCenter,FriendlyByteBuf::writeBlockPos);
        b.writeVarInt(gravitoWaitSeconds);
    }

    private static CloverKingdomPayload read(RegistryFriendlyByteBuf b){
        int count=b.readVarInt();
        // A negative or oversized count rejects the packet before any list is built.
        if(count<0||count>32)throw new IllegalArgumentException("Invalid kingdom count");
        List<CloverKingdomData.Territory> territories=new ArrayList<>();
        for(int i=0;i<count;i++)territories.add(new CloverKingdomData.Territory(
                b.readUtf(64),b.readUtf(64),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt()));
        boolean overworld=b.readBoolean();int x=b.readInt(),z=b.readInt();String territory=b.readUtf(64),region=b.readUtf(64);
        // These locals fill the yultim fields of the record.
        boolean volcano=b.readBoolean();int vx=b.readInt(),vz=b.readInt();
        boolean forest=b.readBoolean();int fx=b.readInt(),fz=b.readInt();
        boolean present=b.readBoolean(),known=b.readBoolean();
        // Skull coordinates are only on the wire when the skull is known
        return new CloverKingdomPayload(territories,overworld,x,z,territory,region,volcano,vx,vz,forest,fx,fz,
                present,known,known?b.readInt():0,known?b.readInt():0,b.readNullable(FriendlyByteBuf::readBlockPos),b.readVarInt());
    }

    public static void handle(CloverKingdomPayload payload,IPayloadContext context){
        context.enqueueWork(()->{
            // The client class is reached only by reflection at run time. A missing class or
            // method, or a failed call, is logged as a warning and the update is skipped.
            try{Class.forName("net.ixnetix.client.CloverKingdomClientState")
                    .getMethod("update",CloverKingdomPayload.class).invoke(null,payload);}
            catch(ReflectiveOperationException e){IxnetixMod.LOGGER.warn("Failed to sync kingdom map",e);}
        });
    }
}
