/*
 * Carries a squad action (an action code, a mission number and a target UUID string) as two
 * VarInts and a UTF string of at most 160 characters, then on receipt queues a call to
 * CloverSquadServerHandler.handleAction with the sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSquadActionPayload(int action,int mission,String targetUuid) implements CustomPacketPayload {
    public static final int ACTION_CREATE=0, ACTION_ACCEPT_INVITE=1, ACTION_DECLINE_INVITE=2, ACTION_INVITE=3, ACTION_KICK=4, ACTION_PROMOTE=5,
        ACTION_DEMOTE=6, ACTION_LEAVE=7, ACTION_DISBAND=8, ACTION_CLAIM_FESTIVAL=20, ACTION_CHAT=21;
    public static final Type<CloverSquadActionPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix","clover_squad_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf,CloverSquadActionPayload> STREAM_CODEC=StreamCodec.ofMember(CloverSquadActionPayload::write,CloverSquadActionPayload::read);
    @Override public Type<CloverSquadActionPayload> type(){return TYPE;}
    /**
     * A null target is written as an empty string, so receivers get "" rather than null; strings
     * over 160 characters cannot be encoded.
     */
    private void write(RegistryFriendlyByteBuf buffer){buffer.writeVarInt(action);buffer.writeVarInt(mission);buffer.writeUtf(targetUuid==null?"":targetUuid,160);}
    /**
     * Fields must be read in the same order write emits them: action, mission, target.
     */
    private static CloverSquadActionPayload read(RegistryFriendlyByteBuf buffer){return new CloverSquadActionPayload(buffer.readVarInt(),buffer.readVarInt(),buffer.readUtf(160));}
    /**
     * enqueueWork runs the handler later on the game's main thread rather than on the network
     * thread that decoded the payload.
     */
    public static void handle(CloverSquadActionPayload payload,IPayloadContext context){context.enqueueWork(()->CloverSquadServerHandler.handleAction(context.player(),payload.action(),payload.mission(),payload.targetUuid()));}
}
