/*
 * Syncs a cloak group to clients: owner, center point, an active flag and up to three member
 * UUIDs. write and read must stay in the same field order (owner, three coordinates, active,
 * member count, members), because read takes values in the order they arrive. handle runs on the
 * main thread and hands the payload to a client class looked up by reflection, logging any
 * failure.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCloakPayload(UUID owner, Vec3 center, List<UUID> members, boolean active) implements CustomPacketPayload {
    public static final Type<CloverCloakPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:you_be_gone_cloak"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCloakPayload> CODEC =
        StreamCodec.ofMember((value, buf) -> value.write(buf), CloverCloakPayload::read);

    @Override public Type<CloverCloakPayload> type() { return TYPE; }
    private void write(RegistryFriendlyByteBuf b) { b.writeUUID(owner); b.writeDouble(center.x); b.writeDouble(center.y); b.writeDouble(center.z); b.writeBoolean(active); b.writeVarInt(members.size()); for (UUID id : members) b.writeUUID(id); }
    private static CloverCloakPayload read(RegistryFriendlyByteBuf b) {
        UUID owner = b.readUUID(); Vec3 center = new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); boolean active = b.readBoolean();
        // A count below 0 or above 3 aborts decoding with an exception before any member is read,
        // so a bad count cannot make the loop read an arbitrary number of UUIDs.
        int n = b.readVarInt(); if (n < 0 || n > 3) throw new IllegalArgumentException("Invalid cloak capacity");
        ArrayList<UUID> members = new ArrayList<>(); for (int i = 0; i < n; i++) members.add(b.readUUID()); return new CloverCloakPayload(owner, center, List.copyOf(members), active);
    }
    public static void handle(CloverCloakPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // The client class is found by name at run time, so this class holds no direct
            // reference to it; a missing class or method ends up in the log.
            try { Class.forName("net.ixnetix.client.CloverCloakClient").getMethod("receive", CloverCloakPayload.class).invoke(null, p); }
            catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Cloak sync failed", e); }
        });
    }
}
