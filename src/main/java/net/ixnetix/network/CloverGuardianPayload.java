/*
 * Syncs whether a player's guardian effect is active, as a UUID plus a boolean. write and read
 * both put the UUID first. handle queues work on the game thread and skips it on non-client
 * distributions. Otherwise it calls CloverGuardianClientHandler by name, which forwards both
 * values to CloverGuardianLayer.update.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The codec adapts the private instance write and the static read to StreamCodec by casting the
 * buffer to RegistryFriendlyByteBuf.
 */
public record CloverGuardianPayload(UUID playerId,boolean active) implements CustomPacketPayload{public static final Type<CloverGuardianPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix","silver_guardian"));public static final StreamCodec<RegistryFriendlyByteBuf,CloverGuardianPayload> STREAM_CODEC=StreamCodec.ofMember((payload,buf)->payload.write((RegistryFriendlyByteBuf)buf),buf->read((RegistryFriendlyByteBuf)buf));
/**
 * A ReflectiveOperationException, including one that wraps an exception thrown by the handler, is
 * logged as a warning and not propagated.
 */
@Override public Type<CloverGuardianPayload> type(){return TYPE;}private void write(RegistryFriendlyByteBuf buf){buf.writeUUID(playerId);buf.writeBoolean(active);}private static CloverGuardianPayload read(RegistryFriendlyByteBuf buf){return new CloverGuardianPayload(buf.readUUID(),buf.readBoolean());}/* The client handler is looked up reflectively so dedicated servers never load client classes. */public static void handle(CloverGuardianPayload payload,IPayloadContext context){context.enqueueWork(()->{if(FMLEnvironment.dist!=Dist.CLIENT)return;try{Class.forName("net.ixnetix.network.CloverGuardianClientHandler").getMethod("handle",CloverGuardianPayload.class).invoke(null,payload);}catch(ReflectiveOperationException ex){IxnetixMod.LOGGER.warn("Failed to handle Silver Guardian sync packet",ex);}});}}
