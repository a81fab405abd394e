/*
 * Sends one instance of an effect as a record holding its own UUID, an owner UUID, a position, a
 * direction, an age, a phase and a scale. write and read turn the record into bytes and back in
 * one fixed order. handle queues work that passes the record to an update method looked up by
 * name, so the effect class is loaded only when a packet arrives.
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

public record CloverGrandSlamPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase, float scale) implements CustomPacketPayload {
    public static final Type<CloverGrandSlamPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:grand_slam"));
    /**
     * ofMember pairs the instance method write with the static method read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrandSlamPayload> STREAM_CODEC = StreamCodec.ofMember(CloverGrandSlamPayload::write, CloverGrandSlamPayload::read);
    @Override public Type<CloverGrandSlamPayload> type() { return TYPE; }
    /**
     * Each Vec3 is written as three raw doubles in x, y, z order. age and phase are VarInts, so a
     * value from 0 to 127 takes one byte and a negative value takes five.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeUUID(id); buffer.writeUUID(owner); buffer.writeDouble(position.x); buffer.writeDouble(position.y);
        buffer.writeDouble(position.z); buffer.writeDouble(direction.x); buffer.writeDouble(direction.y); buffer.writeDouble(direction.z);
        buffer.writeVarInt(age); buffer.writeVarInt(phase); buffer.writeFloat(scale); }
    /**
     * Java evaluates constructor arguments left to right, so each nested Vec3 gets its x, y and z
     * in the order write produced them.
     */
    private static CloverGrandSlamPayload read(RegistryFriendlyByteBuf buffer) { return new CloverGrandSlamPayload(buffer.readUUID(), buffer.readUUID(),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readFloat()); }
    /**
     * A reflective failure is logged at error level and that update is skipped.
     */
    public static void handle(CloverGrandSlamPayload payload, IPayloadContext context) { context.enqueueWork(() -> {
        try { Class.forName("net.ixnetix.client.CloverGrandSlamEffects").getMethod("update", CloverGrandSlamPayload.class).invoke(null, payload); }
        catch (ReflectiveOperationException exception) { IxnetixMod.LOGGER.error("Grand Slam sync failed", exception); }
    }); }
}
