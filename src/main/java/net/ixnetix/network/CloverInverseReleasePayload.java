/*
 * Carries a release cast to nearby clients (caster id, casting hand position, effect point, facing
 * normal and size), and hands it to CloverAviorEffects.receiveRelease on the client's work queue.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverInverseReleasePayload(UUID caster,Vec3 hand,Vec3 point,Vec3 normal,float size)implements CustomPacketPayload{
    public static final Type<CloverInverseReleasePayload>TYPE=new Type<>(ResourceLocation.parse("ixnetix:inverse_release"));
    /**
     * Fields are written and read in the same order: UUID, hand, point, normal, then size.
     * Changing one side without the other corrupts decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,CloverInverseReleasePayload>CODEC=StreamCodec.ofMember((p,b)->{b.writeUUID(p.caster);b.writeVec3(p.hand());b.writeVec3(p.point());b.writeVec3(p.normal());b.writeFloat(p.size());},b->new CloverInverseReleasePayload(b.readUUID(),b.readVec3(),b.readVec3(),b.readVec3(),b.readFloat()));
    public Type<CloverInverseReleasePayload>type(){return TYPE;} public static void handle(CloverInverseReleasePayload payload,IPayloadContext context){context.enqueueWork(()->CloverAviorEffects.receiveRelease(payload));}
}
