/*
 * Carries one drop's snapshot from the server to clients: id, previous and current position, size,
 * state (0 for a move, 1 for an end), direction and spell. The codec writes and reads these fields
 * in one fixed order. The handler runs the client visuals on the main thread.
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

public record CloverSilverRainPayload(UUID id, Vec3 from, Vec3 to, float size, int state, Vec3 direction, int spell)
        implements CustomPacketPayload {
    public static final Type<CloverSilverRainPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:silver_rain"));
    /**
     * write and read must keep the same field order and types, or every field after the first
     * mismatch is decoded wrongly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSilverRainPayload> CODEC = StreamCodec.ofMember(CloverSilverRainPayload::write, CloverSilverRainPayload::read);

    @Override public Type<CloverSilverRainPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(id);
        buffer.writeDouble(from.x); buffer.writeDouble(from.y); buffer.writeDouble(from.z);
        buffer.writeDouble(to.x); buffer.writeDouble(to.y); buffer.writeDouble(to.z);
        buffer.writeFloat(size); buffer.writeVarInt(state);
        buffer.writeDouble(direction.x); buffer.writeDouble(direction.y); buffer.writeDouble(direction.z);
        buffer.writeVarInt(spell);
    }

    private static CloverSilverRainPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments from left to right, so these reads consume the
        // buffer in the order write produced.
        return new CloverSilverRainPayload(buffer.readUUID(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readVarInt(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readVarInt());
    }

    /**
     * The client effects class is looked up by name through reflection, so this common class never
     * links to it directly. A failed lookup or call is logged instead of being thrown.
     */
    public static void handle(CloverSilverRainPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try { Class.forName("net.ixnetix.client.CloverSilverRainEffects").getMethod("handle", CloverSilverRainPayload.class).invoke(null, payload); }
            catch (ReflectiveOperationException exception) { IxnetixMod.LOGGER.error("Silver Rain visual sync failed", exception); }
        });
    }
}
