/*
 * Asks the client to open the grimoire magic choice screen, carrying a VarInt context and a 64-bit
 * allowedMagic value. The one-argument constructor sets allowedMagic to -1L, which has every bit
 * set. handle queues work on the game thread and returns early on any non-client distribution.
 * Otherwise it calls the client handler by name, and that handler builds the screen from both
 * fields.
 */
package net.ixnetix.network;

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
 * buffer.
 */
public record CloverGrimoireMagicChoiceOpenPayload(int context, long allowedMagic) implements CustomPacketPayload{public CloverGrimoireMagicChoiceOpenPayload(int context){this(context,-1L);}public static final Type<CloverGrimoireMagicChoiceOpenPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix","clover_grimoire_magic_choice_open"));public static final StreamCodec<RegistryFriendlyByteBuf,CloverGrimoireMagicChoiceOpenPayload> STREAM_CODEC=StreamCodec.ofMember((p,b)->p.write((RegistryFriendlyByteBuf)b),b->read((RegistryFriendlyByteBuf)b));
/**
 * read must take the VarInt and then the long, in the order write emits them. A failed lookup or
 * invocation only logs a warning, so no screen opens.
 */
@Override public Type<CloverGrimoireMagicChoiceOpenPayload> type(){return TYPE;}private void write(RegistryFriendlyByteBuf buffer){buffer.writeVarInt(context);buffer.writeLong(allowedMagic);}private static CloverGrimoireMagicChoiceOpenPayload read(RegistryFriendlyByteBuf buffer){return new CloverGrimoireMagicChoiceOpenPayload(buffer.readVarInt(),buffer.readLong());}/* The client handler is looked up reflectively so dedicated servers never load client classes. */public static void handle(CloverGrimoireMagicChoiceOpenPayload payload, IPayloadContext context){context.enqueueWork(()->{if(FMLEnvironment.dist!=Dist.CLIENT)return;try{Class.forName("net.ixnetix.network.CloverGrimoireMagicChoiceOpenClientHandler").getMethod("handle", CloverGrimoireMagicChoiceOpenPayload.class).invoke(null,payload);}catch(ReflectiveOperationException exception){IxnetixMod.LOGGER.warn("Failed to handle Black Clover grimoire magic choice open packet", exception);}});}}
