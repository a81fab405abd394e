package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One step of a Thunder Arrow from one point to the next. State 2 ends the arrow's head; any other
 * state moves it and leaves a trail piece.
 */
public record CloverThunderArrowPayload(UUID id, Vec3 from, Vec3 to, int state) implements CustomPacketPayload {
    public static final Type<CloverThunderArrowPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:thunder_arrow"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverThunderArrowPayload> STREAM_CODEC = StreamCodec
            .ofMember(CloverThunderArrowPayload::write, CloverThunderArrowPayload::read);

    @Override
    public Type<CloverThunderArrowPayload> type() {
        return TYPE;
    }

    private static void vec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Must stay in the same order as read().
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(this.id);
        vec(buf, this.from);
        vec(buf, this.to);
        buf.writeVarInt(this.state);
    }

    private static CloverThunderArrowPayload read(RegistryFriendlyByteBuf buf) {
        return new CloverThunderArrowPayload(buf.readUUID(), vec(buf), vec(buf), buf.readVarInt());
    }

    public static void handle(CloverThunderArrowPayload payload, IPayloadContext context) {
        // The client class is found by name, so this record never refers to it directly.
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverThunderArrowEffects")
                        .getMethod("handle", CloverThunderArrowPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Thunder Arrow sync failed", e);
            }
        });
    }
}
