/*
 * Carries a player's entity id and an on or off flag from the server to clients, which show or
 * hide the rhinoceros aura. The handler registered on the mod bus passes each decoded packet to
 * the client armor layer.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverRhinocerosArmorLayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public record CloverRhinocerosArmorPayload(int entity, boolean active) implements CustomPacketPayload {
    public static final Type<CloverRhinocerosArmorPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:rhinoceros_armor"));

    /**
     * Writes the id as a fixed four-byte int, then the flag. The reader must take them back in
     * that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRhinocerosArmorPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeInt(p.entity);
                b.writeBoolean(p.active);
            }, b -> new CloverRhinocerosArmorPayload(b.readInt(), b.readBoolean()));

    @Override
    public Type<CloverRhinocerosArmorPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        // Packets go only from server to client. enqueueWork runs the layer update on the client's
        // main thread instead of the network thread.
        e.registrar("1").playToClient(TYPE, CODEC, (CloverRhinocerosArmorPayload p, IPayloadContext c) -> c.enqueueWork(
                () -> CloverRhinocerosArmorLayer.update(p.entity, p.active)));
    }
}
