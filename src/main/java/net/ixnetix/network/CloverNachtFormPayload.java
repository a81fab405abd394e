/*
 * Carries a client's form request, one varint, to the server, where it goes through the devil
 * handler's toggle and is answered with the resulting mask. During a player clone it also resets
 * the stored form mask on the new player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "ixnetix")
public record CloverNachtFormPayload(int form) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverNachtFormPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:nacht_form"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverNachtFormPayload> STREAM_CODEC = StreamCodec.ofMember((payload, buffer) -> buffer.writeVarInt(payload.form), buffer -> new CloverNachtFormPayload(buffer.readVarInt()));
    @Override public CustomPacketPayload.Type<CloverNachtFormPayload> type() { return TYPE; }

    /**
     * Runs on the server thread. A player without shadow gets no reply; any other request, even an
     * out-of-range or refused one, is answered with the current effective mask so the client can
     * correct itself.
     */
    public static void handle(CloverNachtFormPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !CloverNachtDevilHandler.ownsShadow(player)) return;
            if (payload.form >= 0 && payload.form <= 5) CloverNachtDevilHandler.toggle(player, payload.form);
            int mask = CloverNachtDevilHandler.mask(player);
            PacketDistributor.sendToPlayer(player, new CloverNachtFormSyncPayload(mask));
        });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The copied player starts with no stored forms.
        event.getEntity().getPersistentData().putInt("ixnetix_nacht_equipped_forms", 0);
    }
}
